package app.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import app.db.Database;

/**
 * Whole-database operations on the app's local database.
 */
public class DatabaseHelper {

    /** The app's own tables (SQLite's and Android's bookkeeping tables left out). */
    public static ArrayList<String> getTableNames() {
        ArrayList<String> names = new ArrayList<String>();
        Cursor c = Database.query("SELECT name FROM sqlite_master WHERE type = ? AND name NOT LIKE ? AND name <> ? ORDER BY name",
                "table", "sqlite_%", "android_metadata");
        try {
            while (c.moveToNext()) names.add(c.getString(0));
        } finally {
            c.close();
        }
        return names;
    }

    /** Deletes every row of every table; the tables stay. */
    public static void clearAll() {
        SQLiteDatabase db = Database.get();
        for (String table : getTableNames()) db.delete("\"" + table + "\"", null, null);
    }
}
