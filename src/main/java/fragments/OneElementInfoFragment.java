/*
 * Builds the info page of one element in code, a name line over a details block, and fills it from
 * "element/info", fetched in the background through ElementPageLoader. The reply sets the
 * element's name and "group_in_org_type", updates the blocked mark for kind 2, and rewrites both
 * texts, then posts event 86 with the element. The element is read from the "bundle_param_element"
 * key, which onSaveInstanceState writes back so that a recreated page loads the same element. A
 * refresh request repeats the load.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

import app.animation.BundleUtils;
import app.animation.EventBus;
import app.animation.ViewUtils;
import app.marks.BaseMarksFragment;
import contacts.ContactItem;
import elements.ElementFactory;
import logging.Logger;
import ru.talvovan.app_288000005793.utils.BlacklistHelper;

/**
 * The info page of an element or a user: its name, kind, status and description as the server
 * gives them. The info is kept on the element (name, feed, "group_in_org_type") and the change is
 * announced (message 86 with the element), so the page's tabs follow it.
 */
public class OneElementInfoFragment extends BaseMarksFragment {

    private ContactItem element;
    private TextView nameText;
    private TextView detailsText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArgsOrDefault(savedInstanceState);
        Logger.ElementPosition position = ContactItem.parsePosition(BundleUtils.getString(args, "bundle_param_element", ""));
        // The key is "<first>:<second>"; the factory takes the second part before the first.
        element = ElementFactory.create(position.second, position.first);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = ViewUtils.dpToPx(12, getActivity());
        layout.setPadding(pad, pad, pad, pad);
        nameText = new TextView(getActivity());
        nameText.setTextSize(20);
        // Shows the name already held so the page is not empty while loading; the reply replaces
        // it.
        nameText.setText(element.getDisplayName());
        detailsText = new TextView(getActivity());
        layout.addView(nameText);
        layout.addView(detailsText);
        load();
        return layout;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Before onCreateView has run there is no element, and nothing is saved.
        if (element != null) {
            BundleUtils.putString(outState, "bundle_param_element", ContactItem.toKey(element));
        }
    }

    @Override
    public void onRefreshRequested(boolean thenSave) {
        load();
    }

    private void load() {
        new ElementPageLoader("element/info", element) {
            @Override
            void onLoaded(JSONObject reply, String error) {
                // On failure only the details show the error; the name, the element and the event
                // stay untouched.
                if (reply == null) {
                    detailsText.setText("Не удалось загрузить: " + error);
                    return;
                }
                element.setName(reply.optString("name"));
                element.putString("group_in_org_type", reply.optString("group_in_org_type"));
                // Only kind 2 elements update the blocked mark; a reply without "blocked" gives
                // false.
                if (element.getKind() == 2) {
                    BlacklistHelper.markBlocked(element.getId(), reply.optBoolean("blocked"));
                }
                nameText.setText(element.getDisplayName());
                // Kind name first, status after one line break, description after a blank line,
                // empty parts skipped: kind "Group", no status, description "Hi" gives
                // "Group\n\nHi".
                StringBuilder details = new StringBuilder(reply.optString("kind_name"));
                if (reply.optString("status").length() > 0) details.append("\n").append(reply.optString("status"));
                if (reply.optString("description").length() > 0) details.append("\n\n").append(reply.optString("description"));
                detailsText.setText(details.toString());
                // Posted last, so listeners see the element with the reply's values already set.
                EventBus.post(86, 0, 0, element);
            }
        }.execute();
    }
}
