package logging;

import android.os.Build;
import android.os.SystemClock;

import java.util.HashSet;

import contacts.ContactItem;

/**
 * The app's log calls (tagged messages, timings of screen steps), its run modes, the SDK checks
 * and the pair of ints that names an element ("<category>:<id>") with its views.
 */
public class Logger {

    private static final String TAG = "Talvovan";

    private static boolean active;

    /**
     * A pair of ints: the first part is the category (type, group, kind...), the second the id in it.
     * The callers read the two parts under the names that fit them; all names are set at creation.
     */
    public static class ElementPosition {
        public int first, second;
        public int type, id;
        public int categoryId, elementId;
        public int groupId;
        public int group, element;
        public int groupIndex, itemIndex;
        public int serId, numId;
        public int slot, minitel;
        public int kind, subId;

        public ElementPosition(int first, int second) {
            this.first = this.type = this.categoryId = this.groupId = this.group = this.groupIndex = this.serId = this.minitel = this.kind = first;
            this.second = this.id = this.elementId = this.element = this.itemIndex = this.numId = this.slot = this.subId = second;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ElementPosition)) return false;
            ElementPosition p = (ElementPosition) o;
            return p.first == first && p.second == second;
        }

        @Override
        public int hashCode() {
            return first * 31 + second;
        }

        /** The key form "<first>:<second>", read back by ContactItem.parsePosition. */
        @Override
        public String toString() {
            return ContactItem.makeKey(first, second);
        }

        /** Positions (e.g. forum and message ids) that are highlighted or selected. */
        public static class HighlightSet extends HashSet<ElementPosition> {
            public boolean contains(int first, int second) {
                return contains(new ElementPosition(first, second));
            }
        }
    }

    /**
     * A parsed element key read as kind (the category, first part) and type (the id in the
     * category, second part), as ContactItem.getKind() / getType() name them.
     */
    public static class ElementIds extends ElementPosition {
        /** The id in the category (hides the position's type, which is the category). */
        public int type;

        public ElementIds(int kind, int type) {
            super(kind, type);
            this.type = type;
        }
    }

    /** An element reference from a server reply. */
    public static class ElementRef extends ElementPosition {
        public ElementRef(int type, int id) {
            super(type, id);
        }
    }

    /** The tag of a view that shows an element (type, id). */
    public static class PositionTag extends ElementPosition {
        public PositionTag(int type, int id) {
            super(type, id);
        }
    }

    /** The tag of a quoted message's views: its position and time. */
    public static class ElementTag extends ElementPosition {
        public int time;

        public ElementTag(int first, int second, int time) {
            super(first, second);
            this.time = time;
        }
    }

    public static void init() {
        active = true;
        android.util.Log.i(TAG, "logger started, sdk " + Build.VERSION.SDK_INT);
    }

    public static boolean isActive() {
        return active;
    }

    public static void reconnect() {
        android.util.Log.i(TAG, "reconnect");
    }

    public static void onAppResumed() {
        android.util.Log.i(TAG, "app resumed");
    }

    // ---- tagged messages ----

    public static void debug(String tag, String msg) {
        android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        android.util.Log.w(tag, String.valueOf(msg));
    }

    public static void errf(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }

    /** A controller or field that should be there is null when a method runs. */
    public static void logNullReference(String where, String what) {
        warn(where, what + " is null");
    }

    // ---- timings: each call logs a step and returns the time it was logged at ----

    /** Logs the step; with a start time > 0 the time since then. Returns the current time. */
    public static long trace(String step, long start) {
        long now = SystemClock.elapsedRealtime();
        android.util.Log.d(TAG, start > 0 ? step + " " + (now - start) + " ms" : step);
        return now;
    }

    public static long log(String tag, String msg) {
        debug(tag, msg);
        return SystemClock.elapsedRealtime();
    }

    /** Server times are in seconds; the app shows milliseconds. */
    public static long toMillis(long seconds) {
        return seconds * 1000L;
    }

    /** A stable list item id made of two ints. */
    public static long itemId(int high, int low) {
        return ((long) high << 32) | (low & 0xffffffffL);
    }

    // ---- elements ----

    public static void trace(ContactItem element) {
        debug(TAG, "element " + (element == null ? "null" : ContactItem.toKey(element) + " " + element.getDisplayName()));
    }

    public static void check(ContactItem element) {
        if (element == null) warn(TAG, "element is null");
    }

    // ---- run modes ----

    public static boolean isApiAtLeast(int sdk) {
        return Build.VERSION.SDK_INT >= sdk;
    }

    /** Whether the installed app is a debuggable build. */
    public static boolean isDebugBuild() {
        android.content.Context ctx = ru.talvovan.app_288000005793.ApplicationCustom.getAppContext();
        return ctx != null && (ctx.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** Signing in is on when the user has stored a login. */
    public static boolean isAuthEnabled() {
        return app.core.Session.getLogin().length() > 0;
    }

    // The run modes are switches of the app's settings (FeatureFlags), off unless set.

    public static boolean isCompact() {
        return config.FeatureFlags.isOn("compact_mode", false);
    }

    public static boolean isFolderMode() {
        return config.FeatureFlags.isOn("folder_mode", false);
    }

    public static boolean isLimitedMode() {
        return config.FeatureFlags.isOn("limited_mode", false);
    }

    public static boolean isSimpleMode() {
        return config.FeatureFlags.isOn("simple_mode", false);
    }

    // the base URL with one closing "/", so a path can follow it
    public static String normalizeBaseUrl(String baseUrl) {
        return baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
    }

    // the search request on a server's search address; the search parameters ("&word=...") follow
    public static String buildApiUrl(String serverUrl) {
        return serverUrl + "?format=json";
    }

    // a server address carrying the signed-in user's token (auth_token), when there is one
    public static String prepareUrl(String url) {
        String token = app.core.Session.getToken();
        if (token.length() == 0) return url;
        return url + (url.contains("?") ? "&" : "?") + "auth_token=" + token;
    }
}
