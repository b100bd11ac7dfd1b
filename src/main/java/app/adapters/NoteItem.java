package app.adapters;

import strings.StringUtils;

/**
 * One archived version of a note: when it was saved (seconds), its name and its text.
 */
public class NoteItem {
    private final int date;
    public String name;
    public String text;

    public NoteItem(int date, String name, String text) {
        this.date = date;
        this.name = name;
        this.text = text;
    }

    public String getDate() {
        return StringUtils.formatTime(date * 1000L);
    }
}
