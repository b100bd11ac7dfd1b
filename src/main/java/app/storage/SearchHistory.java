package app.storage;

import java.util.ArrayList;

import app.animation.PreferenceStore;

/**
 * The last search queries of each search page, newest first, kept in the preference section
 * "search_history" under the page's key ("elements_search", "marks_search", ...).
 */
public class SearchHistory {

    private static final String SECTION = "search_history";
    private static final int MAX_QUERIES = 10;

    /** Adds the page's saved queries to the list; limit > 0 takes at most that many. */
    public static void load(String key, ArrayList<String> out, int limit) {
        String saved = PreferenceStore.getString(SECTION, key, "", true);
        if (saved == null || saved.length() == 0) return;
        for (String query : saved.split("\n")) {
            if (limit > 0 && out.size() >= limit) break;
            if (query.length() > 0) out.add(query);
        }
    }

    /** Puts the query first in the page's history (once), dropping the oldest beyond ten. */
    public static void add(String key, String query) {
        if (query == null || query.trim().length() == 0) return;
        ArrayList<String> queries = new ArrayList<String>();
        load(key, queries, 0);
        queries.remove(query.replace('\n', ' '));
        queries.add(0, query.replace('\n', ' '));
        while (queries.size() > MAX_QUERIES) queries.remove(queries.size() - 1);
        PreferenceStore.putString(SECTION, key, String.join("\n", queries), true);
    }
}
