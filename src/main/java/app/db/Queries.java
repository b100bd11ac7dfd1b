package app.db;

/**
 * The SQL the marks screens run. Every marks query lists its columns in the order its callers
 * read them by position.
 */
public class Queries {

    public static class MarkQueries {

        private static final String ALIVE = "MRK_STATE >= 0";

        public static int countMarks() {
            return Database.queryInt("SELECT COUNT(*) FROM marks WHERE " + ALIVE, 0);
        }

        /**
         * All columns of the marks (MarkTable order). elementType/elementId: one element, -1 any;
         * folderId > 0: only that folder; reminderFrom > 0: reminders at or after it;
         * aliveOnly: no deleted ones. Each filter given is a parameter: pass filteredMarksArgs.
         */
        public static String filteredMarksQuery(int elementType, int elementId, int folderId, int reminderFrom, boolean aliveOnly) {
            StringBuilder where = new StringBuilder("1 = 1");
            if (elementType >= 0) where.append(" AND MRK_ELEMENT_TYPE = ?");
            if (elementId >= 0) where.append(" AND MRK_ELEMENT_ID = ?");
            if (folderId > 0) where.append(" AND MRK_FOLDER_ID = ?");
            if (reminderFrom > 0) where.append(" AND MRK_REMINDER >= ?");
            if (aliveOnly) where.append(" AND ").append(ALIVE);
            return "SELECT * FROM marks WHERE " + where + " ORDER BY MRK_DATE_MODIFY DESC";
        }

        /** The parameters of filteredMarksQuery with the same filters, in order. */
        public static Object[] filteredMarksArgs(int elementType, int elementId, int folderId, int reminderFrom) {
            java.util.ArrayList<Object> args = new java.util.ArrayList<>();
            if (elementType >= 0) args.add(elementType);
            if (elementId >= 0) args.add(elementId);
            if (folderId > 0) args.add(folderId);
            if (reminderFrom > 0) args.add(reminderFrom);
            return args.toArray();
        }

        /** The grouped list: 0 element id, 1 element type, 2 increment id, 3 revision, 4 folder,
         *  5 state, 6 text, 7 flag, 8 reminder, 9 date modified, 10 ser id, 11 num id. */
        public static String allMarksQuery() {
            return "SELECT MRK_ELEMENT_ID, MRK_ELEMENT_TYPE, MRK_INCREMENT_ID, MRK_REVISION, MRK_FOLDER_ID, MRK_STATE, "
                    + "MRK_TEXT, MRK_FLAG, MRK_REMINDER, MRK_DATE_MODIFY, MRK_SER_ID, MRK_NUM_ID FROM marks WHERE "
                    + ALIVE + " ORDER BY MRK_DATE_MODIFY DESC";
        }

        /** The flags (categories) in use. */
        public static String categoryIdsQuery() {
            return "SELECT DISTINCT MRK_FLAG FROM marks WHERE " + ALIVE;
        }

        /** 0 the time the reminder fires, 1 its due time (both the mark's reminder). */
        public static String statusIdsQuery() {
            return "SELECT MRK_REMINDER, MRK_REMINDER FROM marks WHERE " + ALIVE + " AND MRK_REMINDER > 0";
        }
    }

    /** Scheduled reminder notifications: 1 key ("mark=ser:num"), 2 type, 3 element key, 4 status,
     *  7 next time (epoch s). */
    public static class NotificationQueries {

        public static final String[] CREATE = {
            "CREATE TABLE IF NOT EXISTS notifications (NTF_ID INTEGER PRIMARY KEY AUTOINCREMENT, NTF_KEY TEXT, "
                + "NTF_TYPE TEXT, NTF_ELEMENT TEXT, NTF_STATUS INTEGER DEFAULT 0, NTF_TITLE TEXT, NTF_TEXT TEXT, "
                + "NTF_NEXT_TIME INTEGER DEFAULT 0)"
        };

        public static int count() {
            return Database.queryInt("SELECT COUNT(*) FROM notifications WHERE NTF_STATUS > 0", 0);
        }

        /** Its parameters: the key and the type. */
        public static String byKeyQuery(String key, String type) {
            return "SELECT * FROM notifications WHERE NTF_KEY = ? AND NTF_TYPE = ?";
        }
    }
}
