package app.favorites;

import app.db.Database;

/** Whether a feed message is still among the favourites its mark links to. */
public class FeedMarkChecker {

    public static boolean check(int elementType, int elementId, int posSerId, int posNumId) {
        return Database.queryInt("SELECT COUNT(*) FROM mark_favorites f JOIN marks m ON m.MRK_SER_ID = f.FAV_SER_ID "
                        + "AND m.MRK_NUM_ID = f.FAV_NUM_ID WHERE f.FAV_TYPE = 'feed_msgs' AND f.FAV_STATE > 0 "
                        + "AND f.FAV_POS_SER_ID = ? AND f.FAV_POS_NUM_ID = ? AND m.MRK_ELEMENT_TYPE = ? AND m.MRK_ELEMENT_ID = ?",
                0, posSerId, posNumId, elementType, elementId) > 0;
    }
}
