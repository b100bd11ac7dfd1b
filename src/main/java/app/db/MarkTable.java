package app.db;


/**
 * The marks table. The column order is read by position (select "*"): 0 ser id, 1 num id,
 * 2 increment id, 4/5 the element's id and type, 7 folder, 8 revision, 10 state (< 0 deleted),
 * 11 flag, 12 reminder (epoch s), 13 text, 14 date modified (epoch s). The favourite link of a
 * mark (the message it was made from) is kept in mark_favorites, the folders of an element's
 * marks in mark_folders.
 */
public class MarkTable {

    public static final String NAME = "marks";

    public static final String[] CREATE = {
        "CREATE TABLE IF NOT EXISTS marks (MRK_SER_ID INTEGER DEFAULT -1, MRK_NUM_ID INTEGER DEFAULT -1, "
            + "MRK_INCREMENT_ID INTEGER PRIMARY KEY AUTOINCREMENT, MRK_DATE_CREATE INTEGER DEFAULT 0, "
            + "MRK_ELEMENT_ID INTEGER, MRK_ELEMENT_TYPE INTEGER, MRK_PERIODIC_REMINDER TEXT, "
            + "MRK_FOLDER_ID INTEGER DEFAULT -1, MRK_REVISION INTEGER DEFAULT 0, MRK_IS_FAVORITE INTEGER DEFAULT 0, "
            + "MRK_STATE INTEGER DEFAULT 0, MRK_FLAG INTEGER DEFAULT 0, MRK_REMINDER INTEGER DEFAULT 0, "
            + "MRK_TEXT TEXT, MRK_DATE_MODIFY INTEGER DEFAULT 0)",
        "CREATE TABLE IF NOT EXISTS mark_favorites (FAV_SER_ID INTEGER, FAV_NUM_ID INTEGER, FAV_TYPE TEXT, "
            + "FAV_POS_SER_ID INTEGER, FAV_POS_NUM_ID INTEGER, FAV_URL TEXT, FAV_STATE INTEGER DEFAULT 1, "
            + "PRIMARY KEY (FAV_SER_ID, FAV_NUM_ID))",
        "CREATE TABLE IF NOT EXISTS mark_folders (FLD_ID INTEGER PRIMARY KEY AUTOINCREMENT, FLD_ELEMENT_TYPE INTEGER, "
            + "FLD_ELEMENT_ID INTEGER, FLD_NAME TEXT)"
    };

    public static class Query {
        /** The columns of one mark by its increment id. */
        public static Database.Statement select(String columns, int incrementId) {
            return new Database.Statement("SELECT " + columns + " FROM marks WHERE MRK_INCREMENT_ID = ?", incrementId);
        }
    }
}
