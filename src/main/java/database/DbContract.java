package database;

/**
 * Queries on the app's local database (app.db.Database) that the contact list reads.
 */
public class DbContract {

    /** The important notifications (type "Важные") still to be read. */
    public static class Notifications {

        /** Columns: 0 id, 1 text. */
        public static String getUri() {
            return "SELECT NTF_ID, NTF_TEXT FROM notifications WHERE NTF_TYPE = 'Важные' AND NTF_STATUS > 0 ORDER BY NTF_ID";
        }
    }
}
