package marks;

import android.os.Bundle;
import android.widget.BaseAdapter;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.adapters.ForumMessage;
import app.adapters.ForumMessageAdapter;
import app.animation.BundleUtils;
import elements.ElementFactory;
import fragments.ElementListFragment;
import logging.Logger;
import ru.talvovan.app_288000005793.BaseActivity;

/**
 * The feed page of an element or a user: the posts of its channel, opened on the post given by
 * "forum_msg_ser_id" / "forum_msg_num_id" and filtered by "forums_start_search_string".
 */
public class MarksPage extends ElementListFragment {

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

    @Override
    protected String describeEntry(JSONObject post) {
        return post.optString("subject") + " — " + post.optString("text") + " (" + post.optString("author_name") + ")";
    }

    private final ArrayList<ForumMessage> posts = new ArrayList<>();

    /** The posts as forum rows with their senders. */
    @Override
    protected BaseAdapter createRows() {
        ForumMessageAdapter rows = new ForumMessageAdapter((BaseActivity) getActivity(), posts, null, null, null, null, null, null, null, null,
                new Logger.ElementPosition.HighlightSet(), new HashMap<Logger.ElementPosition, Logger.ElementPosition.HighlightSet>(),
                null, null, null, null, this);
        rows.viewWidth = getResources().getDisplayMetrics().widthPixels;
        return rows;
    }

    @Override
    protected void showRows(List<JSONObject> shown) {
        posts.clear();
        for (JSONObject p : shown) {
            ForumMessage post = new ForumMessage(p.optInt("ser"), p.optInt("num"), ElementFactory.create(p.optInt("author"), 2, p.optString("author_name")),
                    p.optLong("time"), p.optString("subject"), p.optString("text"));
            post.important = p.optBoolean("important");
            posts.add(post);
        }
    }

    @Override
    protected void readArgs(Bundle args) {
        openSerId = BundleUtils.getInt(args, "forum_msg_ser_id", -1);
        openNumId = BundleUtils.getInt(args, "forum_msg_num_id", -1);
        rootSerId = BundleUtils.getInt(args, "forum_msg_root_ser_id", -1);
        rootNumId = BundleUtils.getInt(args, "forum_msg_root_num_id", -1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        BundleUtils.putInt(outState, "forum_msg_ser_id", openSerId);
        BundleUtils.putInt(outState, "forum_msg_num_id", openNumId);
        BundleUtils.putInt(outState, "forum_msg_root_ser_id", rootSerId);
        BundleUtils.putInt(outState, "forum_msg_root_num_id", rootNumId);
    }

    /** The element's category and id. */
    public int getElementSerId() {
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
        dismiss();
    }

    public void handleNavigation() {
        dismiss();
    }
}
