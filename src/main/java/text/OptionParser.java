package text;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the <option> rows of an HTML list (e.g. a <select> of regions) one by one: each row's
 * attributes (an attribute written without a value reads as "") and its text.
 */
public class OptionParser {

    private static final Pattern OPTION = Pattern.compile("<option\\b([^>]*)>(.*?)(?:</option>|(?=<option\\b|</?optgroup\\b|</select\\b|</datalist\\b|<hr\\b|\\z))",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)(?:\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+)))?");

    private final Matcher matcher;
    private final HashMap<String, String> attributes = new HashMap<>();
    private String text = "";

    public OptionParser(String html) {
        matcher = OPTION.matcher(html == null ? "" : html);
    }

    /** Moves to the next row; false when there is none. */
    public boolean nextOption() {
        attributes.clear();
        text = "";
        if (!matcher.find()) return false;
        Matcher a = ATTRIBUTE.matcher(matcher.group(1));
        while (a.find()) {
            String v = a.group(2) != null ? a.group(2) : a.group(3) != null ? a.group(3) : a.group(4);
            attributes.put(a.group(1).toLowerCase(), v == null ? "" : v);
        }
        text = matcher.group(2).trim();
        return true;
    }

    /** The row's attribute, def when the row has none of that name. */
    public String getAttribute(String name, String def) {
        String v = attributes.get(name.toLowerCase());
        return v == null ? def : v;
    }

    public String getText() {
        return text;
    }

    /** What is inside the first <tag ...>...</tag> of the text; def when there is none. */
    public static String extractTag(String html, String tag, String def) {
        if (html == null) return def;
        Matcher m = Pattern.compile("<" + tag + "\\b[^>]*>(.*?)</" + tag + "\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(html);
        return m.find() ? m.group(1) : def;
    }
}
