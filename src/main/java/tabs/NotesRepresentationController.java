/*
 * Shows the locally stored notes and keeps them in step with the service. load reads the database
 * into rows and builds one button per distinct desktop; select filters rows into shown, which
 * feeds both the list adapter and the pager adapter, then redraws the dots. bindViews also starts
 * request, which refreshes the database in the background and posts message 3 with arg1 -10;
 * dispatchMessage answers that message with another load. shown is the one list whose indexes the
 * list clicks, pager pages, dots and getNoteId all use. bindViews must run before resume,
 * dispatchMessage or onConfigChanged, since they use the views it stores.
 */
package tabs;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import adapters.NoteInfo;
import app.animation.BackgroundTask;
import app.animation.EventBus;
import app.animation.JsonUtils;
import app.animation.Log;
import app.animation.ServiceRequests;
import app.db.Database;
import data.DatabaseSchema;
import listeners.ElementClickListener;
import listeners.PointProvider;

import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.R;

/**
 * The notes list: a tab for the list and a tab for the desktop (one page per note, with dots),
 * and a row of desktop buttons that picks which desktop's notes both tabs show ("Все" shows all).
 */
public class NotesRepresentationController {

    /**
     * Receives the note tapped in the list tab.
     */
    public interface NoteClickListener {
        void onNoteClick(NoteInfo note);
    }

    /**
     * Receives the pager position of a tapped page; getNoteId turns it into a note id.
     */
    public interface NotePositionListener {
        void onPositionClick(int position);
    }

    /**
     * One note as read from the database: desktop is the name the buttons filter by, text the body
     * shown on its page.
     */
    private static class Row {
        NoteInfo info;
        String desktop;
        String text;
    }

    private final BaseActivity activity;
    private final PointProvider sizeProvider;
    private final NoteClickListener noteClickListener;
    private final NotePositionListener positionListener;

    /**
     * rows holds every note from the last load in query order; shown holds the subset for the
     * selected desktop in the same order.
     */
    private final List<Row> rows = new ArrayList<Row>();
    private final List<Row> shown = new ArrayList<Row>();
    /**
     * null stands for the "Все" button; load resets it to null when its desktop no longer exists.
     */
    private String desktop = null;

    private LinearLayout tabsLayout;
    private HorizontalScrollView tabsScrollView;
    private ArrayAdapter<String> listAdapter;
    private ViewPager2 pager;
    private LinearLayout dotsLayout;

    public NotesRepresentationController(BaseActivity activity, PointProvider sizeProvider, NoteClickListener noteClickListener,
                                         NotePositionListener positionListener, ElementClickListener elementClickListener) {
        this.activity = activity;
        this.sizeProvider = sizeProvider;
        this.noteClickListener = noteClickListener;
        this.positionListener = positionListener;
    }

    public void bindViews(TabHost tabHost, LinearLayout tabsLayout, HorizontalScrollView tabsScrollView, ListView listView,
                          HorizontalScrollView scrollView, ViewPager2 pager, LinearLayout desktopLayout, LinearLayout dotsLayout) {
        this.tabsLayout = tabsLayout;
        this.tabsScrollView = tabsScrollView;
        this.pager = pager;
        this.dotsLayout = dotsLayout;

        // setup() is needed before addTab when the TabHost is not hosted by a TabActivity; the tab
        // contents are given by view id.
        tabHost.setup();
        tabHost.addTab(tabHost.newTabSpec("list").setIndicator("Список").setContent(listView.getId()));
        tabHost.addTab(tabHost.newTabSpec("desktop").setIndicator("Рабочий стол").setContent(desktopLayout.getId()));

        listAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list position equals the index in shown, because select adds the labels in
                // shown's order.
                noteClickListener.onNoteClick(shown.get(position).info);
            }
        });

        pager.setAdapter(new PageAdapter());
        // Redraws the dots so the current-page marker follows the swipe.
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                showDots();
            }
        });
        // load shows the stored notes at once; request refreshes them later, and its message
        // triggers a second load.
        load();
        request();
    }

    /**
     * Asks the service for the user's notes and keeps them, and only them, where the screens read
     * them (a note changed here since keeps its change), then tells the screens (message 3, arg1 -10).
     */
    private static void request() {
        new BackgroundTask() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // A response without "notes" gives an empty array.
                    JSONArray notes = JsonUtils.getArray(ServiceRequests.call("notes/list", null), "notes", new JSONArray());
                    Object[] ids = new Object[notes.length()];
                    StringBuilder marks = new StringBuilder();
                    for (int i = 0; i < notes.length(); i++) {
                        JSONObject n = notes.getJSONObject(i);
                        // The arguments must follow the placeholders of STORE, which take the id
                        // and modified values a second time at the end.
                        Database.execute(DatabaseSchema.notes.STORE, n.getInt("id"), n.optString("desktop"), n.optString("name"),
                                n.optString("format"), n.optString("subtype"), n.optString("text"), n.optInt("flag"), n.optInt("alarm"),
                                n.optInt("created"), n.optInt("modified"), n.getInt("id"), n.optInt("modified"));
                        // Each id gets one "?" so the delete binds them as parameters: three notes
                        // give "?, ?, ?".
                        ids[i] = n.getInt("id");
                        marks.append(i > 0 ? ", ?" : "?");
                    }
                    // the notes kept here are the user's: those the service doesn't list (another user's) go
                    Database.execute("DELETE FROM notes WHERE id NOT IN (" + marks + ")", ids);
                    // Posted from the background thread; arg1 -10 is the value dispatchMessage
                    // checks for.
                    EventBus.post(3, -10, 0, null);
                } catch (Exception e) {
                    // Some notes may already be stored at this point, but no delete and no reload
                    // message follow.
                    Log.warnException("NOTES", "notes list failed", e);
                }
                return null;
            }
        }.execute();
    }

    /** The id of the note on the given desktop page, -1 when there is none. */
    public int getNoteId(int position) {
        // Positions outside shown give -1, as does any position when no notes are shown.
        return position >= 0 && position < shown.size() ? shown.get(position).info.noteId : -1;
    }

    public void resume() {
        // Rereads the database so that changes made elsewhere show on return.
        load();
    }

    public void onConfigChanged(Configuration newConfig) {
        // The dot size comes from the screen size, so a rotation needs new dots.
        showDots();
    }

    /** Message 3 with arg1 -10 tells that notes changed: reload them. Never consumes it. */
    public boolean dispatchMessage(Message msg) {
        if (msg.what == 3 && msg.arg1 == -10) {
            load();
        }
        return false;
    }

    private void load() {
        // Desktops are collected in order of first appearance; that order is the order of the
        // buttons.
        rows.clear();
        List<String> desktops = new ArrayList<String>();
        Cursor cursor = Database.query(DatabaseSchema.notes.LIST);
        try {
            while (cursor.moveToNext()) {
                Row row = new Row();
                // Column order comes from the LIST query: 0 id, 1 desktop, 2 to 4 into NoteInfo, 5
                // text.
                row.info = new NoteInfo(cursor.getInt(0), cursor.getString(2), cursor.getString(3), cursor.getString(4));
                row.desktop = cursor.getString(1);
                row.text = cursor.getString(5);
                rows.add(row);
                if (!desktops.contains(row.desktop)) {
                    desktops.add(row.desktop);
                }
            }
        } finally {
            cursor.close();
        }
        // The selection survives reloads unless its desktop is gone; then all notes are shown.
        if (desktop != null && !desktops.contains(desktop)) {
            desktop = null;
        }
        // The buttons are rebuilt on every load, with "Все" first and a null tag.
        tabsLayout.removeAllViews();
        addDesktopTab("Все", null);
        for (String name : desktops) {
            addDesktopTab(name, name);
        }
        select(desktop);
    }

    private void addDesktopTab(String label, final String name) {
        TextView tab = new TextView(activity);
        tab.setText(label);
        tab.setPadding(24, 12, 24, 12);
        tab.setBackgroundResource(R.drawable.notes_tab);
        // The tag holds the desktop name; select compares tags to mark the selected button.
        tab.setTag(name);
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(name);
                // Scrolls the row so that the tapped button's left edge lines up with the row's
                // start.
                tabsScrollView.smoothScrollTo(v.getLeft(), 0);
            }
        });
        tabsLayout.addView(tab);
    }

    private void select(String name) {
        desktop = name;
        for (int i = 0; i < tabsLayout.getChildCount(); i++) {
            TextView tab = (TextView) tabsLayout.getChildAt(i);
            // A null name selects only the button whose tag is null, the "Все" one.
            boolean selected = name == null ? tab.getTag() == null : name.equals(tab.getTag());
            tab.setSelected(selected);
            tab.setTextColor(activity.getResources().getColor(selected ? R.color.notes_tab_text_selected : R.color.notes_tab_text));
        }
        shown.clear();
        List<String> labels = new ArrayList<String>();
        for (Row row : rows) {
            if (name == null || name.equals(row.desktop)) {
                shown.add(row);
                labels.add(row.info.name + " (" + NoteInfo.formatName(row.info.format) + ")");
            }
        }
        listAdapter.clear();
        listAdapter.addAll(labels);
        // The pager adapter reads shown directly, so it has to be told after shown changes.
        pager.getAdapter().notifyDataSetChanged();
        showDots();
    }

    private void showDots() {
        dotsLayout.removeAllViews();
        Point size = sizeProvider.getPoint();
        // The side of a dot is a fortieth of the shorter screen side, with at least 4 px: 1080 x
        // 1920 gives 27, 120 x 160 gives 3, raised to 4.
        int dot = Math.max(4, Math.min(size.x, size.y) / 40);
        for (int i = 0; i < shown.size(); i++) {
            ImageView view = new ImageView(activity);
            view.setImageResource(i == pager.getCurrentItem() ? R.drawable.notes_dot_current : R.drawable.notes_dot);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dot, dot);
            // Half a dot on each side leaves one dot of space between neighbours.
            params.setMargins(dot / 2, 0, dot / 2, 0);
            dotsLayout.addView(view, params);
        }
    }

    /** A pager page of text filling the pager; a tap on it tells the listener its position. */
    public static RecyclerView.ViewHolder newTextPage(Context context, final NotePositionListener listener) {
        TextView page = new TextView(context);
        page.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        page.setPadding(32, 32, 32, 32);
        // An empty anonymous subclass, because RecyclerView.ViewHolder is abstract.
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(page) {
        };
        page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, so a recycled page reports its current place;
                // during layout changes it can be -1, which getNoteId maps to -1.
                listener.onPositionClick(holder.getAdapterPosition());
            }
        });
        return holder;
    }

    private class PageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return newTextPage(activity, positionListener);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The page shows the name, a blank line, then the text, with a null text shown as
            // empty.
            Row row = shown.get(position);
            ((TextView) holder.itemView).setText(row.info.name + "\n\n" + (row.text == null ? "" : row.text));
        }

        @Override
        public int getItemCount() {
            // The page count follows shown, so the pager always matches the selected desktop.
            return shown.size();
        }
    }
}
