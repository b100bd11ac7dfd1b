package app.animation;

import app.core.Session;

/**
 * The session as the older scheme shows it (the home page when AuthManager's state is not used):
 * signed in or not, and the home page the server gave, links panel or web page. At app start the
 * kept login is moved to the current scheme: checked with the server again (AuthManager).
 */
public class LegacySession {

    public static void migrate() {
        AuthManager.requestUpdate(false);
    }

    public static boolean isActive() {
        return Session.isConnected();
    }

    public static boolean showsLinks() {
        AuthManager.AuthState state = AuthManager.getState();
        return state != null && state.getStatus() == 0;
    }

    public static boolean hasAppUrl() {
        AuthManager.AuthState state = AuthManager.getState();
        return state != null && state.getStatus() == 1 && state.getAppUrl().length() > 0;
    }

    public static String getImageUrl() {
        AuthManager.AuthState state = AuthManager.getState();
        return state == null ? null : state.getImageUrl();
    }
}
