package app.forums;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;

import app.animation.BackgroundTask;
import app.animation.EventBus;
import app.animation.JsonUtils;
import app.animation.Log;
import app.animation.ServiceRequests;
import contacts.ContactItem;
import core.MessageCodes;
import elements.ElementFactory;

/**
 * What the user may open: the access level the server gave for each element (services), and the
 * channels the user subscribes to (asked for on each use; a changed list is announced with
 * message 66, arg1 MessageCodes.FORUMS).
 */
public class ForumAccess {

    public static final HashMap<ContactItem, Integer> accessMap = new HashMap<ContactItem, Integer>();

    private static final HashSet<ContactItem> forums = new HashSet<ContactItem>();
    private static boolean loading = false;

    public static void setAccess(ContactItem element, int access) {
        synchronized (accessMap) {
            if (access > 0) accessMap.put(element, access);
            else accessMap.remove(element);
        }
    }

    /** The element can be opened: the server gave the user access to it. */
    public static boolean canOpen(ContactItem element) {
        synchronized (accessMap) {
            return element != null && accessMap.containsKey(element);
        }
    }

    /**
     * The user's channels as the server listed them last (empty before); each call also asks the
     * server for them again (unless they are being asked for already).
     */
    public static HashSet<ContactItem> getForums() {
        synchronized (forums) {
            if (!loading) {
                loading = true;
                loadForums();
            }
            return new HashSet<ContactItem>(forums);
        }
    }

    /** Asks the server for the user's channels again (e.g. after one was made). */
    public static void refresh() {
        synchronized (forums) {
            if (loading) return;
            loading = true;
        }
        loadForums();
    }

    /** A list that differs from the one kept is announced. */
    private static void loadForums() {
        new BackgroundTask() {
            private boolean changed;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    JSONArray items = JsonUtils.getArray(ServiceRequests.call("channels/my", null), "channels", new JSONArray());
                    HashSet<ContactItem> list = new HashSet<ContactItem>();
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject c = items.getJSONObject(i);
                        list.add(ElementFactory.create(c.getInt("id"), c.getInt("kind"), c.optString("name")));
                    }
                    synchronized (forums) {
                        changed = !list.equals(forums);
                        forums.clear();
                        forums.addAll(list);
                    }
                } catch (Exception e) {
                    Log.warnException("FORUMS", "channels list failed", e);
                } finally {
                    synchronized (forums) {
                        loading = false;
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (changed) {
                    EventBus.post(66, MessageCodes.FORUMS, 0, null);
                }
            }
        }.execute();
    }
}
