package core;

/**
 * Codes of the kinds of messages and marks kept for an element: a category and a subtype in
 * one int (category 3 = marks of an element: 36 reminder, 37 attention mark).
 */
public class MessageCodes {

    /** arg1 of message 66 when the user's services list changed. */
    public static final int SERVICES = 330;
    /** arg1 of message 66 when the user's channels list changed. */
    public static final int FORUMS = 331;

    public static int code(int category, int subtype) {
        return category * 1000 + subtype;
    }

    /** arg1 of message 66 when the list of applications changed. */
    public static final int ARG_APPLICATIONS = 332;

    /** The value, or def when there is none. */
    public static int orDefault(Integer value, int def) {
        return value == null ? def : value;
    }
}
