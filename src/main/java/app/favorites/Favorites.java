package app.favorites;

import app.db.Database;
import contacts.ContactItem;
import logging.Logger;

/**
 * Favourite messages seen from their position (a conversation's forum and topic ids): whether
 * the position is in the favourites of a type, and the reminder of the mark behind it.
 */
public class Favorites {

    /** A position (forum id, topic id) in the favourites of one type ("msgs_with_user"...). */
    public static class Key {
        final int first;
        final int second;
        final String type;

        public Key(int first, int second, String type) {
            this.first = first;
            this.second = second;
            this.type = type;
        }
    }

    /** exists: the position has a favourite link; active: it is a favourite now; position: its mark's ids. */
    public static class FavoriteInfo {
        public boolean exists;
        public boolean active;
        public Logger.ElementPosition position;
    }

    public static FavoriteInfo findInfo(Key key) {
        FavoriteChecker.FavoriteInfo found = FavoriteChecker.getInfo(
                new FavoriteChecker.Request(new Logger.ElementPosition(key.first, key.second), key.type));
        FavoriteInfo info = new FavoriteInfo();
        info.exists = found.isAvailable;
        info.active = found.isFavorite;
        info.position = found.position;
        // The bubble reads the flag and reminder time of the position's mark from ContactItem.
        if (info.position != null) {
            ContactItem.markKinds.put(info.position, FavoriteChecker.getMarkColor(info.position));
            ContactItem.reminderTimes.put(info.position, Database.queryInt("SELECT MRK_REMINDER FROM marks WHERE MRK_SER_ID = ? "
                    + "AND MRK_NUM_ID = ? AND MRK_STATE >= 0", 0, info.position.serId, info.position.numId));
        }
        return info;
    }

    /** The reminder of the mark (ser/num ids): -1 none, 0 still to come, 1 due. */
    public static int reminderState(int serId, int numId) {
        int time = Database.queryInt("SELECT MRK_REMINDER FROM marks WHERE MRK_SER_ID = ? AND MRK_NUM_ID = ? AND MRK_STATE >= 0",
                0, serId, numId);
        if (time <= 0) return -1;
        return time <= System.currentTimeMillis() / 1000L ? 1 : 0;
    }
}
