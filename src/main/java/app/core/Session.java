package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import app.contacts.BlacklistUserItem;
import elements.ElementFactory;
import ru.talvovan.app_288000005793.ApplicationCustom;

/**
 * The signed-in user: the login kept by BaseActivity.storeCredentials, and the user id and token
 * the server handed back for it at sign-in (AuthManager). Kept in the app's local store
 * (shared preferences "session").
 */
public class Session {

    private static SharedPreferences prefs() {
        return ApplicationCustom.getAppContext().getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    /**
     * Keeps the login and, once signed in, the user id, token and name the server gave; with
     * save false nothing is kept.
     */
    public static void store(boolean save, String login, String password, int userId, String token, String name) {
        if (!save) return;
        prefs().edit()
                .putString("login", login)
                .putString("password", password)
                .putInt("user_id", userId)
                .putString("token", token)
                .putString("name", name)
                .commit();
    }

    public static String getLogin() {
        return prefs().getString("login", "");
    }

    public static String getPassword() {
        return prefs().getString("password", "");
    }

    public static String getToken() {
        return prefs().getString("token", "");
    }

    // the signed-in user's id (0 until signed in), which is also the "type" of the user's element
    public static int getMyUserType() {
        return prefs().getInt("user_id", 0);
    }

    // the signed-in user's element, or null; its parent is the user's department the sign-in named
    public static BlacklistUserItem getMyUser() {
        if (!isConnected()) return null;
        BlacklistUserItem me = (BlacklistUserItem) ElementFactory.create(getMyUserType(), 2, prefs().getString("name", ""));
        if (me.parent == null) me.parent = app.animation.AuthManager.getDepartment();
        return me;
    }

    // signed in: the server accepted the stored login and gave a token
    public static boolean isConnected() {
        return getToken().length() > 0;
    }
}
