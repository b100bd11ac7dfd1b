package app.animation;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import app.core.Session;
import app.model.Folder;
import contacts.ContactsCache;
import core.NetworkState;
import logging.Logger;
import strings.StringUtils;

/**
 * Signs in to the server with the login kept by BaseActivity.storeCredentials and keeps what the
 * server hands back: the user id and token (into Session), and the reply itself (in the local
 * store), which gives the state of the user's home page (AuthState) and the user's service folders.
 */
public class AuthManager {

    /** The user's home page: status 0 = the links panel, 1 = the web page appUrl; -1 = unknown. */
    public static class AuthState {
        private final int status;
        private final String appUrl;
        private final String imageUrl;
        private final String savedUrl;

        AuthState(int status, String appUrl, String imageUrl, String savedUrl) {
            this.status = status;
            this.appUrl = appUrl;
            this.imageUrl = imageUrl;
            this.savedUrl = savedUrl;
        }

        public int getStatus() {
            return status;
        }

        public String getAppUrl() {
            return appUrl;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getSavedUrl() {
            return savedUrl;
        }
    }

    // null while not signed in
    public static String getToken() {
        String token = Session.getToken();
        return token.length() > 0 ? token : null;
    }

    // the last sign-in reply of the server, kept in the local store; null before the first
    private static JSONObject lastReply() {
        return JsonUtils.parseObject(PreferenceStore.getString("auth", "reply", "", false));
    }

    // null until the server has answered a sign-in
    public static AuthState getState() {
        JSONObject reply = lastReply();
        if (reply == null) return null;
        return new AuthState(JsonUtils.getInt(reply, "auth_status", -1), JsonUtils.getString(reply, "app_url", ""),
                JsonUtils.getString(reply, "image_url", ""), JsonUtils.getString(reply, "saved_url", ""));
    }

    // the signed-in user's department, as the sign-in reply names it ("parent"), or null
    public static contacts.ContactItem getDepartment() {
        JSONObject parent = JsonUtils.getObject(lastReply(), "parent", null);
        return parent == null ? null : elements.ElementFactory.create(parent.optInt("id"), parent.optInt("kind"), parent.optString("name"));
    }

    public static ArrayList<Folder> getFolders() {
        JSONObject reply = lastReply();
        if (reply == null) return null;
        ArrayList<Folder> list = new ArrayList<>();
        JSONArray items = JsonUtils.getArray(reply, "folders", new JSONArray());
        for (int i = 0; i < items.length(); i++) {
            JSONObject f = items.optJSONObject(i);
            list.add(new Folder(f.optInt("owner_id"), f.optInt("element_id"), f.optString("title"),
                    f.optString("description"), f.optString("start_url")));
        }
        return list;
    }

    /**
     * Signs in again (force), or only when not yet signed in; the answer is announced with message
     * 185 (EventBus).
     */
    public static void requestUpdate(boolean force) {
        if (!force && lastReply() != null) return;
        if (Session.getLogin().length() == 0) return;
        new SignInTask().execute();
    }

    static class SignInTask extends BackgroundTask {
        // another user than the one signed in before: the contact list is theirs to load
        private boolean newUser;

        @Override
        protected Void doInBackground(Void... params) {
            String login = Session.getLogin();
            String password = Session.getPassword();
            String url = Logger.normalizeBaseUrl(SettingsStore.getBaseUrl()) + "auth/login";
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                ConnectionConfigurer.configure(conn);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                out.write(("login=" + StringUtils.encode(login) + "&pwd=" + StringUtils.encode(password)).getBytes("UTF-8"));
                out.close();
                if (conn.getResponseCode() != 200) {
                    Log.logErrorResponse(conn);
                    return null;
                }
                JSONObject reply = new JSONObject(StringUtils.readStream(conn.getInputStream()));
                String error = JsonUtils.getString(reply, "error", "");
                if (error.length() > 0) {
                    Log.warn("AUTH", "sign-in refused: " + error);
                    return null;
                }
                newUser = JsonUtils.getInt(reply, "user_id", 0) != JsonUtils.getInt(lastReply(), "user_id", 0);
                Session.store(true, login, password, JsonUtils.getInt(reply, "user_id", 0),
                        JsonUtils.getString(reply, "token", ""), JsonUtils.getString(reply, "name", ""));
                NetworkState.setServerTime(reply.optLong("time", System.currentTimeMillis() / 1000));
                PreferenceStore.putString("auth", "reply", reply.toString(), true);
            } catch (Exception e) {
                Log.warnException("AUTH", "sign-in failed url=" + url, e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (newUser) {
                ContactsCache.load();
                app.element.tabs.TalvovanNotificationsRepresentationController.request();
            }
            EventBus.post(185, 0, 0, null);
        }
    }
}
