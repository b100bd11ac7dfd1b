package app.animation;

/**
 * The app's connection settings, kept in its local store (PreferenceStore section "settings"):
 * the base URL of the web service, from which every server URL is built (see ServerConfig).
 */
public class SettingsStore {

    // "" when no base URL has been stored
    public static String getBaseUrl() {
        return PreferenceStore.getString("settings", "base_url", "", false);
    }

    public static void setBaseUrl(String url) {
        PreferenceStore.putString("settings", "base_url", url, true);
    }
}
