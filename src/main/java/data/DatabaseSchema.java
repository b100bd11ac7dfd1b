package data;

import android.database.Cursor;

import app.db.Database;
import contacts.ContactItem;

/**
 * Tables and queries of the local database that belong to notes.
 */
public class DatabaseSchema {

    public static class notes {

        /** Column order of notes_archive is read by position: 1 date, 6 name, 8 text. */
        public static final String[] CREATE = {
            "CREATE TABLE IF NOT EXISTS notes (id INTEGER PRIMARY KEY, desktop TEXT, name TEXT, format TEXT, subtype TEXT, "
                + "text TEXT, flag INTEGER DEFAULT 0, alarm INTEGER DEFAULT 0, created INTEGER, modified INTEGER)",
            "CREATE TABLE IF NOT EXISTS notes_archive (archive_id INTEGER PRIMARY KEY AUTOINCREMENT, modified INTEGER, note_id INTEGER, "
                + "format TEXT, subtype TEXT, flag INTEGER, name TEXT, alarm INTEGER, text TEXT)"
        };

        public static final String LIST = "SELECT id, desktop, name, format, subtype, text FROM notes ORDER BY desktop, modified DESC";

        public static final String ONE = "SELECT id, name, format, subtype, text, flag, alarm, created, modified FROM notes WHERE id = ?";

        public static final String ARCHIVE = "INSERT INTO notes_archive (modified, note_id, format, subtype, flag, name, alarm, text) "
            + "SELECT modified, id, format, subtype, flag, name, alarm, text FROM notes WHERE id = ?";

        public static final String UPDATE = "UPDATE notes SET text = ?, flag = ?, alarm = ?, modified = ? WHERE id = ?";

        /**
         * A note as the service sends it (its ten columns, then its id and modified again); a note
         * kept here that was changed since (modified not older) stays as it is.
         */
        public static final String STORE = "INSERT OR REPLACE INTO notes (id, desktop, name, format, subtype, text, flag, alarm, created, modified) "
            + "SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ? WHERE NOT EXISTS (SELECT 1 FROM notes WHERE id = ? AND modified >= ?)";

        /** The note as an element (category -10): its name, format and subtype. */
        public static ContactItem.Details details(int noteId, String name) {
            Cursor cursor = Database.query("SELECT name, format, subtype FROM notes WHERE id = ?", noteId);
            try {
                if (cursor.moveToFirst()) {
                    return new ContactItem.Details(noteId, -10, cursor.getString(0), cursor.getString(1), cursor.getString(2));
                }
                return new ContactItem.Details(noteId, -10, name, null, null);
            } finally {
                cursor.close();
            }
        }

        /** The note's archived versions, newest first; the note's id is bound to its one parameter. */
        public static String archiveQuery(int noteId) {
            return "SELECT archive_id, modified, note_id, format, subtype, flag, name, alarm, text FROM notes_archive "
                    + "WHERE note_id = ? ORDER BY modified DESC, archive_id DESC";
        }
    }
}
