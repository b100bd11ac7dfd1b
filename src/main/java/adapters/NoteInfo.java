package adapters;

import app.animation.SettingsStore;

import contacts.ContactItem;

/**
 * One note as the lists show it: id, name, format and subtype, and the element details it was
 * read from. Format "text" is a note kept here, "page" a page on the server.
 */
public class NoteInfo {
    private static final String[][] FORMAT_NAMES = {{"text", "текст"}, {"page", "страница"}, {"drawing", "рисунок"}};

    public int noteId;
    public String name;
    public String format;
    public String subtype;
    public ContactItem.Details details;
    public String historyLabel;

    public NoteInfo(int noteId, String name, String format, String subtype) {
        this.noteId = noteId;
        this.name = name;
        this.format = format;
        this.subtype = subtype;
        this.historyLabel = "\"" + name + "\"";
    }

    public String getDescription() {
        return String.format("note=%d;format=%s:%s", noteId, format, subtype);
    }

    public static boolean isSupported(String format, String subtype) {
        return "text".equals(format) || "page".equals(format);
    }

    public static boolean hasUrl(String format, String subtype) {
        return "page".equals(format);
    }

    public static String formatName(String format) {
        for (String[] name : FORMAT_NAMES) {
            if (name[0].equals(format)) {
                return name[1];
            }
        }
        return "\"" + format + "\"";
    }

    public static String buildUrl(int noteId) {
        String url = SettingsStore.getBaseUrl();
        return (url.endsWith("/") ? url : url + "/") + "notes/" + noteId;
    }
}
