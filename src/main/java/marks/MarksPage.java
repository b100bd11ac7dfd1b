/*
 * Shows an element's feed of posts as forum rows, and opens the post editor or a post's change
 * history from them. The list fragment's overrides give the request path, the JSON list key and
 * the search key. showRows rebuilds two parallel lists from the entries it is given: ForumMessage
 * rows for the adapter built in createRows, and the raw JSON that the per-post menu reads back by
 * the same index. openPost starts both screens with an element key and post ids, and a matching
 * message in handleMessage reloads the list. The opened and root post ids come in through readArgs
 * and are written back in onSaveInstanceState.
 */
package marks;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.adapters.ForumMessage;
import app.adapters.ForumMessageAdapter;
import app.animation.BundleUtils;
import app.animation.ViewUtils;
import contacts.ContactItem;
import core.MessageCodes;
import elements.ElementFactory;
import fragments.ElementListFragment;
import logging.Logger;
import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.ForumOneMsgChangesActivity;
import ru.talvovan.app_288000005793.OneForumMessageActivity;

/**
 * The feed page of an element or a user: the posts of its channel, opened on the post given by
 * "forum_msg_ser_id" / "forum_msg_num_id" and filtered by "forums_start_search_string".
 * A channel's page writes a new post; a post's menu edits it or shows its change history.
 */
public class MarksPage extends ElementListFragment {

    /**
     * Both default to -1 when the arguments lack them; readArgs sets them, onSaveInstanceState
     * saves them, and otherwise only the getters read them.
     */
    private int rootSerId = -1;
    private int rootNumId = -1;

    @Override
    protected String path() {
        return "element/feed";
    }

    @Override
    protected String listName() {
        return "posts";
    }

    @Override
    protected String searchKey() {
        return "forums_start_search_string";
    }

    /**
     * optString gives an empty string for a missing key, so a post with subject "A", text "B" and
     * no author reads "A — B ()".
     */
    @Override
    protected String describeEntry(JSONObject post) {
        return post.optString("subject") + " — " + post.optString("text") + " (" + post.optString("author_name") + ")";
    }

    /**
     * Index i of posts and index i of postEntries describe the same post, because showRows fills
     * both from one list in one order; postMenu depends on that match.
     */
    private final ArrayList<ForumMessage> posts = new ArrayList<>();
    /** The server's entries of the posts, in the same order. */
    private final ArrayList<JSONObject> postEntries = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the parent's view to be a ViewGroup, since the write row is added into
        // it below.
        ViewGroup page = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        // The write row is added only when an element is set and its kind is 9. It goes in at
        // index 0, above the list, and opens the editor with ser and num 0, which openPost turns
        // into action type 0.
        if (element != null && element.getKind() == 9) {
            TextView write = new TextView(getActivity());
            // 8 is in dp; dpToPx converts it for the current screen so the padding looks the same
            // on any density.
            int pad = ViewUtils.dpToPx(8, getActivity());
            write.setPadding(pad, pad, pad, pad);
            write.setText("Написать сообщение");
            write.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPost(OneForumMessageActivity.class, element.getId(), 0, 0);
                }
            });
            page.addView(write, 0);
        }
        return page;
    }

    /** A post's menu (its tag is the post): edit it, or see its earlier versions. */
    private final View.OnClickListener postMenu = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The clicked view's tag is looked up in posts, and the same position in postEntries
            // gives that post's JSON.
            final JSONObject p = postEntries.get(posts.indexOf(v.getTag()));
            PopupMenu menu = new PopupMenu(getActivity(), v);
            // Item id 1 is edit and id 2 is history; the click handler below tests only for 1, so
            // any other id opens the history screen.
            menu.getMenu().add(0, 1, 0, "Изменить");
            menu.getMenu().add(0, 2, 1, "История изменений");
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The forum, ser and num come from the post's JSON; optInt gives 0 for a
                    // missing key, and a num of 0 makes openPost send action type 0.
                    openPost(item.getItemId() == 1 ? OneForumMessageActivity.class : ForumOneMsgChangesActivity.class,
                            p.optInt("forum"), p.optInt("ser"), p.optInt("num"));
                    return true;
                }
            });
            menu.show();
        }
    };

    /** Opens the post editor or history; ser/num 0 writes a new post (action type 2 edits). */
    private void openPost(Class<?> screen, int forum, int ser, int num) {
        Intent intent = new Intent(getActivity(), screen);
        // A post number above 0 gives action type 2, anything else gives 0: the write row's (0, 0)
        // sends 0, while num 5 sends 2 to the editor and to the history screen alike.
        BundleUtils.putIntExtra(intent, "forum_action_type", num > 0 ? 2 : 0);
        // The key is always built with category 9 and the forum id, whatever kind this page's own
        // element has.
        BundleUtils.putString(intent, "bundle_param_element", ContactItem.makeKey(9, forum));
        BundleUtils.putIntExtra(intent, "forum_msg_ser_id", ser);
        BundleUtils.putIntExtra(intent, "forum_msg_num_id", num);
        // The log tag carries all three ids, e.g. "feed:post 12:3:5"; a missing target screen is
        // logged by startTrackedActivity rather than thrown.
        BaseActivity.startTrackedActivity(this, intent, "feed:post " + forum + ":" + ser + ":" + num);
    }

    /** A written or edited post (66, FORUMS) reloads the page. */
    @Override
    public boolean handleMessage(Message msg) {
        // The reload runs only while the fragment has a view. The parent's handleMessage still
        // runs afterwards and its result is returned, so this branch never reports the message as
        // handled.
        if (msg.what == 66 && msg.arg1 == MessageCodes.FORUMS && getView() != null) {
            onRefreshRequested(false);
        }
        return super.handleMessage(msg);
    }

    /** The posts as forum rows with their senders. */
    @Override
    protected BaseAdapter createRows() {
        // Only posts and postMenu are handed to the adapter here; the remaining arguments are
        // nulls, an empty highlight set and an empty map.
        ForumMessageAdapter rows = new ForumMessageAdapter((BaseActivity) getActivity(), posts, null, null, postMenu, null, null, null, null, null,
                new Logger.ElementPosition.HighlightSet(), new HashMap<Logger.ElementPosition, Logger.ElementPosition.HighlightSet>(),
                null, null, null, null, this);
        // The rows are laid out for the full screen width in pixels.
        rows.viewWidth = getResources().getDisplayMetrics().widthPixels;
        return rows;
    }

    @Override
    protected void showRows(List<JSONObject> shown) {
        // Both lists are cleared before refilling, so they stay the same length and in step.
        posts.clear();
        postEntries.clear();
        postEntries.addAll(shown);
        for (JSONObject p : shown) {
            ForumMessage post = new ForumMessage(p.optInt("ser"), p.optInt("num"), ElementFactory.create(p.optInt("author"), 2, p.optString("author_name")),
                    p.optLong("time"), p.optString("subject"), p.optString("text"));
            post.important = p.optBoolean("important");
            // the first post of each day shows the day's date bar
            post.showDate = posts.isEmpty() || !strings.StringUtils.formatDate(post.date, false, false)
                    .equals(strings.StringUtils.formatDate(posts.get(posts.size() - 1).date, false, false));
            // The date check above compares against the last row added so far, i.e. the post just
            // before this one. Example: two posts whose formatted dates match give showDate true,
            // then false.
            posts.add(post);
        }
    }

    @Override
    protected void readArgs(Bundle args) {
        // A missing key yields -1. openSerId and openNumId are the parent fragment's fields.
        openSerId = BundleUtils.getInt(args, "forum_msg_ser_id", -1);
        openNumId = BundleUtils.getInt(args, "forum_msg_num_id", -1);
        rootSerId = BundleUtils.getInt(args, "forum_msg_root_ser_id", -1);
        rootNumId = BundleUtils.getInt(args, "forum_msg_root_num_id", -1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The ids are saved under the same keys readArgs reads, so a bundle written here reads
        // back the same four ids.
        super.onSaveInstanceState(outState);
        BundleUtils.putInt(outState, "forum_msg_ser_id", openSerId);
        BundleUtils.putInt(outState, "forum_msg_num_id", openNumId);
        BundleUtils.putInt(outState, "forum_msg_root_ser_id", rootSerId);
        BundleUtils.putInt(outState, "forum_msg_root_num_id", rootNumId);
    }

    /** The element's category and id. */
    public int getElementSerId() {
        // This returns the element's kind, not a post id, and -1 when no element is set;
        // getElementNumId does the same with the element's id.
        return element == null ? -1 : element.getKind();
    }

    public int getElementNumId() {
        return element == null ? -1 : element.getId();
    }

    /** The opened post. */
    public int getMsgSerId() {
        return openSerId;
    }

    public int getMsgNumId() {
        return openNumId;
    }

    /** The post the opened one answers. */
    public int getRootMsgSerId() {
        return rootSerId;
    }

    public int getRootMsgNumId() {
        return rootNumId;
    }

    /** Back on the page closes the opened post. */
    public void onBackAction() {
        // Back and handleNavigation both just dismiss the page.
        dismiss();
    }

    public void handleNavigation() {
        dismiss();
    }
}
