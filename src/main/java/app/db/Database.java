package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.talvovan.app_288000005793.ApplicationCustom;

/**
 * The app's one local SQLite database file ("talvovan.db"). Its tables are the CREATE
 * statements listed in TABLES: an area that needs a table adds its statements there with one
 * line (and raises VERSION if the file may already exist on a device).
 */
public class Database extends SQLiteOpenHelper {

    public static final String NAME = "talvovan.db";
    public static final int VERSION = 1;

    /** Every table of the app. To add a table: add one line with its CREATE statements. */
    private static final List<String[]> TABLES = Arrays.asList(
            MarkTable.CREATE,
            Queries.NotificationQueries.CREATE,
            data.DatabaseSchema.notes.CREATE,
            db.MessageDatabase.CREATE
    );

    private static Database instance;

    private Database(Context context) {
        super(context, NAME, null, VERSION);
    }

    public static synchronized SQLiteDatabase get() {
        Context ctx = ApplicationCustom.getAppContext();
        if (instance == null || instance.context != ctx) {
            instance = new Database(ctx);
            instance.context = ctx;
        }
        return instance.getWritableDatabase();
    }

    private Context context;

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String[] statements : TABLES) {
            for (String sql : statements) {
                db.execSQL(sql);
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    public static Cursor query(String sql) {
        return get().rawQuery(sql, null);
    }

    public static Cursor query(String sql, Object... args) {
        return get().rawQuery(sql, toStrings(args));
    }

    /** A query with the values of its parameters. */
    public static class Statement {
        final String sql;
        final Object[] args;

        public Statement(String sql, Object... args) {
            this.sql = sql;
            this.args = args;
        }
    }

    public static Cursor query(Statement statement) {
        return query(statement.sql, statement.args);
    }

    public static void execute(String sql, Object... args) {
        get().execSQL(sql, args);
    }

    public static long insert(String table, ContentValues values) {
        return get().insert(table, null, values);
    }

    /** The first column of the first row as an int, or def when there is no row. */
    public static int queryInt(String sql, int def, Object... args) {
        Cursor c = null;
        try {
            c = query(sql, args);
            return (c != null && c.moveToFirst() && !c.isNull(0)) ? c.getInt(0) : def;
        } finally {
            if (c != null) c.close();
        }
    }

    private static String[] toStrings(Object[] args) {
        ArrayList<String> out = new ArrayList<>();
        for (Object a : args) out.add(String.valueOf(a));
        return out.toArray(new String[0]);
    }
}
