package app.adapters;

/**
 * One line of a user's reminder/attention-mark history: kind 0 is a reminder, 1 a mark (flag).
 */
public class HistoryItem {
    public final int kind;
    public final String date;
    public final String text;
    public final int flag;
    public final boolean cleared;

    public HistoryItem(int kind, String date, String text, int flag, boolean cleared) {
        this.kind = kind;
        this.date = date;
        this.text = text;
        this.flag = flag;
        this.cleared = cleared;
    }
}
