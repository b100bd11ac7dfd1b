/*
 * Drives a screen that lists applications: installed entries by default, server search results on
 * request. bindViews stores the views and calls setupViews, which fills appItems from
 * loadInstalledServices and attaches two ServiceListAdapter instances, one over appItems and one
 * over searchItems, sharing one icon cache and owner map. A click on the search button or icon
 * runs search, which builds query parameters and either reloads the installed list or starts a
 * SearchTask. That task downloads and parses JSON in the background, then hands the items to
 * addSearchResults, which switches to the search list through updateListVisibility. handleMessage
 * reloads the installed list or drops a cached icon and redraws when messages arrive, and
 * bindViews must run before any method that touches views.
 */
package app.element.tabs;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import app.adapters.ServiceItem;
import app.adapters.ServiceListAdapter;
import app.animation.BackgroundTask;
import app.animation.ConnectionConfigurer;
import app.animation.DrawableHelper;
import app.animation.JsonUtils;
import app.animation.ListViewStyler;
import app.animation.Log;
import app.animation.ServerConfig;
import app.animation.TagAnimator;
import app.animation.ThreadTagger;
import app.animation.ViewUtils;
import contacts.ContactItem;
import config.FeatureFlags;
import logging.Logger;
import core.MessageCodes;
import forum.ForumItems;
import forum.ForumItems.AppEntry;
import strings.StringUtils;
import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for the search button and search icon, and keeps the list data that
 * both adapters read by reference, so the lists change by mutating these collections and then
 * notifying.
 */
public class AddApplicationController implements View.OnClickListener {

    private BaseActivity activity = null;
    private ListView appList = null;
    private ListView searchList = null;
    private LinearLayout emptyContainer = null;
    private TextView messageText = null;
    private EditText searchEdit = null;
    private ImageView clearButton = null;
    private LinearLayout searchButton = null;
    private ImageView searchIcon = null;
    private LinearLayout headerLayout = null;
    private LinearLayout progressContainer = null;
    private ImageView progressImage = null;
    private ServiceListAdapter appAdapter = null;
    private ServiceListAdapter searchAdapter = null;
    private List<ServiceItem> appItems = new ArrayList<>();
    private List<ServiceItem> searchItems = new ArrayList<>();
    /**
     * Drawables keyed by a contact id string; the same map goes to both adapters, so an icon
     * cached through one list is visible to the other, and handleMessage removes entries from it
     * under its own lock.
     */
    private HashMap<String, Drawable> iconCache = new HashMap<>();
    /**
     * Maps a ContactItem to its key in iconCache, letting handleMessage find the cache entry when
     * it receives a ContactItem rather than a key string.
     */
    private HashMap<ContactItem, String> iconOwners = new HashMap<>();
    private HashSet<String> pendingIcons = new HashSet<>();

    public AddApplicationController(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Assumes bindViews supplied non-null lists, search button, search icon, search field, message
     * text and header, since these are used without checks; only the progress views and the clear
     * button are guarded.
     */
    private void setupViews() {
        if (progressContainer != null) {
            // The progress container starts hidden; setLoading is what shows it again.
            progressContainer.setVisibility(View.GONE);
        }
        BaseActivity.startPreloaderAnimation(progressImage);
        if (clearButton != null) {
            clearButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (searchEdit != null) {
                                searchEdit.setText("");
                            }
                        }
                    }
            );

            // Starts hidden because the search field is emptied below; afterTextChanged shows it
            // once text is typed.
            clearButton.setVisibility(View.GONE);
        }
        appList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        appList.setDivider(null);
        appList.setScrollbarFadingEnabled(false);
        appList.setBackgroundColor(Color.parseColor("#F3F4F7"));
        ListViewStyler.apply(appList, activity, true);

        searchList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        searchList.setDivider(null);
        searchList.setScrollbarFadingEnabled(false);
        searchList.setBackgroundColor(Color.parseColor("#F3F4F7"));
        ListViewStyler.apply(searchList, activity, true);

        // The installed list is read on the current thread and copied into appItems, the same list
        // object the adapter gets, so later clear and addAll calls plus a notify are enough to
        // refresh it.
        final ArrayList<ServiceItem> apps = loadInstalledServices();

        appItems.clear();
        appItems.addAll(apps);

        // Обработчик нажатия на элемент с тегом AppEntry — открывает приложение.
        final View.OnClickListener onTileClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == null || view.getTag() == null) {
                    return;
                }
                Object tag = view.getTag();
                if (!(tag instanceof ForumItems.AppEntry)) {
                    return;
                }
                ForumItems.AppEntry appEntry = (ForumItems.AppEntry) tag;
                BaseActivity.openElement(activity, appEntry.elementId, appEntry.ownerId);
            }
        };

        // Обработчик нажатия на элемент списка — если элемент не служебный, открывает его через openElement
        final View.OnClickListener onItemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view != null) {
                    Object tag = view.getTag();
                    if (tag instanceof ServiceItem) {
                        ServiceItem item = (ServiceItem) tag;
                        if (!item.isMore) {
                            ForumItems.AppEntry entry = item.getEntry();
                            if (entry != null) {
                                BaseActivity.openElement(activity, entry.elementId, entry.ownerId);
                            }
                        }
                    }
                }
            }
        };

        // Both adapters get the same click listeners and the same iconCache and iconOwners maps;
        // only the item list differs.
        appAdapter = new ServiceListAdapter(
                activity,
                appItems,
                onItemClickListener,
                iconCache,
                iconOwners,
                onTileClickListener
        );
        appList.setAdapter(appAdapter);

        searchAdapter = new ServiceListAdapter(
                activity,
                searchItems,
                onItemClickListener,
                iconCache,
                iconOwners,
                onTileClickListener
        );
        searchList.setAdapter(searchAdapter);

        // Both controls route to onClick, which tells them apart by view id.
        searchButton.setOnClickListener(this);
        searchIcon.setOnClickListener(this);

        DrawableHelper.setBackground(searchEdit, null);
        searchEdit.setSingleLine(true);
        searchEdit.setText("");
        searchEdit.setSingleLine(true);
        searchEdit.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(
                            CharSequence charSequence,
                            int after,
                            int count,
                            int start
                    ) {

                    }

                    @Override
                    public void onTextChanged(
                            CharSequence charSequence,
                            int start,
                            int before,
                            int count
                    ) {

                    }

                    // Emptying the field switches back to the installed list without notifying its
                    // adapter, while typed text starts no search; a search runs only on a button
                    // click.
                    @Override
                    public void afterTextChanged(
                            Editable editable
                    ) {
                        boolean isEmpty = StringUtils.isEmpty(editable != null ? editable.toString() : null);

                        if (isEmpty) {
                            updateVisibility(
                                    false,
                                    false
                            );
                        }

                        if (clearButton != null) {
                            clearButton.setVisibility(
                                    isEmpty ? View.GONE : View.VISIBLE
                            );
                        }
                    }
                }
        );

        // Padding on all four header sides equals the scaled text size in pixels, so a text size
        // of 42 px gives 42 px of padding on every edge.
        float fontScale = AppSettings.getScale();
        ViewUtils.applyTextStyle(messageText, activity);
        ViewUtils.applyTextScale(messageText, fontScale);
        int padding = (int) messageText.getTextSize();

        headerLayout.setPadding(padding, padding, padding, padding);
        headerLayout.setBackground(null);
        // The screen opens showing the installed list, or the empty message if it has no entries.
        updateVisibility(false, false);
    }

    /**
     * Returns false in every branch. Message code 66 reloads the installed list; code 86 removes
     * one icon from the cache and redraws both lists.
     */
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case 66:
                // The list is built on the calling thread, and only the clear, addAll and notify
                // run on the UI thread, since an adapter's data must not change off the UI thread
                // while the list may read it.
                if (message.arg1 == MessageCodes.SERVICES || message.arg1 == 333) {
                    final ArrayList<ServiceItem> apps = loadInstalledServices();

                    BaseActivity.runOnUi(activity, new Runnable() {
                        @Override
                        public void run() {
                            appItems.clear();
                            appItems.addAll(apps);
                            if (appAdapter != null) {
                                appAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
                return false;

            case 86:
                // The object may be the cache key itself or a ContactItem whose key is looked up
                // in iconOwners; any other type leaves contactId null and nothing is removed, but
                // the lists are still redrawn.
                if (message.obj != null) {
                    String contactId = null;
                    if (message.obj instanceof String) {
                        contactId = (String) message.obj;
                    } else if (message.obj instanceof ContactItem) {

                        if (iconOwners != null) {
                            synchronized (iconOwners) {
                                contactId = iconOwners.get((ContactItem) message.obj);
                            }
                        }
                    }
                    if (contactId != null && iconCache != null && iconCache.containsKey(contactId)) {
                        synchronized (iconCache) {
                            iconCache.remove(contactId);
                        }
                    }
                    // Rebinds each visible row in place by passing its existing child view to
                    // getView, with no full notify. For example, if positions 5 to 9 are visible,
                    // children 0 to 4 are reused for them. Any exception is logged and the app
                    // list refresh still follows.
                    if (searchList != null) {
                        try {
                            int first = searchList.getFirstVisiblePosition();
                            int last = searchList.getLastVisiblePosition();
                            for (int i = first; i <= last; i++) {
                                View v = searchList.getChildAt(i - first);
                                searchList.getAdapter().getView(i, v, searchList);
                            }
                        } catch (Exception e) {
                            Log.exception(e);
                            Log.warn("AARC", "AddApplicationActivity repaintAllVisible exception");
                        }
                    }
                    if (appList != null) {
                        // Posting puts the notify on the list's UI thread queue, whatever thread
                        // delivered the message.
                        appList.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (appAdapter != null) {
                                            appAdapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                        );
                    }
                }
                break;
        }
        return false;
    }

    // Включает или выключает индикатор загрузки.
    public void setLoading(boolean visible) {
        if (progressContainer == null || progressImage == null) {
            return;
        }

        if (visible) {
            TagAnimator.setAnimated(444, progressImage, true, "aarc.load->show", activity);
        } else {
            TagAnimator.setAnimated(444, progressImage, false, "aarc.load->hide", activity);
        }

        progressContainer.setVisibility(visible ? View.VISIBLE : View.GONE);

    }

    /**
     * Must be called once the layout exists and before any other method that uses views; it ends
     * by running setupViews, which also loads the installed list.
     */
    public void bindViews(
            ListView appListView,
            ListView searchListView,
            LinearLayout emptyContainer,
            TextView messageText,
            EditText searchEdit,
            ImageView clearButton,
            LinearLayout searchButton,
            ImageView searchImage,
            LinearLayout header,
            LinearLayout progressContainer,
            ImageView progressImage
    ) {
        this.appList = appListView;
        this.searchList = searchListView;
        this.emptyContainer = emptyContainer;
        this.messageText = messageText;
        this.searchEdit = searchEdit;
        this.clearButton = clearButton;
        this.searchButton = searchButton;
        this.searchIcon = searchImage;
        this.headerLayout = header;
        this.progressContainer = progressContainer;
        this.progressImage = progressImage;
        setupViews();
    }

    //Загружает список установленных приложений/сервисов
    public ArrayList<ServiceItem> loadInstalledServices() {
        ArrayList<ServiceItem> result = new ArrayList<ServiceItem>();

        HashSet<AppEntry> entries = ForumItems.collectApps(ForumItems.getApps());

        if (entries != null && entries.size() > 0) {
            for (AppEntry entry : entries) {
                ServiceItem item = new ServiceItem(entry, null, null);
                result.add(item);
            }
        }

        Collections.sort(result, new NameComparator());
        return result;
    }

    /**
     * Puts null items, then items without an entry, after all named ones, and compares names
     * without case; for example "beta", null and "Alpha" sort to "Alpha", "beta", null.
     */
    public static final class NameComparator implements Comparator<ServiceItem> {
        public int compare(ServiceItem left, ServiceItem right) {
            if (left == null && right == null) {
                return 0;
            }
            if (right == null) {
                return -1;
            }
            if (left == null) {
                return 1;
            }

            AppEntry leftEntry = left.getEntry();
            AppEntry rightEntry = right.getEntry();

            if (leftEntry == null && rightEntry == null) {
                return 0;
            }
            if (rightEntry == null) {
                return -1;
            }
            if (leftEntry == null) {
                return 1;
            }

            return leftEntry.getName().compareToIgnoreCase(rightEntry.getName());
        }
    }

    /**
     * Same as buildSearchQuery with the root group filter switched on.
     */
    public static String buildSearchParams(String query, int offset) {
        return buildSearchQuery(query, offset, true);
    }

    /**
     * Returns an empty string for a null or empty query, and search takes that as the signal to
     * show the installed list instead of querying. For example, "a b" with offset 0 gives
     * "&word=a+b&mode=subjects&types=application&limit=30&offset=0", followed by "&root_group="
     * and the root key when a root group exists.
     */
    public static String buildSearchQuery(String query, int offset, boolean includeRootGroup) {

        if (query == null || query.length() == 0) {
            return "";
        }

        String encodedQuery;

        try {
            encodedQuery = "&word=" + URLEncoder.encode(query, "utf-8");
        } catch (Exception e) {
            Log.exception(e);
            Log.warn("GSEARCH", "getSearchParams error " + e.getMessage());
            return "";
        }

        // The page size of 30 is the same threshold parseSearchResponse uses to decide whether to
        // append a "more" placeholder.
        int pageSize = 30;
        String result = String.format(
                "%s&mode=subjects&types=application&limit=%d&offset=%d",
                encodedQuery,
                pageSize,
                offset
        );

        if (includeRootGroup) {
            ContactItem rootGroup = FeatureFlags.getRootGroup();

            if (rootGroup != null) {
                result = String.format("%s&root_group=%s", result, rootGroup.getRootKey());
            }
        }

        return result;
    }

    /**
     * Each instance runs one GET request. doInBackground fills results and errorMessage, and
     * onPostExecute reads them to either deliver results or show a toast.
     */
    public static class SearchTask extends BackgroundTask {
        private String errorMessage = "";
        private String url = "";
        private String title = "";
        private String searchInfo = "";
        private String queryText = "";
        private BaseActivity activity = null;
        private AddApplicationController owner = null;
        private ArrayList<ServiceItem> results = new ArrayList<ServiceItem>();
        private String threadTag = null;

        public SearchTask(String url,
                          String title,
                          String searchInfo,
                          BaseActivity activity,
                          String rawQuery,
                          AddApplicationController owner) {
            this.url = url;
            this.title = title;
            this.searchInfo = searchInfo;
            this.activity = activity;
            this.queryText = rawQuery;
            this.owner = owner;
            // The tag is read on the constructing thread and bracketed with ThreadTagger begin and
            // end around the background work, so the request runs under the activity's tag.
            this.threadTag = activity.getThreadTag();
        }

        @Override
        public boolean canRun() {
            return BaseActivity.isActivityAlive(activity);
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (!canRun()) {
                return null;
            }
            ThreadTagger.begin(threadTag);
            HttpURLConnection connection = null;
            try {
                URL request = new URL(url);
                connection = (HttpURLConnection) request.openConnection();
                ConnectionConfigurer.configure(connection);

                connection.setRequestMethod("GET");
                connection.setRequestProperty("charset", "utf-8");
                connection.setUseCaches(false);

                int code = connection.getResponseCode();

                if (code != HttpURLConnection.HTTP_OK) {
                    errorMessage = "Неправильный код ответа = " + code;
                    Log.warn("AARC", String.format("error=%s url=%s search_info=%s", errorMessage, url, searchInfo));
                    Log.logErrorResponse(connection);
                    return null;
                }

                InputStream stream = connection.getInputStream();
                String response = StringUtils.readStream(stream);
                // The parser returns an empty string on success, so errorMessage stays empty and
                // onPostExecute delivers results.
                errorMessage = parseSearchResponse(response);
                if (errorMessage != null && errorMessage.length() > 0) {
                    Log.warn("AARC", String.format("search apps url=%s search_error=%s response=%s", url, errorMessage, response));
                }
            } catch (IOException e) {
                Log.exception(e);
                Log.error("AARC", String.format("exception sending %s url=%s", searchInfo, url), e);
                errorMessage = "Ошибка поиска" + StringUtils.withDetails(" - не удалось сделать запрос на сервер");
            } finally {
                // Runs even on the early return for a non-200 status, so the connection is closed
                // and the thread tag ended on every path.
                if (connection != null) {
                    connection.disconnect();
                }
                ThreadTagger.end(threadTag);
            }

            return null;
        }

        //Обрабатывает результаты через AddApplicationController.addSearchResults().
        @Override
        protected void onPostExecute(Void result) {
            if (!canRun()) {
                return;
            }

            if (errorMessage.length() == 0) {
                if (owner != null) {
                    owner.addSearchResults(results, false);
                }
            } else {
                Toast toast = Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG);
                toast.show();
            }
        }

        @Override
        protected void onPreExecute() {
            errorMessage = "";
            results.clear();
        }

        /**
         * Expects an object with optional "error", a "data" array and a "numfound" count. Returns
         * the server error if one is present, "" when numfound is above zero with data, "Нет
         * данных" when data is missing or numfound is zero, and a format message on any exception.
         * Array elements that are not objects are skipped.
         */
        public String parseSearchResponse(String responseText) {
            try {
                results.clear();

                JSONObject root = new JSONObject(responseText);

                String error = JsonUtils.getString(root, "error", "");
                if (error.length() > 0) {
                    return error;
                }

                JSONArray dataArray = JsonUtils.getArray(root, "data", null);
                int total = JsonUtils.getInt(root, "numfound", 0);

                if (dataArray != null && total > 0) {
                    for (int i = 0; i < dataArray.length(); i++) {
                        Object item = dataArray.get(i);
                        if (item instanceof JSONObject) {
                            JSONObject entryJson = (JSONObject) item;
                            String name = JsonUtils.getString(entryJson, "name", "");
                            String subtitle = JsonUtils.getString(entryJson, "subname", "");
                            String logo = JsonUtils.getString(entryJson, "avatar", "");
                            String contactId = JsonUtils.getString(entryJson, "id", "");
                            String forumId = JsonUtils.getString(entryJson, "forum", "");
                            String parentName = JsonUtils.getString(entryJson, "parent_name", "");

                            int forum;
                            int section;

                            // With a "forum" field, that value becomes the forum number and the
                            // section is fixed at 9; otherwise both come from parsing the "id"
                            // field.
                            if (forumId.length() > 0) {
                                forum = StringUtils.parseInt(forumId, -1);
                                section = 9;
                            } else {
                                Logger.ElementPosition pos = ContactItem.parsePosition(contactId);
                                forum = pos.id;
                                section = pos.type;
                            }

                            // Entries with a negative forum or section are dropped; for example, a
                            // "forum" of "abc" parses to the default -1 and is skipped.
                            if (forum >= 0 && section >= 0) {
                                AppEntry entry = new AppEntry(
                                        name,
                                        subtitle,
                                        "",
                                        "",
                                        forum,
                                        section,
                                        null
                                );
                                ServiceItem serviceItem = new ServiceItem(entry, logo, parentName);
                                results.add(serviceItem);
                            }
                        }
                    }

                    //Добавляет служебный элемент «ещё», если найдено больше 30 записей
                    if (total > 30) {
                        ServiceItem moreItem = new ServiceItem(null, "", "");
                        moreItem.isMore = true;
                        moreItem.offset = results.size();
                        results.add(moreItem);
                    }
                    return "";
                }

                return "Нет данных";

            } catch (Exception e) {
                Log.error("AARC", "error parseResponse()=" + responseText, e);
                return "Неправильный формат ответа";
            }
        }
    }

    /**
     * Showing the message hides both lists, but hiding it does not restore them;
     * updateListVisibility sets list visibility first and calls this last, so an empty state
     * overrides the list just shown.
     */
    public void setEmptyMessage(boolean visible, String text) {
        if (emptyContainer == null || messageText == null) {
            return;
        }

        messageText.setText(text);
        emptyContainer.setVisibility(visible ? View.VISIBLE : View.GONE);

        if (visible) {
            if (appList != null) {
                appList.setVisibility(View.GONE);
            }
            if (searchList != null) {
                searchList.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Always a non-append update, so a notified search list scrolls back to its top.
     */
    public void updateVisibility(boolean preferSearchList, boolean notifyAdapter) {
        updateListVisibility(preferSearchList, notifyAdapter, false);
    }

    //Переключает ListView и показывает сообщение, если список пустой
    public void updateListVisibility(
            boolean preferSearchList,
            boolean notifyAdapter,
            final boolean append
    ) {
        if (appList == null || searchList == null) {
            return;
        }

        boolean empty;

        if (preferSearchList) {
            empty = searchItems.size() == 0;
            appList.setVisibility(View.GONE);
            searchList.setVisibility(View.VISIBLE);

            if (notifyAdapter) {
                BaseActivity.runOnUi(activity, new Runnable() {
                    @Override
                    public void run() {
                        if (searchAdapter != null) {
                            searchAdapter.notifyDataSetChanged();
                        }

                        if (!append) {
                            searchList.setSelection(0);
                        }
                    }
                });
            }

            setEmptyMessage(empty, "Не найдено ни одного сервиса");
        } else {
            empty = appItems.size() == 0;
            searchList.setVisibility(View.GONE);
            appList.setVisibility(View.VISIBLE);
            if (notifyAdapter) {
                BaseActivity.runOnUi(activity, new Runnable() {
                    @Override
                    public void run() {
                        if (appAdapter != null) {
                            appAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }

            setEmptyMessage(empty, "Нет доступных сервисов");
        }

    }

    /**
     * An empty parameter string, from an empty, null or unencodable query, reloads the installed
     * list and shows it in place of a search. Otherwise the request goes to the API base URL with
     * the parameters appended.
     */
    public void search(String rawQuery) {
        String params = buildSearchParams(rawQuery, 0);

        if (params.length() == 0) {
            appItems.clear();
            appItems.addAll(loadInstalledServices());
            appAdapter.notifyDataSetChanged();
            updateVisibility(false, true);
            return;
        }

        String url = Logger.buildApiUrl(ServerConfig.getServerUrl()) + params;

        Log.debug("AARC", "solr=" + url);

        new SearchTask(
                url,
                "Поиск",
                "search params=" + params,
                activity,
                rawQuery,
                this
        ).execute();
    }

    //Заменяет или дополняет результаты поиска в searchItems и переключает на searchList
    public void addSearchResults(ArrayList<ServiceItem> results, boolean append) {

        if (append) {
            int count = searchItems.size();
            if (count > 0) {
                ServiceItem lastItem = searchItems.get(count - 1);
                if (lastItem != null && lastItem.isMore) {
                    searchItems.remove(count - 1);
                }
            }
        } else {
            searchItems.clear();
        }

        if (results != null) {
            searchItems.addAll(results);
        }

        updateListVisibility(true, true, append);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.addApplicationBtnSearch || id == R.id.addApplicationImgSearch) {
            String queryText = null;
            if (searchEdit != null) {
                queryText = searchEdit.getText().toString();
            }
            search(queryText);
        }
    }
}
