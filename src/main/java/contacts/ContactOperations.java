package contacts;

import android.os.Handler;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.animation.BackgroundTask;
import app.animation.EventBus;
import app.animation.ConnectionConfigurer;
import app.animation.Log;
import app.animation.ServerConfig;
import app.contacts.BlacklistUserItem;
import app.core.Session;
import core.ContactEvent;
import core.PendingContactAction;
import elements.ElementFactory;
import strings.StringUtils;

/**
 * Changes to the contact list, each sent to the server in the background. The server answers with
 * the changed list (taken into ContactsCache and announced as message 63) or with {"error":code}.
 * Each call returns its PendingContactAction at once; the outcome is then sent to the given
 * handler as message 15 with a ContactEvent naming that action, and onDone (if any) is run.
 * The contacts area's other requests (catalogue, black list) are posted from here too.
 */
public class ContactOperations {

    /** Moves a group up or down one place (toEdge: to the start or the end of the list). */
    public static PendingContactAction moveItem(ContactItem item, boolean up, boolean toEdge, Handler handler, Runnable onDone) {
        return send("move_group", "id=" + item.getId() + "&up=" + up + "&edge=" + toEdge, handler, onDone);
    }

    public static PendingContactAction removeUserFromGroup(ContactItem user, ContactItem group, Handler handler, Runnable onDone) {
        return send("remove_user", "user=" + user.getId() + "&group=" + (group == null ? -1 : group.getId()), handler, onDone);
    }

    public static PendingContactAction deleteGroup(ContactItem group, Handler handler, Runnable onDone) {
        return send("delete_group", "id=" + group.getId(), handler, onDone);
    }

    public static PendingContactAction renameGroup(ContactItem group, String name, Handler handler, Runnable onDone) {
        return send("rename_group", "id=" + group.getId() + "&name=" + StringUtils.encode(name), handler, onDone);
    }

    public static PendingContactAction moveToGroup(ContactItem user, ContactItem from, ContactItem to, Handler handler, Runnable onDone) {
        return send("move_user", "user=" + user.getId() + "&from=" + (from == null ? -1 : from.getId()) + "&to=" + to.getId(), handler, onDone);
    }

    public static PendingContactAction moveToNewGroup(ContactItem user, ContactItem from, String groupName, Handler handler, Runnable onDone) {
        return send("move_user", "user=" + user.getId() + "&from=" + (from == null ? -1 : from.getId()) + "&name=" + StringUtils.encode(groupName), handler, onDone);
    }

    public static PendingContactAction addToGroup(ContactItem user, ContactItem group, Handler handler, Runnable onDone) {
        return send("add_user", "user=" + user.getId() + "&to=" + group.getId(), handler, onDone);
    }

    public static PendingContactAction addToNewGroup(ContactItem user, String groupName, Handler handler, Runnable onDone) {
        return send("add_user", "user=" + user.getId() + "&name=" + StringUtils.encode(groupName), handler, onDone);
    }

    /** Adds the user to the group chosen in AddToContactsDialog, or to a new group of the name typed there. */
    public static void addToChosenGroup(ContactItem user, ContactItem.ContactGroup group, String groupName, Handler handler) {
        if (group != null) addToGroup(user, group, handler, null);
        else if (groupName != null && groupName.length() > 0) addToNewGroup(user, groupName, handler, null);
    }

    private static PendingContactAction send(final String operation, final String params, final Handler handler, final Runnable onDone) {
        final PendingContactAction action = new PendingContactAction();
        request("/" + operation, params, new ReplyListener() {
            @Override
            public void onReply(String reply) {
                JSONObject obj = parse(reply);
                int failureCode = obj == null ? -1 : obj.optInt("error", 0);
                if (failureCode == 0 && ContactsCache.apply(reply)) EventBus.post(63, 0, 0, null);
                if (handler != null) handler.sendMessage(handler.obtainMessage(15, new ContactEvent(action, failureCode, handler)));
                if (onDone != null) onDone.run();
            }
        });
        return action;
    }

    /** What is done on the main thread with the server's reply (null when the server can't be had). */
    public interface ReplyListener {
        void onReply(String reply);
    }

    /** Posts to the contacts service (path "" = the list itself) in the background. */
    static void request(String path, String params, ReplyListener listener) {
        postInBackground(ServerConfig.getContactsUrl() + path, params, listener);
    }

    /** The users catalogue narrowed to the users whose name contains the query, in the background. */
    public static void requestCatalog(String query, ReplyListener listener) {
        postInBackground(ServerConfig.getCatalogUrl(), "query=" + StringUtils.encode(query), listener);
    }

    /** The black list (path "") or a change of it ("/remove"). */
    public static String requestBlacklist(String path, String params) {
        return post(ServerConfig.getBlacklistUrl() + path, params);
    }

    /** The same, in the background. */
    public static void requestBlacklist(String path, String params, ReplyListener listener) {
        postInBackground(ServerConfig.getBlacklistUrl() + path, params, listener);
    }

    private static void postInBackground(final String url, final String params, final ReplyListener listener) {
        new BackgroundTask() {
            String reply;

            @Override
            protected Void doInBackground(Void... nothing) {
                reply = post(url, params);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                listener.onReply(reply);
            }
        }.execute();
    }

    /** A form post with the session token; the reply text, or null when the server can't be had. */
    private static String post(String url, String params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            ConnectionConfigurer.configure(connection);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            String body = "auth_token=" + StringUtils.encode(Session.getToken()) + (params == null ? "" : "&" + params);
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            if (connection.getResponseCode() != 200) return null;
            return StringUtils.readStream(connection.getInputStream());
        } catch (Exception e) {
            Log.warnException("CONTACTS", "request failed " + url, e);
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * The user of a server entry {"id","name","company","online","forum","blocked","note",
     * "note_time","parent":{"kind","id","name"}}, its state and department (parent) taken over;
     * group is the contact group it is listed in, if any.
     */
    public static BlacklistUserItem toUser(JSONObject u, ContactItem.ContactGroup group) {
        BlacklistUserItem user = (BlacklistUserItem) ElementFactory.create(u.optInt("id"), 2);
        user.setName(u.optString("name"));
        String note = u.optString("note", "");
        user.info = note.length() > 0 ? new BlacklistUserItem.StatusInfo(note, u.optInt("note_time")) : null;
        user.setContactState(group, u.optString("company", ""), u.optBoolean("online"), u.optBoolean("forum"), u.optBoolean("blocked"));
        JSONObject parent = u.optJSONObject("parent");
        if (parent != null) user.parent = ElementFactory.create(parent.optInt("id"), parent.optInt("kind"), parent.optString("name"));
        return user;
    }

    public static JSONObject parse(String reply) {
        try {
            return reply == null ? null : new JSONObject(reply);
        } catch (Exception e) {
            return null;
        }
    }
}
