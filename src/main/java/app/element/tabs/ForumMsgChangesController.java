/*
 * Fetches the edit history of one forum post, identified by its forum, ser and num ids, and shows
 * each returned version as a row with the time and editor, the subject and the text.
 * attachListView adds a status TextView as the list's empty view, builds the adapter over the
 * shared versions list and starts load. The background step fills a private list and the status
 * string, and onPostExecute copies them into versions and refreshes the adapter.
 */
package app.element.tabs;

import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import app.animation.BackgroundTask;
import app.animation.JsonUtils;
import app.animation.ServiceRequests;
import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.R;
import strings.StringUtils;

/**
 * The change history of one forum post: its earlier versions (newest first) as the server keeps
 * them, each with its time, the editor's name, subject and text.
 */
public class ForumMsgChangesController {

    private final BaseActivity activity;
    private final int forumId;
    private final int msgSerId;
    private final int msgNumId;
    private final ArrayList<JSONObject> versions = new ArrayList<JSONObject>();
    private ArrayAdapter<JSONObject> adapter;
    private String status = "";

    public ForumMsgChangesController(BaseActivity activity, int elementSubId, int forumId, int msgSerId, int msgNumId, int spareId) {
        this.activity = activity;
        this.forumId = forumId;
        this.msgSerId = msgSerId;
        this.msgNumId = msgNumId;
    }

    public String getTitle() {
        return "История изменений";
    }

    public void attachListView(ListView listView) {
        final TextView emptyView = new TextView(activity);
        emptyView.setPadding(24, 24, 24, 24);
        ((ViewGroup) listView.getParent()).addView(emptyView);
        listView.setEmptyView(emptyView);
        adapter = new ArrayAdapter<JSONObject>(activity, R.layout.forum_msg_change_item_layout, versions) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when the list offers one; otherwise it inflates a new row
                // without attaching it, because ListView attaches rows itself.
                View row = convertView != null ? convertView
                        : BaseActivity.getInflater(activity).inflate(R.layout.forum_msg_change_item_layout, parent, false);
                JSONObject v = getItem(position);
                ((TextView) row.findViewById(R.id.forumMsgChangeItemInfo)).setText(
                        StringUtils.formatDate(v.optLong("time"), false, true) + " · " + JsonUtils.getString(v, "editor_name", ""));
                ((TextView) row.findViewById(R.id.forumMsgChangeItemSubject)).setText(JsonUtils.getString(v, "subject", ""));
                ((TextView) row.findViewById(R.id.forumMsgChangeItemText)).setText(JsonUtils.getString(v, "text", ""));
                return row;
            }
        };
        listView.setAdapter(adapter);
        load(emptyView);
    }

    private void load(final TextView emptyView) {
        emptyView.setText("Загрузка...");
        new BackgroundTask() {
            private final ArrayList<JSONObject> loaded = new ArrayList<JSONObject>();

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // A reply without a history key yields an empty array, which ends in the
                    // no-changes text rather than an error.
                    JSONArray list = JsonUtils.getArray(ServiceRequests.call(String.format("forum/post/history?forum=%d&ser=%d&num=%d",
                            forumId, msgSerId, msgNumId), null), "history", new JSONArray());
                    for (int i = 0; i < list.length(); i++) loaded.add(list.getJSONObject(i));
                    // This text is only visible while the list has no rows, so it appears only
                    // when the history is empty.
                    status = "Сообщение не изменялось";
                } catch (Exception e) {
                    // Any failure, including a malformed entry, puts the exception's message into
                    // status; entries read before the failure are still shown.
                    status = e.getMessage();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // versions backs the adapter, so it is replaced only here, and
                // notifyDataSetChanged follows.
                versions.clear();
                versions.addAll(loaded);
                emptyView.setText(status);
                adapter.notifyDataSetChanged();
            }
        }.execute();
    }

    /**
     * Returns false, so no message is consumed here.
     */
    public boolean handleMessage(Message msg) {
        return false;
    }
}
