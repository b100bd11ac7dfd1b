package app.animation;

import android.content.Context;
import android.content.SharedPreferences;

import ru.talvovan.app_288000005793.ApplicationCustom;

/**
 * The app's own settings, by section and key, each section one SharedPreferences file. Every
 * value is kept as text, so a value put as a float can be read back with getString. The last
 * argument of a write says whether it is written at once (true) or in the background.
 */
public class PreferenceStore {

    private static SharedPreferences section(String section) {
        return ApplicationCustom.getAppContext().getSharedPreferences(section, Context.MODE_PRIVATE);
    }

    // the names of the sections written so far
    private static SharedPreferences sections() {
        return section("preference_store_sections");
    }

    /** The sections written so far, each with its keys and values (the INI's contents). */
    public static java.util.TreeMap<String, java.util.Map<String, ?>> getAll() {
        java.util.TreeMap<String, java.util.Map<String, ?>> all = new java.util.TreeMap<String, java.util.Map<String, ?>>();
        for (String name : sections().getAll().keySet()) all.put(name, section(name).getAll());
        return all;
    }

    /** Empties every section. */
    public static void clearAll() {
        for (String name : sections().getAll().keySet()) section(name).edit().clear().commit();
    }

    public static String getString(String section, String key, String def, boolean now) {
        return section(section).getString(key, def);
    }

    public static void putString(String section, String key, String value, boolean now) {
        sections().edit().putBoolean(section, true).apply();
        SharedPreferences.Editor e = section(section).edit().putString(key, value);
        if (now) e.commit(); else e.apply();
    }

    public static boolean getBoolean(String section, String key, boolean def, boolean now) {
        String v = getString(section, key, null, now);
        return v == null ? def : Boolean.parseBoolean(v);
    }

    public static void putBoolean(String section, String key, boolean value, boolean now) {
        putString(section, key, String.valueOf(value), now);
    }

    public static void putFloat(String section, String key, float value, boolean now) {
        putString(section, key, String.valueOf(value), now);
    }
}
