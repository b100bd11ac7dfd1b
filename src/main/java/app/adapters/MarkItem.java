package app.adapters;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import java.util.Locale;

import app.animation.ResourceUtils;
import app.marks.MarksHelper;
import contacts.ContactItem;
import strings.StringUtils;

/**
 * One row of a marks list: a mark of an element, or (folder) a folder row. Two items are equal
 * when they are the same mark (increment id).
 */
public class MarkItem {

    /** Light row colours of the flags 0..5. */
    private static final String[] FLAG_COLORS = {"#FFFFFF", "#FFE0E0", "#FFF4D0", "#E0F4E0", "#E0ECFF", "#F0E0FF"};

    public ContactItem contact;
    public int incrementId;
    public String text;
    public int flag;
    public int reminder;
    public int state;
    public int folderId;
    public int revision;
    public int dateModify;
    public int nextOffset;
    public boolean folder;
    public boolean folderUp;
    public int serId;
    public int numId;
    /** Marks of one element share it. */
    public int groupId;
    /** The "more" row. */
    public boolean visible = false;
    public boolean isHeader = false;
    public boolean isFooter = false;
    public String searchText = "";

    public MarkItem(ContactItem contact, int incrementId, String text, int flag, int reminder, int state, int folderId,
                    int revision, int dateModify, int nextOffset, boolean folder, boolean folderUp, int serId, int numId) {
        this.contact = contact;
        this.incrementId = incrementId;
        this.text = text == null ? "" : text;
        this.flag = flag;
        this.reminder = reminder;
        this.state = state;
        this.folderId = folderId;
        this.revision = revision;
        this.dateModify = dateModify;
        this.nextOffset = nextOffset;
        this.folder = folder;
        this.folderUp = folderUp;
        this.serId = serId;
        this.numId = numId;
        this.groupId = MarksHelper.groupIdOf(contact);
    }

    /** "dd.MM.yyyy HH:mm" of epoch seconds; withTime false gives the date only. */
    public static String formatDate(int seconds, boolean withTime) {
        return StringUtils.formatDate(seconds, false, withTime);
    }

    /** The line under the editor's title: the element the mark belongs to. */
    public static String formatReminder(ContactItem element, int folderId) {
        if (element == null) return "";
        String name = element.getDisplayName();
        return folderId > 0 ? String.format(Locale.ROOT, "%s, папка %d", name, folderId) : name;
    }

    public int getColor() {
        if (folderUp) return Color.parseColor("#606060");
        return Color.parseColor(FLAG_COLORS[(flag >= 0 && flag < FLAG_COLORS.length) ? flag : 0]);
    }

    /** -1 no reminder, 0 a reminder to come, 1 a reminder that is due. */
    public int getAlarmState() {
        if (folder || reminder <= 0) return -1;
        return reminder <= System.currentTimeMillis() / 1000L ? 1 : 0;
    }

    public Drawable getDefaultIcon() {
        return ResourceUtils.getDrawable(folderUp ? "@drawable;vmg_mark_folder_up_new" : "@drawable;vmg_mark_folder_new");
    }

    /** When the mark was last changed. */
    public String getTitle() {
        return dateModify > 0 ? formatDate(dateModify, true) : "";
    }

    public String getText() {
        return text;
    }

    /** The first line of the text (the row shows one line and ellipsizes it). */
    public String getFittedText(float size, float textSize, Paint paint) {
        return text.split("\n", 2)[0];
    }

    public String getElementText() {
        return contact == null ? "" : contact.getDisplayName();
    }

    public String getReminderText() {
        return reminder > 0 ? formatDate(reminder, true) : "";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MarkItem && ((MarkItem) o).incrementId == incrementId && ((MarkItem) o).folder == folder;
    }

    @Override
    public int hashCode() {
        return incrementId;
    }
}
