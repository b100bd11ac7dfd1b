package fragments;

import android.os.Bundle;
import android.widget.BaseAdapter;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.adapters.MessageItem;
import app.adapters.MessageListAdapter;
import app.animation.BundleUtils;
import app.core.Session;
import contacts.ContactItem;
import logging.Logger;
import ru.talvovan.app_288000005793.BaseActivity;

/**
 * The messages page of a user: the messages between the signed-in user and this one, opened on
 * the message of "msg_to_scroll_to_on_start" ("<ser>:<num>") and filtered by
 * "messages_start_search_string".
 */
public class MessagesFragment extends ElementListFragment {

    @Override
    protected String path() {
        return "element/messages";
    }

    @Override
    protected String listName() {
        return "messages";
    }

    @Override
    protected String searchKey() {
        return "messages_start_search_string";
    }

    @Override
    protected String describeEntry(JSONObject message) {
        return message.optString("author_name") + ": " + message.optString("text");
    }

    private final ArrayList<MessageItem> items = new ArrayList<>();

    /** The messages as bubbles: the signed-in user's on the right. */
    @Override
    protected BaseAdapter createRows() {
        MessageListAdapter rows = new MessageListAdapter((BaseActivity) getActivity(), listView, items,
                new Logger.ElementPosition.HighlightSet(), null, null, null, Session.getMyUserType(), null, null, null, null);
        rows.viewportWidth = getResources().getDisplayMetrics().widthPixels;
        return rows;
    }

    @Override
    protected void showRows(List<JSONObject> shown) {
        items.clear();
        for (JSONObject m : shown) {
            items.add(new MessageItem(m.optInt("ser"), m.optInt("num"), m.optInt("author"), m.optLong("time"), m.optString("text"),
                    m.optInt("author") == Session.getMyUserType()));
        }
    }

    @Override
    protected void readArgs(Bundle args) {
        ContactItem.MessageIds start = ContactItem.parseCountPair(BundleUtils.getString(args, "msg_to_scroll_to_on_start", ""));
        openSerId = start.serId;
        openNumId = start.numId;
    }

    /** The last ones of the messages are not read yet. */
    private int unread;

    @Override
    protected void onEntries(JSONObject reply) {
        unread = reply.optInt("unread");
    }

    /** Shows the first message not read yet. */
    public void scrollToFirstUnread() {
        if (listView != null && unread > 0) {
            listView.setSelection(Math.max(0, countShown() - unread));
        }
    }
}
