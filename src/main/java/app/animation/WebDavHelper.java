package app.animation;

import android.provider.Settings;

import config.FeatureFlags;
import logging.Logger;

/**
 * The WebDAV file store of the server (under "<base URL>webdav"): its folders (own files "my",
 * the organization's "org", the departments' "common"), its settings and this device's id.
 */
public class WebDavHelper {

    /** The signed-in user's connection to the file store. */
    public static class Session {
        public String getBaseUrl() {
            return Logger.normalizeBaseUrl(SettingsStore.getBaseUrl()) + "webdav";
        }
    }

    /** Files can be used: signed in, and the public files are on. */
    public static boolean isEnabled() {
        return app.core.Session.isConnected() && FeatureFlags.isPublicFilesEnabled();
    }

    public static Session getSession() {
        return isEnabled() ? new Session() : null;
    }

    public static String getMyFolderName() {
        return "my";
    }

    public static String getOrgFolderName() {
        return "org";
    }

    public static String getCommonFolderName() {
        return "common";
    }

    /**
     * The URL under the file store of setting index (0, the server's own store, is the only one):
     * the url itself, or the store's root for an empty one; null for an unknown index.
     */
    public static String getSettingUrl(String url, int index) {
        if (index != 0 || !isEnabled()) {
            return null;
        }
        return url == null || url.length() == 0 ? getSession().getBaseUrl() : url;
    }

    /** This device's id, sent along with uploads. */
    public static String getDeviceId() {
        return Settings.Secure.getString(ru.talvovan.app_288000005793.ApplicationCustom.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
