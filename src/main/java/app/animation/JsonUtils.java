/*
 * Turns server reply text into a JSONObject and reads typed values from it, each reader accepting
 * a null object.
 */
package app.animation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads values from server replies, giving the default when the key is missing or of another
 * type.
 */
public class JsonUtils {

    public static JSONObject parseObject(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    public static String getString(JSONObject obj, String key, String def) {
        // The isNull check returns def for a JSON null, where optString alone would give the text
        // "null".
        if (obj == null || !obj.has(key) || obj.isNull(key)) return def;
        return obj.optString(key, def);
    }

    public static int getInt(JSONObject obj, String key, int def) {
        if (obj == null) return def;
        // optInt coerces numbers and numeric strings, so "12" or 12.9 give 12.
        return obj.optInt(key, def);
    }

    public static JSONArray getArray(JSONObject obj, String key, JSONArray def) {
        // optJSONArray yields null both for a missing key and for a value of another type, and
        // both map to def.
        JSONArray value = (obj == null) ? null : obj.optJSONArray(key);
        return (value == null) ? def : value;
    }

    public static JSONObject getObject(JSONObject obj, String key, JSONObject def) {
        JSONObject value = (obj == null) ? null : obj.optJSONObject(key);
        return (value == null) ? def : value;
    }

    public static Object optValue(JSONObject obj, String key, Object def) {
        if (obj == null || !obj.has(key) || obj.isNull(key)) return def;
        return obj.opt(key);
    }
}
