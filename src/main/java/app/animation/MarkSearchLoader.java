package app.animation;

import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Locale;

import app.db.Database;

/**
 * Searches the rows of a query for a text in one column (case-insensitive) off the main thread
 * and sends the hits to a handler in pages: Message 15221 for each page and 15222 for the last,
 * arg1 = request id, arg2 = 0 for the first page (replaces) and 1 for the next (adds),
 * obj = ArrayList of the mapped rows.
 */
public class MarkSearchLoader {

    public static final int MSG_PAGE = 15221;
    public static final int MSG_LAST_PAGE = 15222;

    private static int lastRequestId = 0;

    private final String query;
    private final String column;
    private final Handler handler;
    private final int pageSize;
    private final int offset;
    private final CursorMapper mapper;
    private String text;
    private volatile int requestId;

    public MarkSearchLoader(String text, String query, String column, Handler handler, int pageSize, int offset,
                            CursorMapper mapper) {
        this.text = text;
        this.query = query;
        this.column = column;
        this.handler = handler;
        this.pageSize = pageSize;
        this.offset = offset;
        this.mapper = mapper;
        start();
    }

    public int getRequestId() {
        return requestId;
    }

    /** Searches again with another text; the earlier request's pages are no longer sent. */
    public void updateQuery(String text) {
        this.text = text;
        start();
    }

    public void cancel() {
        requestId = -1;
    }

    private synchronized void start() {
        final int id = ++lastRequestId;
        requestId = id;
        final String needle = text == null ? "" : text.toLowerCase(Locale.ROOT);
        new BackgroundTask() {
            @Override
            protected Void doInBackground(Void... params) {
                ArrayList<Object> page = new ArrayList<>();
                boolean first = true;
                int skip = Math.max(offset, 0);
                Cursor c = Database.query(query);
                try {
                    int col = c.getColumnIndex(column);
                    while (requestId == id && c.moveToNext()) {
                        String value = c.getString(col);
                        if (value == null || !value.toLowerCase(Locale.ROOT).contains(needle)) continue;
                        if (skip > 0) {
                            skip--;
                            continue;
                        }
                        Object item = mapper.map(c);
                        if (item != null) page.add(item);
                        if (page.size() >= pageSize) {
                            send(id, MSG_PAGE, first, page);
                            first = false;
                            page = new ArrayList<>();
                        }
                    }
                } finally {
                    c.close();
                }
                send(id, MSG_LAST_PAGE, first, page);
                return null;
            }
        }.execute();
    }

    private void send(int id, int what, boolean first, ArrayList<Object> page) {
        if (requestId != id || handler == null) return;
        handler.sendMessage(Message.obtain(handler, what, id, first ? 0 : 1, page));
    }
}
