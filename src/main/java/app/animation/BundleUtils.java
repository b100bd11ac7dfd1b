/*
 * Wraps Bundle and Intent access so that a null container or an absent key gives the caller's
 * default instead of an exception. The getters read the raw value with Bundle.get and convert it.
 * Strings come from String.valueOf, while ints and booleans come from their boxed type or from a
 * parsed string. The read* methods pair that converted value with a found flag. The Intent
 * variants pass getExtras() to the Bundle getters.
 */
package app.animation;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;

/**
 * Reads and writes Bundle and Intent extras with defaults, null-safe.
 */
public class BundleUtils {

    /** A value read from a Bundle and whether the key was there at all. */
    public static class BundleValue {
        /**
         * True whenever the key exists, even if its stored value is null and the default was
         * returned.
         */
        public boolean found;
        public String value;
        /**
         * value/stringValue and booleanValue/boolValue are pairs holding the same result, since
         * readString and readBoolean assign both fields of each pair.
         */
        public String stringValue;
        public int intValue;
        public boolean booleanValue;
        public boolean boolValue;
    }

    // ---- Bundle ----

    public static String getString(Bundle b, String key, String def) {
        if (b == null || !b.containsKey(key)) return def;
        Object v = b.get(key);
        // Any stored type is turned into text, so Integer 7 gives "7", and a key present with a
        // null value still gives def.
        return v == null ? def : String.valueOf(v);
    }

    public static int getInt(Bundle b, String key, int def) {
        if (b == null || !b.containsKey(key)) return def;
        Object v = b.get(key);
        // An Integer is returned as is; a String such as " 42 " is trimmed and parsed to 42, while
        // "4.2" or "x" falls back to def, as does any other type such as Long.
        if (v instanceof Integer) return (Integer) v;
        if (v instanceof String) {
            try {
                return Integer.parseInt(((String) v).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    public static boolean getBoolean(Bundle b, String key, boolean def) {
        if (b == null || !b.containsKey(key)) return def;
        Object v = b.get(key);
        if (v instanceof Boolean) return (Boolean) v;
        // Boolean.parseBoolean is true only for "true" in any case, so "yes" or "1" read as false
        // rather than def.
        if (v instanceof String) return Boolean.parseBoolean((String) v);
        return def;
    }

    public static void putString(Bundle b, String key, String value) {
        if (b != null) b.putString(key, value);
    }

    public static void putInt(Bundle b, String key, int value) {
        if (b != null) b.putInt(key, value);
    }

    public static void putBoolean(Bundle b, String key, boolean value) {
        if (b != null) b.putBoolean(key, value);
    }

    public static BundleValue readString(Bundle b, String key, String def) {
        BundleValue r = new BundleValue();
        // found is computed apart from the getter, so a key holding an unparseable string reports
        // found true together with the default value.
        r.found = b != null && b.containsKey(key);
        r.value = r.stringValue = getString(b, key, def);
        return r;
    }

    public static BundleValue readInt(Bundle b, String key, int def) {
        BundleValue r = new BundleValue();
        r.found = b != null && b.containsKey(key);
        r.intValue = getInt(b, key, def);
        return r;
    }

    public static BundleValue readBoolean(Bundle b, String key, boolean def) {
        BundleValue r = new BundleValue();
        r.found = b != null && b.containsKey(key);
        r.booleanValue = r.boolValue = getBoolean(b, key, def);
        return r;
    }

    /** Puts the Bundle's value of key into the map (as text) when the Bundle has it. */
    public static void copyToMap(Bundle b, HashMap<String, String> map, String key) {
        // A key mapped to null is skipped, so the map never receives the text "null".
        if (b != null && b.containsKey(key) && b.get(key) != null) map.put(key, String.valueOf(b.get(key)));
    }

    /** The Bundle's keys and values, for the log. */
    public static String dump(Bundle b) {
        if (b == null) return "null";
        StringBuilder sb = new StringBuilder("{");
        for (String key : b.keySet()) {
            // A length above 1 means an entry already follows the opening brace, so commas go only
            // between entries, and an empty Bundle gives "{}".
            if (sb.length() > 1) sb.append(", ");
            sb.append(key).append('=').append(b.get(key));
        }
        return sb.append('}').toString();
    }

    // ---- Intent ----

    public static String getStringExtra(Intent i, String key, String def) {
        // An Intent without extras hands a null Bundle to getString, which then returns def.
        return i == null ? def : getString(i.getExtras(), key, def);
    }

    public static int getIntExtra(Intent i, String key, int def) {
        return i == null ? def : getInt(i.getExtras(), key, def);
    }

    public static boolean getBooleanExtra(Intent i, String key, boolean def) {
        return i == null ? def : getBoolean(i.getExtras(), key, def);
    }

    public static void putString(Intent i, String key, String value) {
        if (i != null) i.putExtra(key, value);
    }

    public static void putIntExtra(Intent i, String key, int value) {
        if (i != null) i.putExtra(key, value);
    }

    public static void putBoolean(Intent i, String key, boolean value) {
        if (i != null) i.putExtra(key, value);
    }

    /** Puts the Intent's extra under key into the map (as text) when it is there. */
    public static void copyExtra(Intent i, HashMap<String, String> map, String key) {
        if (i != null) copyToMap(i.getExtras(), map, key);
    }
}
