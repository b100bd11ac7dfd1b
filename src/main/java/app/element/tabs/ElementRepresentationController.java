/*
 * Lists the files in WebDavController's downloads directory as name-and-size rows and offers a row
 * that deletes every listed file. bindViews keeps the views, attaches the adapter and the delete
 * handler, then calls refresh, which rebuilds the rows and switches between the list and the
 * empty-state layout. onStart and onResume call refresh again so the rows follow the directory's
 * current contents.
 */
package app.element.tabs;

import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import controllers.WebDavController;
import ru.talvovan.app_288000005793.BaseActivity;

/**
 * The list of the files saved on the device from the WebDAV store (WebDavController's downloads
 * folder), with a row that deletes them all.
 */
public class ElementRepresentationController {

    private final BaseActivity activity;
    private ArrayAdapter<String> adapter;
    private LinearLayout listLayout;
    private LinearLayout deleteAllLayout;
    private LinearLayout noItemsLayout;
    private TextView noItemsText;

    public ElementRepresentationController(BaseActivity activity) {
        this.activity = activity;
    }

    public void bindViews(LinearLayout totalLayout, LinearLayout listLayout, LinearLayout deleteAllLayout, TextView deleteAllText,
                          ListView listView, LinearLayout noItemsLayout, LinearLayout noItemsCaptionLayout, TextView noItemsText) {
        this.listLayout = listLayout;
        this.deleteAllLayout = deleteAllLayout;
        this.noItemsLayout = noItemsLayout;
        this.noItemsText = noItemsText;
        adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        deleteAllLayout.setOnClickListener(v -> {
            // Deletes the same sorted snapshot that files() returns, then refresh re-reads the
            // directory so the rows show what remains.
            for (File f : files()) {
                f.delete();
            }
            refresh();
        });
        refresh();
    }

    private File[] files() {
        File[] files = WebDavController.getDownloadsDir(activity).listFiles();
        // listFiles returns null when the directory is missing or cannot be read; the empty array
        // turns that into the empty state.
        if (files == null) {
            return new File[0];
        }
        // File compares by pathname, so the rows come out in name order within this one directory.
        Arrays.sort(files);
        return files;
    }

    private void refresh() {
        // onStart or onResume can arrive before bindViews, when no views are stored yet.
        if (adapter == null) {
            return;
        }
        adapter.clear();
        for (File f : files()) {
            // Length is in bytes, e.g. a 2048-byte report.pdf shows as "report.pdf (2048 Б)".
            adapter.add(f.getName() + " (" + f.length() + " Б)");
        }
        adapter.notifyDataSetChanged();
        // With zero rows, the list and the delete row are hidden and the empty layout is shown;
        // otherwise the reverse.
        boolean empty = adapter.getCount() == 0;
        listLayout.setVisibility(empty ? View.GONE : View.VISIBLE);
        deleteAllLayout.setVisibility(empty ? View.GONE : View.VISIBLE);
        noItemsLayout.setVisibility(empty ? View.VISIBLE : View.GONE);
        noItemsText.setText("Загруженных файлов нет");
    }

    public void onResume() {
        refresh();
    }

    public void onStart() {
        refresh();
    }

    public boolean handleMessage(Message message) {
        return false;
    }
}
