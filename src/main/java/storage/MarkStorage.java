package storage;

import java.util.HashMap;

import attention.AttentionSettings;

/**
 * The values of one kind of mark per element (MessageCodes.code(3, 37) attention marks,
 * (3, 36) reminders), as AttentionSettings keeps them; or an Entry of its own that holds the
 * values read from a record of the marks' history ("key=value" lines).
 */
public class MarkStorage {

    public static Entry load(int code) {
        return new Entry(AttentionSettings.forType(code));
    }

    public static class Entry {
        private final AttentionSettings.Entry stored;
        private final HashMap<String, String> values = new HashMap<String, String>();

        /** An entry of its own (the two ints name no stored kind: the values come by putValue). */
        public Entry(int category, int subtype) {
            this.stored = null;
        }

        Entry(AttentionSettings.Entry stored) {
            this.stored = stored;
        }

        public String getValue(String key, String def) {
            if (stored != null) return stored.getValue(key, def);
            String v = values.get(key);
            return v == null ? def : v;
        }

        /** Takes the values of "key=value" lines (a history record); def is the value of a line with no '='. */
        public void putValue(String lines, String def) {
            if (lines == null) return;
            for (String line : lines.split("\n")) {
                if (line.length() == 0) continue;
                int eq = line.indexOf('=');
                values.put(eq < 0 ? line : line.substring(0, eq), eq < 0 ? def : line.substring(eq + 1));
            }
        }
    }
}
