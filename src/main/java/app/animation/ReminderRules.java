package app.animation;

/** Rules of reminder values. */
public class ReminderRules {

    /** A periodic reminder is set when its text is neither null nor empty. */
    public static boolean isNotEmpty(String reminderText) {
        return reminderText != null && reminderText.length() > 0;
    }
}
