package app.element.tabs;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.animation.BackgroundTask;
import app.animation.EventBus;
import app.animation.JsonUtils;
import app.animation.Log;
import app.animation.ServiceRequests;
import app.db.Database;
import contacts.ContactItem;
import listeners.ElementClickListener;
import tabs.NotesRepresentationController;

import ru.talvovan.app_288000005793.BaseActivity;

/**
 * Notifications by type: the tabs are the types ("Важные": the active ones, "Все": every one),
 * the vertical pager shows one notification per page. The pages visited are kept as a history
 * that Back walks through and that is saved with the screen's state.
 */
public class TalvovanNotificationsRepresentationController {

    public interface FragmentManagerProvider {
        FragmentManager getFragmentManager();
    }

    public interface ContainerIdProvider {
        int getContainerId();
    }

    private static final String[] TYPES = {"Важные", "Все"};
    private static final String[] QUERIES = {
        "SELECT NTF_ID, NTF_TITLE, NTF_TEXT, NTF_ELEMENT FROM notifications WHERE NTF_STATUS > 0 ORDER BY NTF_ID DESC",
        "SELECT NTF_ID, NTF_TITLE, NTF_TEXT, NTF_ELEMENT FROM notifications ORDER BY NTF_ID DESC"
    };

    private static class Page {
        String title;
        String text;
        String element;
    }

    private final BaseActivity activity;
    private final ElementClickListener elementClickListener;
    private String type;
    private final List<Integer> history = new ArrayList<Integer>();
    private final List<Page> pages = new ArrayList<Page>();
    private boolean goingBack;

    private ViewPager2 viewPager;
    private TabLayout tabLayout;
    private final PageAdapter adapter = new PageAdapter();

    public TalvovanNotificationsRepresentationController(BaseActivity activity, String type, String history, int contentId,
                                                         ElementClickListener elementClickListener,
                                                         FragmentManagerProvider fragmentManagerProvider,
                                                         ContainerIdProvider containerIdProvider) {
        this.activity = activity;
        this.type = typeIndex(type) >= 0 ? type : TYPES[0];
        this.elementClickListener = elementClickListener;
        for (String page : TextUtils.split(history, ",")) {
            this.history.add(Integer.parseInt(page));
        }
    }

    public void bindViews(View unused1, View unused2, View unused3, View unused4, View unused5, ViewPager2 viewPager, TabLayout tabLayout) {
        this.viewPager = viewPager;
        this.tabLayout = tabLayout;
    }

    public void initialize() {
        viewPager.setAdapter(adapter);
        for (String name : TYPES) {
            tabLayout.addTab(tabLayout.newTab().setText(name), name.equals(type));
        }
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                type = TYPES[tab.getPosition()];
                history.clear();
                load();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                if (!goingBack && (history.isEmpty() || history.get(history.size() - 1) != position)) {
                    history.add(position);
                }
            }
        });
        load();
    }

    public void onNewIntent(Intent intent) {
        String newType = intent.getStringExtra("talvovan_notification_type");
        if (typeIndex(newType) >= 0 && !newType.equals(type)) {
            tabLayout.getTabAt(typeIndex(newType)).select();
        }
    }

    public void saveState(Bundle state) {
        state.putString("talvovan_notification_type", type);
        state.putString("TALVOVAN_NOTIFICATION_PAGER_HISTORY", TextUtils.join(",", history));
    }

    /**
     * Asks the service for the user's important notifications and keeps them in place of those
     * kept before (type "Важные", status 1 while unread), then announces them (message 78).
     */
    public static void request() {
        new BackgroundTask() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    JSONArray list = JsonUtils.getArray(ServiceRequests.call("notifications/list", null), "notifications", new JSONArray());
                    Database.execute("DELETE FROM notifications WHERE NTF_TYPE = ?", TYPES[0]);
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject n = list.getJSONObject(i);
                        Database.execute("INSERT INTO notifications (NTF_KEY, NTF_TYPE, NTF_ELEMENT, NTF_STATUS, NTF_TITLE, NTF_TEXT) "
                                + "VALUES (?, ?, ?, ?, ?, ?)", n.optString("id"), TYPES[0], n.optString("element"),
                                n.optBoolean("read") ? 0 : 1, n.optString("title"), n.optString("text"));
                    }
                    EventBus.post(78, 0, 0, null);
                } catch (Exception e) {
                    Log.warnException("NOTIFICATIONS", "notifications list failed", e);
                }
                return null;
            }
        }.execute();
    }

    /** Message 78 tells that notifications changed: reload them. Never consumes it. */
    public boolean handleMessage(Message msg) {
        if (msg.what == 78) {
            load();
        }
        return false;
    }

    public void onPageRefresh() {
        adapter.notifyItemChanged(viewPager.getCurrentItem());
    }

    /** Goes back to the page seen before; false when there is none. */
    public boolean onBackPressed() {
        if (history.size() < 2) {
            return false;
        }
        history.remove(history.size() - 1);
        goingBack = true;
        viewPager.setCurrentItem(history.get(history.size() - 1), false);
        goingBack = false;
        return true;
    }

    public String getDescription() {
        return String.format("type=%s;page=%d", type, viewPager == null ? -1 : viewPager.getCurrentItem());
    }

    public void onConfigurationChanged() {
        adapter.notifyDataSetChanged();
    }

    private void load() {
        pages.clear();
        Cursor cursor = Database.query(QUERIES[typeIndex(type)]);
        try {
            while (cursor.moveToNext()) {
                Page page = new Page();
                page.title = cursor.getString(1);
                page.text = cursor.getString(2);
                page.element = cursor.getString(3);
                pages.add(page);
            }
        } finally {
            cursor.close();
        }
        adapter.notifyDataSetChanged();
        while (!history.isEmpty() && history.get(history.size() - 1) >= pages.size()) {
            history.remove(history.size() - 1);
        }
        goingBack = true;
        viewPager.setCurrentItem(history.isEmpty() ? 0 : history.get(history.size() - 1), false);
        goingBack = false;
        if (history.isEmpty() && !pages.isEmpty()) {
            history.add(0);
        }
    }

    private static int typeIndex(String name) {
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private class PageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return NotesRepresentationController.newTextPage(activity, new NotesRepresentationController.NotePositionListener() {
                @Override
                public void onPositionClick(int position) {
                    openElement(pages.get(position));
                }
            });
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Page page = pages.get(position);
            ((TextView) holder.itemView).setText(page.title + "\n\n" + page.text);
        }

        @Override
        public int getItemCount() {
            return pages.size();
        }
    }

    /** A page about an element ("category:id") opens that element. */
    private void openElement(Page page) {
        if (page.element == null || page.element.indexOf(':') < 0) {
            return;
        }
        int separator = page.element.indexOf(':');
        int kind = Integer.parseInt(page.element.substring(0, separator));
        int id = Integer.parseInt(page.element.substring(separator + 1));
        elementClickListener.onElementClick(new ContactItem(id, kind, page.title), kind);
    }
}
