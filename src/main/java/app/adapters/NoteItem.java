package app.adapters;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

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
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(date * 1000L));
    }
}
