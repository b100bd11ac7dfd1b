package strings;

/**
 * Text shortening for one-line captions.
 */
public class TextFormatter {

    /** The text up to its first line break, trimmed; null stays null. */
    public static String firstLine(String text) {
        if (text == null) return null;
        int end = text.indexOf('\n');
        return (end < 0 ? text : text.substring(0, end)).trim();
    }
}
