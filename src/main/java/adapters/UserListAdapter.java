/*
 * Shows a list of users, one row per user, each row a horizontal LinearLayout of three text views:
 * the user, the mark for the send result, and the delete control. The adapter reads the caller's
 * users list and results map directly rather than copying them, so a change to either is shown
 * only once the owner asks the list to redraw. Rows are reused, and getView sets every per-user
 * value again on each bind.
 */
package adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import app.animation.ViewUtils;

/**
 * The users to invite (e-mails or ids), one row each: the user, the invitation's mark once it was
 * sent ("true" sent, anything else failed; none before) and a delete control, which carries the
 * user as its tag and calls the delete listener.
 */
public class UserListAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<String> users;
    private final HashMap<String, String> results;
    private final View.OnClickListener deleteListener;

    public UserListAdapter(Context context, ArrayList<String> users, HashMap<String, String> results, View.OnClickListener deleteListener) {
        this.context = context;
        this.users = users;
        this.results = results;
        this.deleteListener = deleteListener;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Any recycled row was built here, so the cast holds; its children are later found by
        // index (0 name, 1 mark, 2 delete), so the addView order below must stay as it is.
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            int pad = ViewUtils.dpToPx(5.0f, context);
            row.setPadding(pad, pad, pad, pad);
            TextView name = new TextView(context);
            name.setTextColor(Color.BLACK);
            row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView mark = new TextView(context);
            mark.setPadding(pad, 0, pad, 0);
            row.addView(mark);
            TextView delete = new TextView(context);
            delete.setText("Удалить");
            delete.setTextColor(Color.parseColor("#933E00"));
            // The listener is set only when a row is made; which user it acts on comes from the
            // tag set on each bind.
            delete.setOnClickListener(deleteListener);
            row.addView(delete);
        }
        String user = users.get(position);
        ((TextView) row.getChildAt(0)).setText(user);
        TextView mark = (TextView) row.getChildAt(1);
        // Results are keyed by the user string itself; a null lookup means nothing was sent yet,
        // and the mark is emptied so a reused row doesn't show the previous user's mark.
        String result = results.get(user);
        if (result == null) {
            mark.setText("");
        } else if (result.equals("true")) {
            mark.setText("отправлено");
            mark.setTextColor(Color.parseColor("#00B300"));
        } else {
            mark.setText("не отправлено");
            mark.setTextColor(Color.parseColor("#D32F2F"));
        }
        // Set on every bind, so the delete listener of a reused row gets the user now shown, not
        // the one the row was made for.
        row.getChildAt(2).setTag(user);
        return row;
    }
}
