package app.favorites;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.HashMap;
import java.util.Locale;

import app.db.Database;
import contacts.ContactItem;
import logging.Logger;
import ru.talvovan.app_288000005793.utils.Alarmer;

/**
 * Every write to the marks goes through here: create, edit (text, flag, reminder), delete, the
 * periodic reminder text and the favourite link (the message a mark was made from, kept in
 * mark_favorites). Marks are found by their increment id; a mark's ser/num ids are the ids of
 * its favourite position. A reminder still to come is handed to Alarmer when written.
 */
public class FavoriteChecker {

    /** Flags in the order the pickers and the category filter list them. */
    private static final int[] FLAG_ORDER = {0, 1, 5, 2, 3, 4};

    /** Mark folders by id, as far as they are known. */
    private static final HashMap<Integer, ContactItem.Info> folders = new HashMap<>();

    public static class FavoriteEntry {
        public Logger.ElementPosition position;
        public String type;
        public String url;
        private final boolean favorite;

        FavoriteEntry(Logger.ElementPosition position, String type, String url, boolean favorite) {
            this.position = position;
            this.type = type;
            this.url = url;
            this.favorite = favorite;
        }

        public boolean isFavorite() {
            return favorite;
        }
    }

    public static class FavoriteInfo {
        public boolean isAvailable;
        public boolean isFavorite;
        public Logger.ElementPosition position;
    }

    public static class Request {
        final Logger.ElementPosition position;
        final String type;

        public Request(Logger.ElementPosition position, String type) {
            this.position = position;
            this.type = type;
        }
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    public static int getCategoryIdForIndex(int index) {
        return (index >= 0 && index < FLAG_ORDER.length) ? FLAG_ORDER[index] : 0;
    }

    public static int repeatIndex(int position) {
        return getCategoryIdForIndex(position);
    }

    public static int repeatPosition(int flag) {
        for (int i = 0; i < FLAG_ORDER.length; i++) {
            if (FLAG_ORDER[i] == flag) return i;
        }
        return 0;
    }

    public static HashMap<Integer, ContactItem.Info> registry() {
        return folders;
    }

    public static String elementKey(int serId, int numId) {
        return String.format(Locale.ROOT, "mark=%d:%d", serId, numId);
    }

    /** Adds a mark to the element; returns its increment id (-1 without an element). */
    public static int createMark(ContactItem element, String text, int flag, int reminder, ContactItem.Info folder,
                                 String periodicReminder, boolean favorite, Object serId, Object numId, Object url) {
        if (element == null) return -1;
        int folderId = -1;
        for (java.util.Map.Entry<Integer, ContactItem.Info> e : folders.entrySet()) {
            if (e.getValue() == folder) folderId = e.getKey();
        }
        ContentValues values = new ContentValues();
        values.put("MRK_ELEMENT_ID", element.getId());
        values.put("MRK_ELEMENT_TYPE", element.getKind());
        values.put("MRK_TEXT", text);
        values.put("MRK_FLAG", flag);
        values.put("MRK_REMINDER", reminder);
        values.put("MRK_FOLDER_ID", folderId);
        values.put("MRK_PERIODIC_REMINDER", periodicReminder);
        values.put("MRK_IS_FAVORITE", favorite ? 1 : 0);
        values.put("MRK_DATE_CREATE", now());
        values.put("MRK_DATE_MODIFY", now());
        int incrementId = (int) Database.insert("marks", values);
        scheduleReminder(incrementId, reminder);
        return incrementId;
    }

    /** A reminder still to come gets its alarm. */
    private static void scheduleReminder(int incrementId, int reminder) {
        if (incrementId >= 0 && reminder > now()) Alarmer.set(incrementId, 0, 0, reminder * 1000L);
    }

    /** Makes a mark folder of that name with a mark of the element in it; returns the folder's id. */
    public static int createFolderWithItem(String name, ContactItem element) {
        ContactItem.Info folder = new ContactItem.Info();
        folder.name = name;
        int id = 1;
        for (Integer key : folders.keySet()) id = Math.max(id, key + 1);
        folders.put(id, folder);
        createMark(element, "", 0, 0, folder, null, false, null, null, null);
        return id;
    }

    /** Changes the given parts of a mark; a null part stays as it is. A mark not yet stored is made with its text. Gives the mark's id. */
    public static int updateMark(ContactItem element, int incrementId, String text, Integer flag, Integer reminder) {
        if (incrementId < 0 && text != null) incrementId = createMark(element, text, 0, 0, null, "", false, null, null, null);
        if (incrementId < 0) return incrementId;
        if (text != null) Database.execute("UPDATE marks SET MRK_TEXT = ? WHERE MRK_INCREMENT_ID = ?", text, incrementId);
        if (flag != null) Database.execute("UPDATE marks SET MRK_FLAG = ? WHERE MRK_INCREMENT_ID = ?", flag, incrementId);
        if (reminder != null) {
            Database.execute("UPDATE marks SET MRK_REMINDER = ? WHERE MRK_INCREMENT_ID = ?", reminder, incrementId);
            scheduleReminder(incrementId, reminder);
        }
        Database.execute("UPDATE marks SET MRK_REVISION = MRK_REVISION + 1, MRK_DATE_MODIFY = ? WHERE MRK_INCREMENT_ID = ?",
                now(), incrementId);
        return incrementId;
    }

    /** Marks the mark deleted (state -1), so open editors see it is gone, and announces it (65) to the lists. */
    public static void deleteMark(ContactItem element, int incrementId) {
        Database.execute("UPDATE marks SET MRK_STATE = -1, MRK_DATE_MODIFY = ? WHERE MRK_INCREMENT_ID = ?", now(), incrementId);
        MarkEvents.post(65, 0, 0, 0);
    }

    public static void setReminderText(ContactItem element, int serId, int numId, String text) {
        if (serId < 0 || numId < 0) return;
        Database.execute("UPDATE marks SET MRK_PERIODIC_REMINDER = ? WHERE MRK_SER_ID = ? AND MRK_NUM_ID = ?",
                text == null ? "" : text, serId, numId);
    }

    public static String getPeriodicReminder(int serId, int numId) {
        Cursor c = Database.query("SELECT MRK_PERIODIC_REMINDER FROM marks WHERE MRK_SER_ID = ? AND MRK_NUM_ID = ? AND MRK_STATE >= 0",
                serId, numId);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    public static boolean favoriteIsValid(int serId, int numId, int elementType, int elementId) {
        return serId >= 0 && numId >= 0 && elementType >= 0 && elementId >= 0;
    }

    /** A message position (e.g. a conversation's forum and topic ids) has a favourite link; category names the asking list. */
    public static boolean isMarked(int category, int posSerId, int posNumId) {
        return Database.queryInt("SELECT COUNT(*) FROM mark_favorites WHERE FAV_POS_SER_ID = ? AND FAV_POS_NUM_ID = ?", 0,
                posSerId, posNumId) > 0;
    }

    public static boolean hasMark(int serId, int numId) {
        return serId >= 0 && numId >= 0 && Database.queryInt(
                "SELECT COUNT(*) FROM marks WHERE MRK_SER_ID = ? AND MRK_NUM_ID = ? AND MRK_STATE >= 0", 0, serId, numId) > 0;
    }

    /** The favourite link of the mark with these ser/num ids, or null. */
    public static FavoriteEntry find(Logger.ElementPosition mark) {
        if (mark == null) return null;
        Cursor c = Database.query("SELECT FAV_POS_SER_ID, FAV_POS_NUM_ID, FAV_TYPE, FAV_URL, FAV_STATE FROM mark_favorites "
                + "WHERE FAV_SER_ID = ? AND FAV_NUM_ID = ?", mark.serId, mark.numId);
        try {
            if (!c.moveToFirst()) return null;
            return new FavoriteEntry(new Logger.ElementPosition(c.getInt(0), c.getInt(1)), c.getString(2), c.getString(3),
                    c.getInt(4) > 0);
        } finally {
            c.close();
        }
    }

    public static boolean isFavorite(int serId, int numId) {
        FavoriteEntry entry = find(new Logger.ElementPosition(serId, numId));
        return entry != null && entry.isFavorite();
    }

    /**
     * Sets the favourite state of the mark's link. With a position and type the link is written
     * (made if new); without them only an existing link changes.
     */
    public static void saveFavorite(ContactItem element, int serId, int numId, boolean favorite,
                                    Logger.ElementPosition position, Object url, String type, Object a, Object b) {
        if (serId < 0 || numId < 0) return;
        if (position != null && type != null) {
            Database.execute("INSERT OR REPLACE INTO mark_favorites (FAV_SER_ID, FAV_NUM_ID, FAV_TYPE, FAV_POS_SER_ID, "
                            + "FAV_POS_NUM_ID, FAV_URL, FAV_STATE) VALUES (?, ?, ?, ?, ?, ?, ?)", serId, numId, type,
                    position.serId, position.numId, url == null ? "" : url.toString(), favorite ? 1 : 0);
        } else {
            Database.execute("UPDATE mark_favorites SET FAV_STATE = ? WHERE FAV_SER_ID = ? AND FAV_NUM_ID = ?",
                    favorite ? 1 : 0, serId, numId);
        }
        Database.execute("UPDATE marks SET MRK_IS_FAVORITE = ? WHERE MRK_SER_ID = ? AND MRK_NUM_ID = ?", favorite ? 1 : 0, serId, numId);
    }

    /** The favourite state of a message position: position = the ser/num ids of its mark. */
    public static FavoriteInfo getInfo(Request request) {
        FavoriteInfo info = new FavoriteInfo();
        Cursor c = Database.query("SELECT FAV_SER_ID, FAV_NUM_ID, FAV_STATE FROM mark_favorites WHERE FAV_POS_SER_ID = ? "
                + "AND FAV_POS_NUM_ID = ? AND FAV_TYPE = ?", request.position.serId, request.position.numId, request.type);
        try {
            if (c.moveToFirst()) {
                info.isAvailable = true;
                info.isFavorite = c.getInt(2) > 0;
                info.position = new Logger.ElementPosition(c.getInt(0), c.getInt(1));
            }
        } finally {
            c.close();
        }
        return info;
    }

    public static int getMarkColor(Logger.ElementPosition mark) {
        return Database.queryInt("SELECT MRK_FLAG FROM marks WHERE MRK_SER_ID = ? AND MRK_NUM_ID = ? AND MRK_STATE >= 0", 0,
                mark.serId, mark.numId);
    }

    public static boolean isReminderSet(Logger.ElementPosition mark) {
        return Database.queryInt("SELECT MRK_REMINDER FROM marks WHERE MRK_SER_ID = ? AND MRK_NUM_ID = ? AND MRK_STATE >= 0", 0,
                mark.serId, mark.numId) > 0;
    }

    /** Takes the message at this position out of the favourites of this type. */
    public static void removeFavorite(int posSerId, int posNumId, String type) {
        Database.execute("DELETE FROM mark_favorites WHERE FAV_POS_SER_ID = ? AND FAV_POS_NUM_ID = ? AND FAV_TYPE = ?",
                posSerId, posNumId, type);
    }

    /** Takes the mark's message out of the favourites of this type and unlinks the mark. */
    public static void removeFavoriteElement(ContactItem element, int serId, int numId, int posSerId, int posNumId, String type) {
        removeFavorite(posSerId, posNumId, type);
        Database.execute("UPDATE marks SET MRK_IS_FAVORITE = 0 WHERE MRK_SER_ID = ? AND MRK_NUM_ID = ?", serId, numId);
    }
}
