/*
 * Dumps every table named by DatabaseHelper as plain text and shows it on a scrolling page. For
 * each table the text has a header with the row count, the column names, then one line per row.
 */
package ru.talvovan.app_288000005793;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import app.database.DatabaseHelper;
import app.db.Database;

/**
 * Shows the app's database: each table with its columns and rows (up to 100 a table).
 */
public class AndroidDatabaseManager extends BaseActivity {

    private static final int MAX_ROWS = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StringBuilder sb = new StringBuilder();
        for (String table : DatabaseHelper.getTableNames()) {
            // The quotes around the name let table names that contain spaces or keywords work.
            // LIMIT caps each table at MAX_ROWS, so the count in the header never goes above 100.
            Cursor c = Database.query("SELECT * FROM \"" + table + "\" LIMIT " + MAX_ROWS);
            try {
                sb.append("== ").append(table).append(" (").append(c.getCount()).append(")\n");
                sb.append(android.text.TextUtils.join(" | ", c.getColumnNames())).append('\n');
                while (c.moveToNext()) {
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        if (i > 0) sb.append(" | ");
                        // BLOB columns are printed as a marker instead of being read as text.
                        sb.append(c.getType(i) == Cursor.FIELD_TYPE_BLOB ? "(blob)" : c.getString(i));
                    }
                    sb.append('\n');
                }
            } finally {
                // The finally block closes the cursor even if building the text throws.
                c.close();
            }
            sb.append('\n');
        }
        showText(this, sb.toString(), "База данных");
    }

    /** Makes the screen a scrolling page of the text, under the title. */
    static void showText(BaseActivity activity, String contents, String title) {
        TextView text = new TextView(activity);
        // These 16s are raw pixels, not dp.
        text.setPadding(16, 16, 16, 16);
        text.setText(contents);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(text);
        activity.setContentView(scroll);
        activity.setActionBarTitle(title);
    }
}
