package app.animation;

import java.util.HashMap;
import java.util.Map;

import contacts.ContactItem;

/**
 * What the visible screens follow on the server, and where app-wide events are dispatched.
 * - register/unregister: an element (contact) followed for one type of update; screens register
 *   while shown (onStart) and unregister when hidden (onPause).
 * - registerScheduled/unregisterScheduled: the same for a key with a value (e.g. a time).
 * - dispatch: an app event, e.g. "app->bg" when the last activity stops.
 */
public class ListenerRegistry {

    /** An element followed for one type of update (time and value as the screen gives them). */
    public static class CallbackEntry {
        public final ContactItem contact;
        public final int type;
        public final long time;
        public final int value;

        public CallbackEntry(ContactItem contact, int type, long time, int value) {
            this.contact = contact;
            this.type = type;
            this.time = time;
            this.value = value;
        }
    }

    /** A key followed for one type of update, with its value. */
    public static class ScheduledCallbackEntry {
        private final String key;
        public final int type;
        public final long value;

        public ScheduledCallbackEntry(String key, int type, long value) {
            this.key = key;
            this.type = type;
            this.value = value;
        }

        public String getKey() {
            return key;
        }
    }

    // "<element key>/<type>" -> how many screens follow it
    private static final Map<String, Integer> registered = new HashMap<String, Integer>();
    // "<key>/<type>" -> value
    private static final Map<String, Long> scheduled = new HashMap<String, Long>();

    private static String keyOf(ContactItem contact, int type) {
        return ContactItem.toKey(contact) + "/" + type;
    }

    public static void register(ContactItem contact, int type) {
        synchronized (registered) {
            String key = keyOf(contact, type);
            Integer n = registered.get(key);
            registered.put(key, n == null ? 1 : n + 1);
        }
    }

    /** count: how many registrations end (-1: all of them). */
    public static void unregister(ContactItem contact, int type, int count) {
        synchronized (registered) {
            String key = keyOf(contact, type);
            Integer n = registered.get(key);
            if (n == null) return;
            if (count < 0 || n <= count) registered.remove(key); else registered.put(key, n - count);
        }
    }

    public static void registerScheduled(String key, int type, long value) {
        synchronized (scheduled) {
            scheduled.put(key + "/" + type, value);
        }
    }

    public static void unregisterScheduled(String key, int type, long value) {
        synchronized (scheduled) {
            Long held = scheduled.get(key + "/" + type);
            if (held != null && held == value) scheduled.remove(key + "/" + type);
        }
    }

    public static void dispatch(String event) {
        int followed;
        synchronized (registered) {
            followed = registered.size();
        }
        Log.info("LISTENERS", "dispatch " + event);
        Log.debug("LISTENERS", event + ": " + followed + " elements followed");
    }
}
