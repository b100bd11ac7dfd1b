package db;

import android.content.ContentValues;
import android.database.Cursor;

import app.db.Database;

/**
 * The local history of changes to marks kept per object (reminders, attention marks): one row
 * per change, in the app's database.
 */
public class MessageDatabase {

    public static final String TABLE = "mark_history";

    public static final String[] CREATE = {
        "CREATE TABLE IF NOT EXISTS mark_history (id INTEGER PRIMARY KEY AUTOINCREMENT, code INTEGER, "
            + "time INTEGER, value TEXT, ids TEXT)"
    };

    public static Cursor query(QueryBuilder.MarkQuery query) {
        return Database.query(query.sql, query.args);
    }

    /**
     * Records a change: the mark code, its time (seconds), the changed values as MarkStorage
     * writes them and the ids of the objects concerned ("<12>").
     */
    public static void add(int code, long time, String value, String ids) {
        ContentValues row = new ContentValues();
        row.put("code", code);
        row.put("time", time);
        row.put("value", value);
        row.put("ids", ids);
        Database.insert(TABLE, row);
    }
}
