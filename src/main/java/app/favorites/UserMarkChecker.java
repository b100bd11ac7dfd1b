package app.favorites;

import app.db.Database;

/** Whether a message of a conversation with a user is still among the favourites. */
public class UserMarkChecker {

    /** code: the favourites event code the check is made for. */
    public static boolean check(int code, int posSerId, int posNumId) {
        return Database.queryInt("SELECT COUNT(*) FROM mark_favorites WHERE FAV_TYPE = 'msgs_with_user' AND FAV_STATE > 0 "
                + "AND FAV_POS_SER_ID = ? AND FAV_POS_NUM_ID = ?", 0, posSerId, posNumId) > 0;
    }
}
