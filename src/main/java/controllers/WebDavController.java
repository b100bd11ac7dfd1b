/*
 * Browses a server folder tree over HTTP and keeps the list view in step with it. load fetches the
 * folder at currentUrl as JSON on a background task and fills the list. Tapping a folder pushes
 * currentUrl onto pagesHistory and loads the child, and handleBack pops it again. A tapped file is
 * read whole into memory and written into getDownloadsDir. A file picked through request 118 is
 * sent with PUT to currentUrl plus its name, and the folder is listed again. setViews must run
 * first, because load does nothing while adapter is null.
 */
package controllers;

import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Stack;

import app.animation.BackgroundTask;
import app.animation.ConnectionConfigurer;
import app.animation.Log;
import app.core.Session;
import app.marks.OtherUserPublicFilesFragment;
import contacts.ContactItem;
import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.WebDavDownloadedFilesActivity;
import strings.StringUtils;

/**
 * A folder browser over the server's WebDAV store: lists the folder at currentUrl (the server
 * answers a GET of a folder with {"items":[{"name","folder","size"}]}), opens sub-folders (the
 * folders left are kept in pagesHistory, back goes up again), saves a tapped file on the device
 * (getDownloadsDir, listed by WebDavDownloadedFilesActivity) and uploads a picked file (request
 * 118) into the current folder. Used by the public files page of an element and by
 * WebDavPublicFilesActivity.
 */
public class WebDavController {

    /** The request code of picking a file to upload. */
    public static final int REQUEST_PICK_FILE = 118;

    /**
     * Root of the folder tree: showCaption shows the part of currentUrl below it after the title.
     */
    public String startUrl;
    public String currentUrl;
    public String topParentUrl;
    /**
     * URLs of the folders left by opening sub-folders, the parent of currentUrl on top; when it is
     * empty the up-folder row is hidden and handleBack returns false.
     */
    public Stack<String> pagesHistory;
    public int userFoldersMode;
    public int elementId;
    public int elementType;
    public boolean hasSettingIndex;
    public int settingIndex = -1;

    private final BaseActivity activity;
    private String title;
    /**
     * Holds the JSON entries in the same order as the adapter's strings, so one list position
     * indexes both; load clears and refills them together.
     */
    private final ArrayList<JSONObject> items = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private ListView listView;
    private LinearLayout upFolderLayout;
    private LinearLayout noItemsLayout;
    private TextView noItemsText;
    private TextView captionText;
    private LinearLayout preloaderLayout;
    /**
     * Set once a listing has been started, so onStart and onResume list the folder only the first
     * time.
     */
    private boolean loaded;

    public WebDavController(BaseActivity activity, String title, String startUrl, String currentUrl, Stack<String> history,
                            String topParentUrl, ArrayList<String> breadcrumbs, int elementId, int elementType, int userFoldersMode) {
        this.activity = activity;
        this.title = title;
        this.startUrl = startUrl;
        // A null currentUrl or topParentUrl falls back to startUrl; if startUrl is null too,
        // currentUrl stays null and load and uploads do nothing.
        this.currentUrl = currentUrl == null ? startUrl : currentUrl;
        this.topParentUrl = topParentUrl == null ? startUrl : topParentUrl;
        this.pagesHistory = history == null ? new Stack<String>() : history;
        this.elementId = elementId;
        this.elementType = elementType;
        this.userFoldersMode = userFoldersMode;
    }

    /** The views of activity_webdav_public_files_layout. */
    public void setViews(LinearLayout totalLayout, LinearLayout listViewLayout, LinearLayout upFolderLayout, LinearLayout copyMoveLayout,
                         ListView listView, LinearLayout noItemsLayout, LinearLayout noItemsCaptionLayout, TextView noItemsCaptionText,
                         TextView captionText, ImageView menuBtn, LinearLayout noFilesLayout, LinearLayout noFilesCaptionLayout,
                         TextView noFilesCaptionText, RelativeLayout uploadLayout, ImageView uploadImg,
                         LinearLayout preloaderLayout, ImageView preloaderImg) {
        this.listView = listView;
        this.upFolderLayout = upFolderLayout;
        this.noItemsLayout = noItemsLayout;
        this.noItemsText = noItemsCaptionText;
        this.captionText = captionText;
        this.preloaderLayout = preloaderLayout;
        // currentUrl is null only when no start URL was known, so the page shows the no-files
        // notice instead of a list.
        if (currentUrl == null) {
            noFilesLayout.setVisibility(View.VISIBLE);
            noFilesCaptionText.setText("Файлы недоступны");
        }
        adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                // The index matches items because load fills items and the adapter in the same
                // loop.
                open(items.get(index));
            }
        });
        upFolderLayout.setOnClickListener(v -> handleBack());
        // Asks for any file that can be opened as a stream; the pick comes back through the
        // activity to onActivityResult with code 118.
        uploadLayout.setOnClickListener(v -> BaseActivity.startActivityForResultSafe(activity,
                new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), REQUEST_PICK_FILE, "webdav:upload"));
        menuBtn.setOnClickListener(v -> BaseActivity.startTrackedActivity(activity,
                new Intent(activity, WebDavDownloadedFilesActivity.class), "webdav:downloads"));
        showCaption();
    }

    private void showCaption() {
        if (captionText != null) {
            // Example: startUrl ".../files" and currentUrl ".../files/a%20b" give the path "/a b";
            // a URL outside startUrl shows the title alone.
            String path = currentUrl == null || startUrl == null || !currentUrl.startsWith(startUrl) ? "" : Uri.decode(currentUrl.substring(startUrl.length()));
            captionText.setText(StringUtils.orDefault(title, "") + path);
        }
    }

    /** The folder where files opened here are saved. */
    public static File getDownloadsDir(android.content.Context context) {
        File dir = new File(context.getFilesDir(), "webdav_downloads");
        dir.mkdirs();
        return dir;
    }

    private static String withToken(String url) throws Exception {
        // Example: ".../dir" becomes ".../dir?auth_token=..." while ".../dir?x=1" gets
        // "&auth_token=..." appended.
        return url + (url.indexOf('?') < 0 ? "?" : "&") + "auth_token=" + StringUtils.encode(Session.getToken());
    }

    private static byte[] request(String method, String url, InputStream body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(withToken(url)).openConnection();
        try {
            ConnectionConfigurer.configure(conn);
            conn.setRequestMethod(method);
            // The body is written before the response code is read, because reading the code sends
            // the request.
            if (body != null) {
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                copy(body, out);
                out.close();
            }
            // Integer division accepts 200 to 299 only; a 404 gives 4 and throws, and the message
            // becomes the error text shown to the user.
            if (conn.getResponseCode() / 100 != 2) {
                throw new Exception("Неправильный код ответа = " + conn.getResponseCode());
            }
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            // The whole response body is buffered in memory; the finally block then disconnects on
            // success and on failure.
            copy(conn.getInputStream(), data);
            return data.toByteArray();
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Copies in 8 KB chunks and closes the input stream but not the output, which callers close
     * themselves.
     */
    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
    }

    /** Lists the current folder again. */
    public void load() {
        // adapter is null until setViews has run, and currentUrl is null when there is no start
        // URL.
        if (currentUrl == null || adapter == null) {
            return;
        }
        loaded = true;
        // Captured so that onPostExecute can tell whether the user moved to another folder
        // meanwhile.
        final String url = currentUrl;
        preloaderLayout.setVisibility(View.VISIBLE);
        new BackgroundTask() {
            private JSONArray list;
            private String error;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Expects {"items":[...]}; an HTTP error or a parse failure leaves list null
                    // and keeps the message as the error.
                    list = new JSONObject(new String(request("GET", url, null), "UTF-8")).getJSONArray("items");
                } catch (Exception e) {
                    error = e.getMessage();
                    Log.warnException("WEBDAV", "list failed " + url, e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // If currentUrl changed while this request ran, this stale result is dropped; the
                // load for the newer folder hides the preloader.
                if (!url.equals(currentUrl)) {
                    return;
                }
                preloaderLayout.setVisibility(View.GONE);
                items.clear();
                adapter.clear();
                // A failed request leaves list null, so the loop is skipped and the empty view
                // shows the error text.
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject item = list.optJSONObject(i);
                    items.add(item);
                    // Folders get a trailing slash: a folder named "docs" shows as "docs/".
                    adapter.add(item.optBoolean("folder") ? item.optString("name") + "/" : item.optString("name"));
                }
                adapter.notifyDataSetChanged();
                noItemsLayout.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                // The text is always set but is visible only when the list is empty.
                noItemsText.setText(error != null ? "Не удалось получить список: " + error : "Папка пуста");
                upFolderLayout.setVisibility(pagesHistory.isEmpty() ? View.GONE : View.VISIBLE);
                showCaption();
            }
        }.execute();
    }

    private String urlOf(JSONObject item) {
        // The name is percent-encoded: "a b.txt" becomes currentUrl + "/a%20b.txt".
        return currentUrl + "/" + Uri.encode(item.optString("name"));
    }

    /** A folder is opened; a file is saved on the device. */
    private void open(JSONObject item) {
        if (item.optBoolean("folder")) {
            // Pushed before currentUrl changes, so handleBack returns to this folder.
            pagesHistory.push(currentUrl);
            currentUrl = urlOf(item);
            load();
            return;
        }
        final String url = urlOf(item);
        // Keeps only the last segment of the name, so "x/y.txt" is saved as "y.txt"; a file
        // already there with that name is overwritten.
        final File target = new File(getDownloadsDir(activity), new File(item.optString("name")).getName());
        new BackgroundTask() {
            private String error;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    byte[] bytes = request("GET", url, null);
                    try (FileOutputStream out = new FileOutputStream(target)) {
                        out.write(bytes);
                    }
                } catch (Exception e) {
                    error = e.getMessage();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // The toast appears on success and on failure, naming the saved file or the error.
                Toast.makeText(activity, error == null ? "Файл сохранён: " + target.getName() : "Файл не получен: " + error,
                        Toast.LENGTH_LONG).show();
            }
        }.execute();
    }

    /** Uploads the file picked for request 118 into the current folder. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores other request codes, cancelled picks, results without a URI and pages without a
        // folder.
        if (requestCode != REQUEST_PICK_FILE || resultCode != android.app.Activity.RESULT_OK || data == null || data.getData() == null
                || currentUrl == null) {
            return;
        }
        final Uri uri = data.getData();
        final String name = StringUtils.orDefault(uri.getLastPathSegment(), "file");
        // The name falls back to "file" when the URI has no last segment, and only the text after
        // its last '/' is kept; a segment "dir/a.pdf" uploads as "a.pdf".
        final String url = currentUrl + "/" + Uri.encode(name.substring(name.lastIndexOf('/') + 1));
        new BackgroundTask() {
            private String error;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                        // The response body is ignored; only a status from 200 to 299 counts as
                        // success.
                        request("PUT", url, in);
                    }
                } catch (Exception e) {
                    error = e.getMessage();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (error != null) {
                    Toast.makeText(activity, "Файл не загружен: " + error, Toast.LENGTH_LONG).show();
                }
                // Lists the folder again even after a failure, so the list shows what the server
                // holds.
                load();
            }
        }.execute();
    }

    /**
     * Shows the folders of another element or mode (the source chosen on the page): its title
     * and folders start anew.
     */
    public void restorePage(int folderMode, String startUrl, String currentUrl, String topParentUrl, ContactItem element) {
        // With a null element the current elementId and elementType are kept.
        if (element != null) {
            elementId = element.getId();
            elementType = element.getKind();
        }
        userFoldersMode = folderMode;
        if (startUrl == null) {
            // Without a start URL, the last breadcrumb of the new source is used; null or empty
            // breadcrumbs leave it null, and then load does nothing.
            ArrayList<String> breadcrumbs = OtherUserPublicFilesFragment.buildBreadcrumbs(elementId, elementType, folderMode);
            startUrl = breadcrumbs == null || breadcrumbs.isEmpty() ? null : breadcrumbs.get(breadcrumbs.size() - 1);
        }
        title = OtherUserPublicFilesFragment.buildTitle(elementId, elementType, folderMode);
        this.startUrl = startUrl;
        this.currentUrl = currentUrl == null ? startUrl : currentUrl;
        this.topParentUrl = topParentUrl == null ? startUrl : topParentUrl;
        // The history belongs to the previous source, so it is cleared before the new folder is
        // listed.
        pagesHistory.clear();
        load();
    }

    /** Back goes up to the folder left last; false when there is none. */
    public boolean handleBack() {
        // Returning false lets the caller handle back itself.
        if (pagesHistory.isEmpty()) {
            return false;
        }
        // Pops the parent folder; load hides the up row once the history is empty.
        currentUrl = pagesHistory.pop();
        load();
        return true;
    }

    public boolean handleBackPressed() {
        return handleBack();
    }

    public boolean handleMessage(Message message) {
        return false;
    }

    public void onStart() {
        // A listing that was already started is not repeated.
        if (!loaded) {
            load();
        }
    }

    public void onResume() {
        onStart();
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onConfigurationChanged() {
        // Redraws the existing rows without fetching the folder again.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
