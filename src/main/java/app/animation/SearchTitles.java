package app.animation;

/**
 * Titles and keys of the help and search pages.
 */
public class SearchTitles {

    /** The help page's topic for the settings. */
    public static String getHelpTopic() {
        return "settings";
    }

    /** The help page's topic for the global search. */
    public static String getSearchTitle() {
        return "search";
    }

    /** The link is one of the app's own search pages (on the server's search address). */
    public static boolean contains(String url) {
        return url != null && url.startsWith(ServerConfig.getServerUrl());
    }

    /** The link of an element's page of this kind ("dialog", "feed", "info"): "<kind>/<category>:<id>". */
    public static String build(contacts.ContactItem element, String kind) {
        return kind + "/" + contacts.ContactItem.toKey(element);
    }
}
