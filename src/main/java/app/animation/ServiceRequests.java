package app.animation;

import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import app.core.Session;
import app.forums.ForumAccess;
import app.forums.UnreadCounter;
import contacts.ContactItem;
import core.MessageCodes;
import elements.ElementFactory;
import forum.ForumItems;
import logging.Logger;
import ru.talvovan.app_288000005793.BaseActivity;
import strings.StringUtils;

/**
 * The user's services on the server: their list (with unread counts and access), their order,
 * marking one read and removing one. Each request runs in the background; a change is announced
 * with message 66 (arg1 MessageCodes.SERVICES).
 */
public class ServiceRequests {

    private static final String TAG = "SERVICES";

    /**
     * One request to the server: path under the base URL, form fields ("a=1&b=2", null for a GET);
     * the signed-in user's token goes along as auth_token. Returns the JSON reply; an answer with
     * an "error" or a failed request throws, with the text to show.
     */
    public static JSONObject call(String path, String form) throws Exception {
        String token = "auth_token=" + StringUtils.encode(Session.getToken());
        String url = Logger.normalizeBaseUrl(SettingsStore.getBaseUrl()) + path;
        if (form == null) {
            url += (url.indexOf('?') < 0 ? "?" : "&") + token;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            ConnectionConfigurer.configure(conn);
            conn.setUseCaches(false);
            if (form != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write((form.length() > 0 ? form + "&" + token : token).getBytes("UTF-8"));
                out.close();
            }
            if (conn.getResponseCode() != 200) {
                Log.logErrorResponse(conn);
                throw new Exception("Неправильный код ответа = " + conn.getResponseCode());
            }
            JSONObject reply = new JSONObject(StringUtils.readStream(conn.getInputStream()));
            String error = JsonUtils.getString(reply, "error", "");
            if (error.length() > 0) {
                throw new Exception(error);
            }
            return reply;
        } finally {
            conn.disconnect();
        }
    }

    /** Form fields naming an element: "kind=..&id=..". */
    private static String elementForm(ContactItem element) {
        return "kind=" + element.getKind() + "&id=" + element.getId();
    }

    /** What is done on the main thread once a request sent with send() is over. */
    public interface Done {
        /** error: why the request failed, null when it went through. */
        void done(Exception error);
    }

    /** Sends call(path, form) in the background, then tells whenDone (on the main thread) how it went. */
    public static void send(final String path, final String form, final Done whenDone) {
        new BackgroundTask() {
            private Exception error;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    call(path, form);
                } catch (Exception e) {
                    error = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                whenDone.done(error);
            }
        }.execute();
    }

    /** Shows a refusal as a toast, its text after prefix, unless silent or there is no activity. */
    private static void toastRefusal(Exception error, BaseActivity activity, boolean silent, String prefix) {
        if (error != null && !silent && activity != null) {
            Toast.makeText(activity, prefix + error.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private static void announce() {
        EventBus.post(66, MessageCodes.SERVICES, 0, null);
    }

    /**
     * Asks for the user's services; the list goes to ForumItems, counts to UnreadCounter. A list
     * that differs from the one kept is announced.
     */
    public static void loadServices() {
        new BackgroundTask() {
            private boolean changed;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    JSONArray items = JsonUtils.getArray(call("services/list", null), "services", new JSONArray());
                    // the list replaces the one kept: services no longer listed lose their access
                    synchronized (ForumAccess.accessMap) {
                        ForumAccess.accessMap.clear();
                    }
                    ArrayList<ForumItems.AppEntry> entries = new ArrayList<ForumItems.AppEntry>();
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject s = items.getJSONObject(i);
                        ForumItems.AppEntry entry = new ForumItems.AppEntry(s.optString("name"), s.optString("description"),
                                s.optString("start_url"), s.optString("own_urls"), s.getInt("id"), s.getInt("kind"), null);
                        entry.priority = s.optInt("priority");
                        entry.order = s.optInt("order");
                        ContactItem element = ElementFactory.create(entry.elementId, entry.ownerId, entry.title);
                        UnreadCounter.setUnread(element, s.optInt("unread"));
                        ForumAccess.setAccess(element, s.optInt("access"));
                        entries.add(entry);
                    }
                    changed = ForumItems.setApps(entries);
                } catch (Exception e) {
                    Log.warnException(TAG, "services list failed", e);
                } finally {
                    ForumItems.loadDone();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (changed) {
                    announce();
                }
            }
        }.execute();
    }

    /** Sends the user's order of services ("<kind>:<id>,..."). */
    public static void saveOrder(final ArrayList<ForumItems.AppEntry> entries) {
        final StringBuilder order = new StringBuilder();
        for (ForumItems.AppEntry e : entries) {
            order.append(order.length() > 0 ? "," : "").append(e.ownerId).append(':').append(e.elementId);
        }
        send("services/order", "order=" + StringUtils.encode(order.toString()), error -> {
            if (error != null) {
                Log.warnException(TAG, "order not saved", error);
            }
        });
    }

    /** Marks the service's messages read on the server, then here. */
    public static void markRead(final ContactItem element) {
        send("services/read", elementForm(element), error -> {
            if (error != null) {
                Log.warnException(TAG, "mark read failed", error);
            } else {
                UnreadCounter.setUnread(element, 0);
                announce();
            }
        });
    }

    /**
     * Removes the service from the user's list on the server. Unless silent, a refusal is shown
     * as a toast titled with title; with reload, the list is asked for again afterwards.
     */
    public static void removeElement(final ContactItem element, final BaseActivity activity, final boolean silent, final String title, final boolean reload) {
        if (element == null) {
            return;
        }
        send("services/remove", elementForm(element), error -> {
            toastRefusal(error, activity, silent, title == null ? "" : title + ": ");
            if (reload) {
                loadServices();
            }
        });
    }

    /**
     * Adds the service to the user's list (enabled) or removes it; a refusal is shown titled with
     * title unless silent, and the list is asked for again afterwards.
     */
    public static void setServiceEnabled(final ContactItem element, final BaseActivity activity, final boolean enabled, final String title, final boolean silent) {
        if (!enabled) {
            removeElement(element, activity, silent, title, true);
            return;
        }
        if (element == null) {
            return;
        }
        send("services/add", elementForm(element), error -> {
            toastRefusal(error, activity, silent, title == null ? "" : title + ": ");
            loadServices();
        });
    }

    /**
     * Subscribes to the element's channel, or unsubscribes when subscribed is true; a refusal is
     * shown as a toast titled with title unless silent. The user's channels are asked for again.
     */
    public static void requestSubscription(final ContactItem element, final BaseActivity activity, final String text, final boolean subscribed,
                                           final String title, final Runnable onDone, final boolean silent) {
        if (element == null) {
            return;
        }
        send("channels/subscribe", elementForm(element) + "&on=" + (subscribed ? 0 : 1), error -> {
            toastRefusal(error, activity, silent, title + ": ");
            ForumAccess.refresh();
            if (onDone != null) {
                onDone.run();
            }
        });
    }
}
