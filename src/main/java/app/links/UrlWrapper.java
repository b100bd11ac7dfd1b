package app.links;

/**
 * Makes a link taken from message text openable: a bare address ("www.x.ru/a", "x.ru") gets the
 * http scheme; a path ("/el/news") is an address on the service (the base URL plus the path);
 * links that already name a scheme ("https:", "mailto:", "tel:"...) stay as they are.
 */
public class UrlWrapper {
    public static String wrap(String url) {
        if (url == null) return null;
        String trimmed = url.trim();
        if (trimmed.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")
                && !trimmed.matches("^(localhost|[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+):\\d+([/?#].*)?$")) return trimmed;
        if (trimmed.startsWith("/")) return logging.Logger.normalizeBaseUrl(app.animation.SettingsStore.getBaseUrl()) + trimmed.substring(1);
        return "http://" + trimmed;
    }
}
