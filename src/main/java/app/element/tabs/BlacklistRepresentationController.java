/*
 * Keeps one list of blocked users that both its adapter and the server replies use. onStart sets
 * the started flag and asks for the whole list, and every reply refills that list and resets the
 * captions. The remove action in the menu goes through the same send path, and its reply both
 * redraws the list and reloads the contacts cache. onStop clears the flag, so later replies and
 * contact-list messages are ignored until the next onStart.
 */
package app.element.tabs;

import android.graphics.Point;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import app.adapters.BlacklistUserAdapter;
import app.animation.ContextMenus;
import app.animation.ContextMenus.ContextMenuItem;
import contacts.ContactItem;
import contacts.ContactOperations;
import contacts.ContactsCache;
import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.BlacklistActivity;

/**
 * The black list screen: the users the signed-in user blocked, from the server. A tap on a user
 * opens it; its menu takes it off the list (the contact list is then loaded again, since the user
 * shows there as blocked no more).
 */
public class BlacklistRepresentationController {

    private final BlacklistActivity activity;
    /**
     * The adapter is built once over this list, so show must clear and refill this same object
     * rather than replace it, or the adapter would keep drawing stale rows.
     */
    private final ArrayList<ContactItem> users = new ArrayList<>();
    private BlacklistUserAdapter adapter;
    private TextView captionText;
    private ListView listView;
    private LinearLayout noUsersTotalLayout;
    private TextView noUsersCaptionText;
    /**
     * Cleared in onStop so a reply that lands after the screen stopped leaves the views alone.
     */
    private boolean started = false;

    public BlacklistRepresentationController(BlacklistActivity activity) {
        this.activity = activity;
    }

    public void bindViews(LinearLayout mainLayout, LinearLayout clearListLayout, TextView captionText, ListView listView,
                          LinearLayout noUsersTotalLayout, LinearLayout noUsersLayout, TextView noUsersCaptionText) {
        this.captionText = captionText;
        this.listView = listView;
        this.noUsersTotalLayout = noUsersTotalLayout;
        this.noUsersCaptionText = noUsersCaptionText;
        View.OnClickListener open = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row views must carry their ContactItem as the tag, because both listeners
                // cast getTag to it.
                BaseActivity.openInfo(activity, (ContactItem) v.getTag());
            }
        };
        View.OnClickListener menu = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu((ContactItem) v.getTag(), v);
            }
        };
        // The same open listener is handed over twice, so both of those slots open the user's
        // info.
        adapter = new BlacklistUserAdapter(activity, users, open, open, menu);
        listView.setAdapter(adapter);
        // Kept hidden until the first reply decides whether the list is empty or unavailable.
        noUsersTotalLayout.setVisibility(View.GONE);
    }

    public void onStart() {
        started = true;
        // An empty path asks for the plain list, and the null params keep the reply from reloading
        // the contacts cache.
        send("", null);
    }

    public void onResume() {
        // Only redraws the rows; no new request is sent on resume.
        adapter.notifyDataSetChanged();
    }

    public void onPause() {
    }

    public void onStop() {
        started = false;
    }

    /** A change of the contact list (message 63) may have blocked or unblocked someone. */
    public boolean handleMessage(Message msg) {
        if (msg.what == 63 && started) send("", null);
        // Returns false so the message stays unconsumed for other handlers.
        return false;
    }

    private void showMenu(final ContactItem user, View anchor) {
        ArrayList<ContextMenuItem> items = new ArrayList<>();
        items.add(new ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_delete", "Убрать из черного списка", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reply to the removal is shown as the new list, so the removed user
                // disappears without a second request.
                send("/remove", "user=" + user.getId());
            }
        }));
        Point size = activity.getScreenSize();
        ContextMenus.show(items, activity, anchor, size.x, size.y, activity.getMenuWidth(), activity.getMenuHeight(), false);
    }

    private void send(final String path, final String params) {
        ContactOperations.requestBlacklist(path, params, new ContactOperations.ReplyListener() {
            @Override
            public void onReply(String reply) {
                if (!started) return;
                show(reply);
                // The cache is reloaded only after a change request (non-null params) that got a
                // reply; plain list fetches never reload it.
                if (params != null && reply != null) ContactsCache.load();
            }
        });
    }

    private void show(String reply) {
        JSONObject obj = ContactOperations.parse(reply);
        JSONArray list = obj == null ? null : obj.optJSONArray("users");
        // When the reply can't be parsed or has no users array, the unavailable caption is shown
        // and the old rows are kept.
        if (list == null) {
            noUsersCaptionText.setText("Черный список недоступен");
            noUsersTotalLayout.setVisibility(View.VISIBLE);
            return;
        }
        users.clear();
        for (int i = 0; i < list.length(); i++) users.add(ContactOperations.toUser(list.optJSONObject(i), null));
        adapter.notifyDataSetChanged();
        captionText.setText("Пользователей в черном списке: " + users.size());
        noUsersCaptionText.setText("Черный список пуст");
        // An empty array swaps the list for the empty caption; the count caption then reads zero.
        noUsersTotalLayout.setVisibility(users.isEmpty() ? View.VISIBLE : View.GONE);
        listView.setVisibility(users.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
