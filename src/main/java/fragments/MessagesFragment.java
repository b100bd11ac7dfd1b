package fragments;

import android.os.Bundle;

import org.json.JSONObject;

import app.animation.BundleUtils;
import contacts.ContactItem;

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
