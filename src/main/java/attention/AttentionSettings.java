package attention;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import ru.talvovan.app_288000005793.ApplicationCustom;

/**
 * Per-element values of one kind of mark, kept in the app's local store. A kind is a message
 * code (MessageCodes.code(3, 37) for attention marks "N;text", (3, 36) for reminders); inside it
 * the values are keyed by the element id.
 */
public class AttentionSettings {

    public static Entry forType(int code) {
        return new Entry(code);
    }

    public static class Entry {
        private final String prefix;
        private final int code;

        Entry(int code) {
            this.prefix = code + "|";
            this.code = code;
        }

        public String getValue(String key, String defaultValue) {
            return prefs().getString(prefix + key, defaultValue);
        }

        // each change is also recorded in the marks' history (db.MessageDatabase)
        public void setValue(String key, String value) {
            prefs().edit().putString(prefix + key, value).commit();
            db.MessageDatabase.add(code, System.currentTimeMillis() / 1000L, key + "=" + value, "<" + key + ">");
        }

        public void remove(String key) {
            prefs().edit().remove(prefix + key).commit();
            db.MessageDatabase.add(code, System.currentTimeMillis() / 1000L, key + "=", "<" + key + ">");
        }

        /** The keys that have a value, in no particular order. */
        public List<String> keys() {
            List<String> keys = new ArrayList<String>();
            for (String key : prefs().getAll().keySet()) {
                if (key.startsWith(prefix)) {
                    keys.add(key.substring(prefix.length()));
                }
            }
            return keys;
        }

        private static SharedPreferences prefs() {
            return ApplicationCustom.getAppContext().getSharedPreferences("attention_settings", Context.MODE_PRIVATE);
        }
    }
}
