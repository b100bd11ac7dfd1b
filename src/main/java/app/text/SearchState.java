package app.text;

import java.util.HashMap;

/**
 * The word searched for inside a conversation (forum id + topic id), which its message list
 * highlights. The conversation's screen sets it when a search starts and clears it (null) after.
 */
public class SearchState {
    private static final HashMap<String, String> words = new HashMap<String, String>();

    public static synchronized void set(int forumId, int topicId, String word) {
        if (word == null || word.length() == 0) words.remove(forumId + ":" + topicId);
        else words.put(forumId + ":" + topicId, word);
    }

    /** The word for the conversation, or fallback when none is being searched. */
    public static synchronized String highlightFor(String fallback, int forumId, int topicId) {
        String word = words.get(forumId + ":" + topicId);
        return word != null ? word : fallback;
    }
}
