/*
 * Drives a forum-channel screen: it lists the user's forums, runs a keyword search on the server
 * in the background and pages through the hits, with a trailing "more" row. bindViews stores the
 * views and calls setupViews, which puts two adapters over the channels and searchResults lists. A
 * search click calls search, whose SearchTask replaces the hits through refreshResults. Tapping a
 * "more" row starts a PagedSearchTask, whose page onSearchResults appends. Request ids in
 * pendingRequests link a page to the current search, and search clears that set, so a late page
 * from an earlier query is dropped. handleMessage reloads or redraws the lists when forum, channel
 * or avatar messages arrive.
 */
package app.element.tabs;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import app.adapters.AppListAdapter;
import app.adapters.ApplicationItem;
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
import app.animation.ResourceUtils;
import logging.Logger;
import core.MessageCodes;
import contacts.ContactItem;
import config.FeatureFlags;
import app.forums.ForumAccess;
import strings.StringUtils;
import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Controller for managing forums via Solr search.
 */
public class ManageForumsController implements View.OnClickListener {

    private static final String TAG = "MFRC";
    /**
     * Page size sent as the limit of every query. For the first page it is also the total above
     * which SearchTask adds a "more" row.
     */
    private static final int SOLR_LIMIT = 30;

    /**
     * Callback run when any of the three add-channel views is clicked. It is held in addListener
     * and may be null.
     */
    public interface AddChannelListener {
        void onAddChannel();
    }

    private BaseActivity activity;
    private AddChannelListener addListener;

    /**
     * Stores only the activity and the listener. Every view field stays null until bindViews is
     * called, so the null checks in the display methods make them no-ops before then.
     */
    public ManageForumsController(
            BaseActivity baseActivity,
            AddChannelListener listener
    ) {
        activity = baseActivity;
        addListener = listener;
    }

    /**
     * With no listener set, an add-channel click does nothing.
     */
    private void notifyAddChannel() {
        if (addListener != null) {
            addListener.onAddChannel();
        }
    }

    /**
     * Builds an id from this object's toString and the current time in milliseconds. If that id is
     * already pending, for example after two taps in one millisecond, the base is appended again
     * until the id is unique: "X_100" becomes "X_100X_100". The id goes into pendingRequests
     * before it is returned, so the caller's task counts as in flight from this point on.
     */
    private String nextRequestId() {
        String initial = String.format(
                "%s_%d",
                toString(),
                System.currentTimeMillis()
        );
        String result = initial;
        while (pendingRequests.contains(result)) {
            result = String.format("%s%s", result, initial);
        }
        pendingRequests.add(result);
        return result;
    }

    /**
     * Same as buildSearchQuery with the root group included. search and PagedSearchTask both call
     * it, so every page of one word sends the same parameters apart from the offset.
     */
    public static String buildSearchParams(
            String word,
            int offset
    ) {
        return buildSearchQuery(
                word,
                offset,
                true
        );
    }

    /**
     * Returns a query-string fragment that starts with "&" and is appended to the API URL. It
     * returns an empty string for a null or empty word and when encoding fails, and callers treat
     * that as "no search". Example: word "dev" and offset 30 give
     * "&word=dev&limit=30&offset=30&mode=subjects", plus root_group when a root group exists.
     * URLEncoder turns "a b" into "a+b".
     */
    public static String buildSearchQuery(
            String word,
            int offset,
            boolean includeRootGroup
    ) {
        if ((word == null) || (word.length() == 0)) {
            return "";
        }
        String replacementRequest = null;
        try {
            replacementRequest = String.format(
                    "&word=%s" +
                            "&limit=%d" +
                            "&offset=%d",
                    URLEncoder.encode(word, "utf-8"),
                    SOLR_LIMIT,
                    offset
            );
        } catch (Exception e) {
            // An encoding failure is logged and turned into the empty result, so the caller falls
            // back to the channel list instead of sending a broken query.
            Log.exception(e);
            Log.warn(TAG, "getSearchParams error " + e.getMessage());
            return "";
        }
        replacementRequest = replacementRequest +
                "&mode=subjects";
        // The root group is added only when the flag is set and FeatureFlags returns a group. Its
        // key is inserted without URL encoding.
        if (includeRootGroup) {
            ContactItem rootGroup =
                    FeatureFlags.getRootGroup();
            if (rootGroup != null) {
                replacementRequest = String.format(
                        "%s&root_group=%s",
                        replacementRequest,
                        rootGroup.getRootKey()
                );
            }
        }
        return replacementRequest;
    }

    /**
     * Runs once per bindViews. It dereferences every bound view except loadingLayout,
     * clearSearchImg and searchEdit without a null check, so those others must be non-null. Both
     * adapters are built before the text watcher and the final showResults call, because both of
     * them notify the adapters.
     */
    private void setupViews() {
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.GONE);
        }
        // The loading layout starts hidden, but the preloader animation is started here so it is
        // already running when setLoading shows the layout.
        BaseActivity.startPreloaderAnimation(loadingImg);

        addBtnPlusText.setIncludeFontPadding(false);
        addBtnCaptionText.setIncludeFontPadding(false);

        if (clearSearchImg != null) {
            clearSearchImg.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (searchEdit != null) {
                                searchEdit.setText("");
                            }
                        }
                    }
            );
            // The clear icon starts hidden and is shown by the text watcher only while the field
            // holds text.
            clearSearchImg.setVisibility(View.GONE);
        }

        // Base size for the add-button texts. The plus sign is drawn at 1.5 times this size, so a
        // base of 16 gives 24.
        float ADD_BTN_TEXT_SIZE = AppSettings.getTextSize();

        ViewUtils.applyFont(
                addBtnPlusText,
                activity
        );
        ViewUtils.applyFont(
                addBtnCaptionText,
                activity
        );

        ViewUtils.setTextSize(
                addBtnPlusText,
                ADD_BTN_TEXT_SIZE * 1.5f
        );
        ViewUtils.setTextSize(
                addBtnCaptionText,
                ADD_BTN_TEXT_SIZE
        );

        addBtnPlusText.setText("+");
        addBtnPlusText.setTypeface(
                addBtnPlusText.getTypeface(),
                Typeface.BOLD
        );
        addBtnCaptionText.setText(
                " Создать новый канал"
        );

        // The background is copied through its constant state and mutated, so the colour change
        // affects only this button and not other views that share the same drawable resource. The
        // cast requires this layout's background to be a GradientDrawable, or a ClassCastException
        // is thrown here.
        final Drawable addBtnBack = addBtnLayout.getBackground().getConstantState().newDrawable().mutate();
        int addBtnColor = ResourceUtils.getColor(
                activity,
                R.color.colorPrimary
        );
        ((GradientDrawable) addBtnBack).setColor(addBtnColor);
        DrawableHelper.setBackground(addBtnLayout,addBtnBack);
        // All three parts of the add button go to this class's onClick, which maps each of their
        // ids to notifyAddChannel.
        addBtnLayout.setOnClickListener(this);
        addBtnPlusText.setOnClickListener(this);
        addBtnCaptionText.setOnClickListener(this);

        // Transcript mode is off, so a data change does not scroll the list to its bottom. The
        // search list below gets the same settings and styling.
        channelsList.setTranscriptMode(
                AbsListView.TRANSCRIPT_MODE_DISABLED
        );
        channelsList.setDivider(null);
        channelsList.setScrollbarFadingEnabled(false);
        channelsList.setBackgroundColor(Color.parseColor(
                "#F3F4F7"
        ));
        ListViewStyler.apply(
                channelsList,
                activity,
                true
        );

        searchResultsList.setTranscriptMode(
                AbsListView.TRANSCRIPT_MODE_DISABLED
        );
        searchResultsList.setDivider(null);
        searchResultsList.setScrollbarFadingEnabled(false);
        searchResultsList.setBackgroundColor(Color.parseColor(
                "#F3F4F7"
        ));
        ListViewStyler.apply(
                searchResultsList,
                activity,
                true
        );

        // The channel list is filled from ForumAccess before its adapter is created, so the first
        // draw already has data.
        channels.clear();
        channels.addAll(loadChannels());

        // Shared by both adapters. The row's tag must be an ApplicationItem, and other tags are
        // ignored. A "more" row loads the next page, and any other row opens its element.
        final View.OnClickListener appClickListener =
                new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ((v != null) && (v.getTag() instanceof ApplicationItem)) {
                        ApplicationItem pressedItem = (ApplicationItem) v.getTag();
                        if (pressedItem.isMore) {
                            // Only one page request may be in flight. While any id is pending,
                            // taps on "more" are ignored, so one row cannot start two overlapping
                            // pages.
                            if (pendingRequests.size() > 0) {
                                return;
                            }
                            // Offset and word come from the "more" row itself, so the next page
                            // repeats the same word from the position where the previous page
                            // stopped.
                            int OFFSET = pressedItem.offset;
                            String word = pressedItem.word;
                            String temp_info = String.format(
                                    "offset=%d,word=%s",
                                    OFFSET,
                                    word
                            );
                            // nextRequestId registers the id before the task starts. That id
                            // blocks further "more" taps until onSearchResults or the error path
                            // removes it.
                            PagedSearchTask
                                    temp = new PagedSearchTask(
                                    "Поиск",
                                    temp_info,
                                    activity,
                                    word,
                                    ManageForumsController.this,
                                    OFFSET,
                                    nextRequestId()
                            );
                            temp.execute();
                        } else {
                            // Ordinary rows open their element by id and type.
                            BaseActivity.openElement(
                                    activity,
                                    pressedItem.getId(),
                                    pressedItem.getType()
                            );
                        }
                    }
                }
            };

        // The avatar or icon of a row opens the item's profile. Note the argument order here is
        // type then id, unlike openElement.
        final View.OnClickListener appIconListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v != null) {
                    Object tag = v.getTag();
                    if (tag instanceof ApplicationItem) {
                        ApplicationItem pressedItem = (ApplicationItem) tag;
                        BaseActivity.openItemProfile(
                                activity,
                                pressedItem.getType(),
                                pressedItem.getId()
                        );
                    }
                }
            }
        };

        // Both adapters share imageCache and avatarKeys, so evicting an avatar in handleMessage
        // affects rows in both lists.
        channelsAdapter = new AppListAdapter(
                activity,
                channels,
                appClickListener,
                appIconListener,
                imageCache,
                avatarKeys
        );
        channelsList.setAdapter(channelsAdapter);

        searchAdapter = new AppListAdapter(
                activity,
                searchResults,
                appClickListener,
                appIconListener,
                imageCache,
                avatarKeys
        );
        searchResultsList.setAdapter(searchAdapter);

        // Message text size for the empty-state text. The search button padding then equals that
        // text's size in pixels, so a 42 px text gives 42 px of padding on every side.
        float TEXT_SIZE = AppSettings.getMessageTextSize();

        ViewUtils.applyFont(
                emptyText,
                activity
        );

        ViewUtils.setTextSize(
                emptyText,
                TEXT_SIZE
        );

        int PADDING = (int)emptyText.getTextSize();
        searchBtnLayout.setPadding(
                PADDING,
                PADDING,
                PADDING,
                PADDING
        );
        searchBtnLayout.setBackground(null);

        // The button and its image both go to onClick, which runs search on the field's current
        // text.
        searchBtn.setOnClickListener(this);
        searchBtnImg.setOnClickListener(this);

        DrawableHelper.setBackground(searchEdit,null);
        searchEdit.setText("");
        searchEdit.setSingleLine(true);
        // Only clearing the field changes the list. It switches back to the channel list without
        // reloading it (needUpdateData is false). Typing text does not start a search by itself.
        searchEdit.addTextChangedListener(
                new TextWatcher() {
                @Override
                public void onTextChanged(
                        CharSequence s,
                        int start,
                        int before,
                        int count
                ) {
                }

                @Override
                public void beforeTextChanged(
                        CharSequence s,
                        int start,
                        int count,
                        int after
                ) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String text = (s != null) ? s.toString() : null;
                    boolean isEmpty = StringUtils.isEmpty(text);
                    if (isEmpty) {
                        showResults(
                                false,
                                false,
                                channels
                        );
                    }
                    if (clearSearchImg != null) {
                        clearSearchImg.setVisibility(
                                isEmpty ? View.GONE : View.VISIBLE
                        );
                    }
                }
            }
        );

        // The screen opens on the channel list, using the data loaded above.
        showResults(false,
                false,
                channels
        );
    }

    /**
     * Called from PagedSearchTask.onPostExecute. The page is dropped unless its id is still
     * pending. search clears that set, so a page requested before a newer search never lands in
     * the new results. Removing the id also allows "more" to be tapped again.
     */
    public void onSearchResults(
            final ArrayList<ApplicationItem> applications,
            String requestId
    ) {
        if (!pendingRequests.remove(requestId)) {
            return;
        }
        if (searchResultsList == null) {
            return;
        }
        BaseActivity.runOnUi(
                activity,
                new Runnable() {
                    @Override
                    public void run() {
                        // Drops the trailing "more" row that started this page, then appends the
                        // page, which may end with its own "more" row. Example: 30 hits plus
                        // "more" become 60 hits plus a new "more" when the server reports more
                        // left.
                        int lastIndex = searchResults.size();
                        if (lastIndex > 0) {
                            ApplicationItem lastItem = searchResults.get(lastIndex - 1);
                            if ((lastItem != null) && lastItem.isMore) {
                                searchResults.remove(lastIndex - 1);
                            }
                        }
                        if (applications != null) {
                            searchResults.addAll(applications);
                        }
                        if (searchAdapter != null) {
                            searchAdapter.notifyDataSetChanged();
                        }
                    }
                }
        );
    }

    /**
     * Always returns false, whichever case runs.
     */
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // Redraws the channel list without reloading it from ForumAccess.
            case MSG_CHANNELS_CHANGED:
                notifyChannelsChanged();
                break;
            case 66:
                // When arg1 equals MessageCodes.FORUMS, the channel list is rebuilt from
                // ForumAccess on the UI thread and redrawn. Any other arg1 is ignored.
                if (msg.arg1 == MessageCodes.FORUMS) {
                    BaseActivity.runOnUi(
                            activity,
                            new Runnable() {
                                @Override
                                public void run() {
                                    channels.clear();
                                    channels.addAll(loadChannels());
                                    if (channelsAdapter != null) {
                                        channelsAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                    );
                }
                break;
            case MSG_AVATAR_LOADED:
                // The image key comes either straight from a String object or, for a ContactItem,
                // from avatarKeys. Any other object leaves the key null, but the visible rows are
                // still redrawn.
                if (msg.obj != null) {
                    String imageKey = null;
                    if (msg.obj instanceof String) {
                        imageKey = (String) msg.obj;
                    } else if (msg.obj instanceof ContactItem) {
                        if (avatarKeys != null) {
                            synchronized (avatarKeys) {
                                imageKey = avatarKeys.get(msg.obj);
                            }
                        }
                    }
                    if (imageKey != null) {
                        // The cached drawable is removed so that the adapter fetches the newly
                        // loaded image the next time it binds that row. The containsKey check runs
                        // outside the lock and only the removal runs inside it.
                        if ((imageCache != null) && imageCache.containsKey(imageKey)) {
                            synchronized (imageCache) {
                                imageCache.remove(imageKey);
                            }
                        }
                    }
                    if (searchResultsList != null) {
                        try {
                            // Rebinds each visible search row in place by passing its existing
                            // child view to getView. getChildAt counts from the first visible row,
                            // so with rows 5 to 9 on screen the children are 0 to 4. An exception
                            // is logged and ends the loop.
                            int firstVisIndex = searchResultsList.getFirstVisiblePosition();
                            int lastVisIndex = searchResultsList.getLastVisiblePosition();
                            for (int i = firstVisIndex; i <= lastVisIndex; i++) {
                                int view_index = i - firstVisIndex;
                                View current_view = searchResultsList.getChildAt(view_index);
                                searchResultsList.getAdapter().getView(i, current_view, searchResultsList);
                            }
                        } catch (Exception e) {
                            Log.exception(e);
                            Log.warn(TAG, "ManageForumsActivity "+"repaintAllVisible exception");
                        }
                    }
                    if (channelsList != null) {
                        // The channel list is refreshed through the list's message queue, so the
                        // adapter is notified on the thread that owns the view.
                        channelsList.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (channelsAdapter != null) {
                                            channelsAdapter.notifyDataSetChanged();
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

    /**
     * Compared with Message.what in handleMessage. As case labels they must stay compile-time
     * constants and differ from each other and from 66.
     */
    private static final int MSG_CHANNELS_CHANGED = 3;

    /**
     * Does nothing unless both loading views are bound. It switches the animator target and the
     * layout visibility together, so the spinner is shown only while the layout is visible.
     */
    public void setLoading(boolean loading) {
        if ((loadingLayout != null) && (loadingImg != null)) {
            if (loading) {
                ImageView loadingImgFinal = loadingImg;
                TagAnimator.updateTarget(
                        444,
                        loadingImgFinal,
                        true,
                        "mfrc.load->show",
                        activity
                );
            } else {
                TagAnimator.updateTarget(
                        444,
                        loadingImg,
                        false,
                        "mfrc.load->hide",
                        activity
                );
            }
            loadingLayout.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Dispatches on view id. A null view or an unknown id is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        switch (id) {
            case R.id.manageForumsAddBtnLayout:
            case R.id.manageForumsAddBtnPlusText:
            case R.id.manageForumsAddBtnCaptionText:
                notifyAddChannel();
                break;
            case R.id.manageForumsBtnSearch:
            case R.id.manageForumsImgSearch:
                // With no bound field, search gets null, which builds an empty query and shows the
                // channel list.
                search(
                        searchEdit != null ? searchEdit.getText().toString() : null
                );
                break;
        }
    }

    /**
     * Must be called before the screen is used, with the views that setupViews dereferences set to
     * non-null. A second call builds new adapters and adds another text watcher.
     */
    public void bindViews(
            LinearLayout addBtnLayout,
            TextView addBtnPlusText,
            TextView addBtnCaptionText,
            ListView channelsList,
            ListView searchResultsList,
            EditText searchEdit,
            ImageView clearSearchImg,
            LinearLayout emptyLayout,
            TextView emptyText,
            LinearLayout searchBtnLayout,
            LinearLayout searchBtn,
            ImageView searchBtnImg,
            LinearLayout loadingLayout,
            ImageView loadingImg
    ) {
        this.addBtnLayout = addBtnLayout;
        this.addBtnPlusText = addBtnPlusText;
        this.addBtnCaptionText = addBtnCaptionText;
        this.channelsList = channelsList;
        this.searchResultsList = searchResultsList;
        this.searchEdit = searchEdit;
        this.clearSearchImg = clearSearchImg;
        this.emptyLayout = emptyLayout;
        this.emptyText = emptyText;
        this.searchBtnLayout = searchBtnLayout;
        this.searchBtn = searchBtn;
        this.searchBtnImg = searchBtnImg;
        this.loadingLayout = loadingLayout;
        this.loadingImg = loadingImg;
        setupViews();
    }

    /**
     * Null until bindViews. Most methods check these fields before use, so calls made before
     * binding change no view.
     */
    private LinearLayout addBtnLayout = null;
    private TextView addBtnPlusText = null;
    private TextView addBtnCaptionText = null;
    private ListView channelsList = null;
    private ListView searchResultsList = null;
    private EditText searchEdit = null;
    private ImageView clearSearchImg = null;
    private LinearLayout emptyLayout = null;
    private TextView emptyText = null;
    private LinearLayout searchBtnLayout = null;
    private LinearLayout searchBtn = null;
    private ImageView searchBtnImg = null;
    private LinearLayout loadingLayout = null;
    private ImageView loadingImg = null;

    /**
     * The adapters hold these same list objects. The lists are therefore cleared and refilled in
     * place and never replaced, followed by notifyDataSetChanged.
     */
    private ArrayList<ApplicationItem> channels = new ArrayList<ApplicationItem>();
    private ArrayList<ApplicationItem> searchResults = new ArrayList<ApplicationItem>();
    private AppListAdapter channelsAdapter = null;
    private AppListAdapter searchAdapter = null;

    /**
     * Drawables by image key, shared with both adapters. Entries are evicted when an avatar
     * arrives, and the whole map is cleared on every new first page.
     */
    private HashMap<String,Drawable> imageCache = new HashMap<String,Drawable>();

    /**
     * Maps a contact to its image key. handleMessage uses it when an avatar message carries a
     * ContactItem instead of the key.
     */
    private HashMap<ContactItem,String> avatarKeys = new HashMap<ContactItem,String>();

    /**
     * Ids of paged requests in flight. While it is non-empty, "more" taps are ignored. It is
     * cleared by search and emptied by onSearchResults or by a failed page.
     */
    private HashSet<String> pendingRequests = new HashSet<String>();

    private static final int MSG_AVATAR_LOADED = 86;

    /**
     * Returns a new list each call, with one item per forum in ForumAccess.getForums(). It is
     * empty when that set is null or empty. Item order follows the HashSet iteration, which is not
     * fixed.
     */
    public ArrayList<ApplicationItem> loadChannels() {
        ArrayList<ApplicationItem> result = new ArrayList<ApplicationItem>();
        HashSet<ContactItem> myForums = ForumAccess.getForums();
        if ((myForums != null) && (myForums.size() > 0)) {
            for (ContactItem forum : myForums) {
                ApplicationItem item = new ApplicationItem(
                        forum
                );
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Redraws the existing channel items and does not reload them. The work is posted to the list
     * so that it runs on the view's thread.
     */
    public void notifyChannelsChanged() {
        if (channelsList != null) {
            channelsList.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (channelsAdapter != null) {
                                channelsAdapter.notifyDataSetChanged();
                            }
                        }
                    }
            );
        }
    }

    /**
     * Clearing pendingRequests first makes any page still in flight be dropped when it arrives,
     * and also lets "more" be tapped again.
     */
    public void search(String word) {
        pendingRequests.clear();
        String searchQuery = buildSearchParams(
                word,
                0
        );
        // An empty query, from a null or empty word, skips the network and shows the channel list,
        // freshly loaded from ForumAccess.
        if (searchQuery.length() == 0) {
            showResults(
                    false,
                    true,
                    loadChannels()
            );
            return;
        }

        // The base API URL is built from the configured server, and the query fragment is appended
        // to it. PagedSearchTask builds its URL the same way.
        String searchUrl = Logger.buildApiUrl(
                ServerConfig.getServerUrl()
        );
        searchUrl = searchUrl + searchQuery;
        Log.debug(TAG, "solr="+searchUrl);

        SearchTask task = new SearchTask(
                searchUrl,
                "Поиск",
                "search params=" + searchQuery,
                activity,
                word,
                this
        );

        task.execute();
    }

    /**
     * The text is always set, but the layout is shown only when show is true. Showing hides both
     * lists. Hiding does not make a list visible again, because showResults sets list visibility
     * before it calls this.
     */
    public void showEmptyState(boolean show, String text) {
        if ((emptyLayout != null) && (emptyText != null)) {
            emptyText.setText(text);
            emptyLayout.setVisibility(show ? View.VISIBLE : View.GONE);
            if (show) {
                if (channelsList != null) {
                    channelsList.setVisibility(View.GONE);
                }
                if (searchResultsList != null) {
                    searchResultsList.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * isSearchMode chooses which list is visible. With needUpdateData the items are copied into
     * that list's backing array on the UI thread. Without it, search mode uses items only for the
     * empty check, and channel mode ignores them.
     */
    public void showResults(
            final boolean isSearchMode,
            boolean needUpdateData,
            final ArrayList<ApplicationItem> items
    ) {
        if ((channelsList != null) && (searchResultsList != null)) {
            boolean isEmpty = true;
            String text = "";
            if (isSearchMode) {
                // In search mode items must be non-null, as it is read directly for the empty
                // check.
                isEmpty = (items.size() == 0);
                text = "Не найдено ни одного канала";
                channelsList.setVisibility(View.GONE);
                searchResultsList.setVisibility(View.VISIBLE);
                if (needUpdateData) {
                    BaseActivity.runOnUi(
                            activity,
                            new Runnable() {
                                @Override
                                public void run() {
                                    searchResults.clear();
                                    searchResults.addAll(items);
                                    if (searchAdapter != null) {
                                        searchAdapter.notifyDataSetChanged();
                                    }
                                    // After new hits the list returns to its first row, so a new
                                    // query does not open partway down.
                                    searchResultsList.setSelection(0);
                                }
                            }
                    );
                }
            } else {
                // In channel mode the empty check reads the current channels, not the items that
                // the UI thread is about to copy.
                isEmpty = (channels.size() == 0);
                text = "Нет доступных каналов";
                searchResultsList.setVisibility(View.GONE);
                channelsList.setVisibility(View.VISIBLE);
                if (needUpdateData) {
                    BaseActivity.runOnUi(
                            activity,
                            new Runnable() {
                                @Override
                                public void run() {
                                    channels.clear();
                                    channels.addAll(items);
                                    if (channelsAdapter != null) {
                                        channelsAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                    );
                }
            }
            showEmptyState(
                    isEmpty,
                    text
            );
        }

    }

    /**
     * Called by SearchTask on success. Clearing both avatar maps means the new hits load their
     * images afresh. A null list becomes an empty one, which shows the not-found text.
     */
    public void refreshResults(ArrayList<ApplicationItem> applications) {
        imageCache.clear();
        avatarKeys.clear();
        showResults(
                true,
                true,
                (applications == null) ? new ArrayList<ApplicationItem>() : applications
        );
    }

    /**
     * Fetches a later page of hits for one word and offset. It carries a request id, so the owner
     * can drop the page if a newer search has started. The thread tag is taken from the owner's
     * activity at construction and brackets the background work.
     */
    public static class PagedSearchTask extends BackgroundTask {

        private String errorMessage = "";
        private String title = "";
        private String info = "";
        private BaseActivity activity;
        private String word = "";
        private int offset = 0;
        private ManageForumsController owner;
        private ArrayList<ApplicationItem> results = new ArrayList<ApplicationItem>();
        private String userId = null;
        private String requestId = null;

        public PagedSearchTask(
                String taskTitle,
                String taskInfo,
                BaseActivity baseActivity,
                String searchWord,
                ManageForumsController managerObject,
                int _offset,
                String _requestId
        ) {
            title = taskTitle;
            info = taskInfo;
            activity = baseActivity;
            word = searchWord;
            owner = managerObject;
            if ((owner != null) && (owner.activity != null)) {
                userId = owner.activity.getThreadTag();
            }
            offset = _offset;
            requestId = _requestId;
        }

        /**
         * Checked before the request and before results are delivered. With a dead activity the
         * task does nothing.
         */
        @Override
        public boolean isActive() {
            return BaseActivity.isActivityAlive(activity);
        }

        /**
         * Resets the error and the results, so the fields reflect only this run.
         */
        @Override
        protected void onPreExecute() {
            errorMessage = "";
            results.clear();
        }

        /**
         * The outcome is passed to onPostExecute through errorMessage: an empty string means
         * success and results hold the page. The URL is built with the same parameters as the
         * first page, and only the offset differs.
         */
        @Override
        protected Void doInBackground(Void ... params) {
            if (!isActive()) {
                return null;
            }
            ThreadTagger.begin(userId);
            String solrUrl = "";
            try {
                solrUrl = ServerConfig.getServerUrl();
                solrUrl = Logger.buildApiUrl(solrUrl);
                solrUrl = solrUrl + buildSearchParams(word,offset);
                URL address = new URL(solrUrl);
                HttpURLConnection connection = (HttpURLConnection)address.openConnection();
                ConnectionConfigurer.configure(
                        connection
                );
                connection.setRequestMethod("GET");
                connection.setRequestProperty("charset", "utf-8");
                connection.setUseCaches(false);
                int responseCode = connection.getResponseCode();
                // Only status 200 is read as a success. Any other code becomes an error message,
                // and the response is logged.
                if (responseCode == 200) {
                    String ansver = StringUtils.readStream(
                            connection.getInputStream()
                    );
                    errorMessage = parseResults(ansver);
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        Log.warn(TAG,String.format("parse error=%s url=%s text=%s", errorMessage, solrUrl, ansver));
                    }
                } else {
                    errorMessage = "Неправильный код ответа = " + String.valueOf(responseCode);
                    Log.warn(TAG,String.format("responseCode error=%s url=%s search_info=%s", errorMessage, solrUrl, info));
                    Log.logErrorResponse(connection);
                }
            } catch (IOException e) {
                Log.exception(e);
                Log.warnException(TAG,String.format("exception sending %s url=%s",info,solrUrl),e);
                // A failed connection or read becomes a search-error message that onPostExecute
                // shows as a toast.
                errorMessage = "Ошибка поиска"+StringUtils.withDetails(
                        " - не удалось сделать запрос на сервер"
                );
            } finally {
                // The thread tag is ended in finally, so it is closed even when the request
                // throws.
                ThreadTagger.end(userId);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // An empty message means success, and only then are the results passed to the owner.
            // Otherwise the request id is released and the message is shown as a toast.
            if (isActive()) {
                if (errorMessage.length() == 0) {
                    if (owner != null) {
                        owner.onSearchResults(results, requestId);
                    }
                } else {
                    if (owner != null) {
                        // The "more" row stays in the list on failure, and releasing the id lets
                        // the user tap it again to retry.
                        owner.pendingRequests.remove(requestId);
                    }
                    Toast.makeText(
                            activity,
                            errorMessage,
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
        }

        /**
         * Fills results and returns an error text, or an empty string on success. A non-empty
         * "error" from the server is returned as it stands. A missing "data" array or a "numfound"
         * of zero or less gives the no-data text. Any exception while reading, including invalid
         * JSON, gives the bad-format text.
         */
        public String parseResults(String ansver) {
            try {
                results.clear();
                JSONObject jSearchResults = new JSONObject(ansver);
                String error = JsonUtils.getString(
                        jSearchResults,
                        "error",
                        ""
                );
                if (error.length() > 0) {
                    return error;
                }
                JSONArray data = JsonUtils.getArray(
                        jSearchResults,
                        "data",
                        null
                );
                int num_found = JsonUtils.getInt(
                        jSearchResults,
                        "numfound",
                        0
                );
                if (data != null) {
                    if (num_found > 0) {
                        for (int i = 0; i < data.length(); i++) {
                            // Elements that are not objects are skipped but still counted in
                            // data.length(), which the paging arithmetic below uses.
                            Object element = data.get(i);
                            if (element instanceof JSONObject) {
                                JSONObject jElement = (JSONObject)element;
                                String name = JsonUtils.getString(
                                        jElement,
                                        "name",
                                        ""
                                );
                                String title = JsonUtils.getString(
                                        jElement,
                                        "subname",
                                        ""
                                );
                                String bitmap_url = JsonUtils.getString(
                                        jElement,
                                        "avatar",
                                        ""
                                );
                                String id = JsonUtils.getString(
                                        jElement,
                                        "id",
                                        ""
                                );
                                String team_size = JsonUtils.getString(
                                        jElement,
                                        "numFound",
                                        ""
                                );
                                String forum_id = JsonUtils.getString(
                                        jElement,
                                        "forum",
                                        ""
                                );

                                int chatter_type = -1;
                                int forum_cluster = -1;
                                // A non-empty "forum" value is parsed as the id and paired with
                                // the fixed type 9. Otherwise both the id and the type come from
                                // parsing the "id" string with ContactItem.parseKey.
                                if (forum_id.length() > 0) {
                                    forum_cluster = StringUtils.parseInt(
                                            forum_id,
                                            -1
                                    );
                                    chatter_type = 9;
                                } else {
                                    Logger.ElementPosition users_key =
                                            ContactItem.parseKey(id);
                                    forum_cluster = users_key.id;
                                    chatter_type = users_key.type;
                                }
                                StringUtils.parseInt(
                                        team_size,
                                        -1
                                );
                                // A row is kept only when both its id and its type are
                                // non-negative. For example, a "forum" value of "abc" parses to -1
                                // and the row is dropped.
                                if ((forum_cluster >= 0) && (chatter_type >= 0)) {
                                    ApplicationItem temp = new ApplicationItem(
                                            null,
                                            forum_cluster,
                                            chatter_type,
                                            name,
                                            title,
                                            bitmap_url
                                    );
                                    results.add(temp);
                                }
                            }
                        }
                        // Items still left after this page, counting every row returned, kept by
                        // the filter or not. Example: numfound 75, offset 30 and 30 returned rows
                        // leave 15, so a "more" row is added with offset 60. When nothing is left,
                        // no "more" row is added and paging ends.
                        int left = num_found - (offset + data.length());
                        if (left > 0) {
                            // Placeholder row with id and type -1 and empty texts. Only isMore,
                            // offset and word mark it. The click listener and onSearchResults
                            // recognise it by isMore.
                            ApplicationItem more_item = new ApplicationItem(
                                    null,
                                    -1,
                                    -1,
                                    "",
                                    "",
                                    ""
                            );
                            more_item.isMore = true;
                            more_item.offset = offset + data.length();
                            more_item.word = word;
                            results.add(more_item);
                        }
                    } else {
                        // No hits is reported as an error, so a page with nothing left shows a
                        // toast instead of being appended.
                        return "Нет данных";
                    }
                } else {
                    return "Нет данных";
                }
            } catch (Exception e) {
                Log.exception(e);
                Log.warnException(TAG, "error parseResponse()=" + ansver, e);
                return "Неправильный формат ответа";
            }
            return "";
        }
    }

    /**
     * Fetches the first page for a word from a URL that search has already built. On success
     * refreshResults replaces the whole result list. On failure a toast is shown and the list is
     * left as it was. It carries no request id, so pendingRequests does not filter its result.
     */
    public static class SearchTask extends BackgroundTask {

        private String errorMessage = "";
        private String url;
        private String title = "";
        private String info = "";
        private BaseActivity activity;
        private String word = "";
        private ManageForumsController owner;
        private ArrayList<ApplicationItem> results = new ArrayList<ApplicationItem>();
        private String userId = null;

        /**
         * Captures the owner's thread tag here, as PagedSearchTask does, for use on the background
         * thread.
         */
        public SearchTask(
                String searchUrl,
                String taskTitle,
                String taskInfo,
                BaseActivity baseActivity,
                String searchWord,
                ManageForumsController managerObject
        ) {
            url = searchUrl;
            title = taskTitle;
            info = taskInfo;
            activity = baseActivity;
            word = searchWord;
            owner = managerObject;
            if ((owner != null) && (owner.activity != null)) {
                userId = owner.activity.getThreadTag();
            }
        }

        /**
         * A dead activity means no request is sent and no result is shown.
         */
        @Override
        public boolean isActive() {
            return BaseActivity.isActivityAlive(activity);
        }

        @Override
        protected void onPreExecute() {
            errorMessage = "";
            results.clear();
        }

        /**
         * Same request, status handling and error texts as PagedSearchTask, but with the URL
         * passed in.
         */
        @Override
        protected Void doInBackground(Void ... params) {
            if (!isActive()) {
                return null;
            }
            ThreadTagger.begin(userId);
            try {
                URL address = new URL(url);
                HttpURLConnection connection = (HttpURLConnection)address.openConnection();
                ConnectionConfigurer.configure(
                        connection
                );
                connection.setRequestMethod("GET");
                connection.setRequestProperty("charset", "utf-8");
                connection.setUseCaches(false);
                int responseCode = connection.getResponseCode();
                if (responseCode == 200) {
                    String ansver = StringUtils.readStream(
                            connection.getInputStream()
                    );
                    errorMessage = parseResults(ansver);
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        Log.warn(TAG,String.format("parse error=%s url=%s text=%s", errorMessage, url, ansver));
                    }
                } else {
                    errorMessage = "Неправильный код ответа = " + String.valueOf(responseCode);
                    Log.warn(TAG,String.format("responseCode error=%s url=%s search_info=%s", errorMessage, url, info));
                    Log.logErrorResponse(connection);
                }
            } catch (IOException e) {
                Log.exception(e);
                Log.warnException(TAG,String.format("exception sending %s url=%s",info,url),e);
                errorMessage = "Ошибка поиска" + StringUtils.withDetails(
                        " - не удалось сделать запрос на сервер"
                );
            } finally {
                // Ends the thread tag even if the request failed.
                ThreadTagger.end(userId);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // An empty error message is success. The parsed hits, possibly ending with a "more"
            // row, replace the current results.
            if (isActive()) {
                if (errorMessage.length() == 0) {
                    if (owner != null) {
                        owner.refreshResults(results);
                    }
                } else {
                    Toast.makeText(
                            activity,
                            errorMessage,
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
        }

        /**
         * Maps rows in the same way as PagedSearchTask.parseResults, with the same error texts for
         * a server error, no data and a bad format. Only the "more" row rule below differs.
         */
        public String parseResults(String ansver) {
            try {
                results.clear();
                JSONObject jSearchResults = new JSONObject(ansver);
                String error = JsonUtils.getString(
                        jSearchResults,
                        "error",
                        ""
                );
                if (error.length() > 0) {
                    return error;
                }
                JSONArray data = JsonUtils.getArray(
                        jSearchResults,
                        "data",
                        null
                );
                int num_found = JsonUtils.getInt(
                        jSearchResults,
                        "numfound",
                        0
                );
                if (data != null) {
                    if (num_found > 0) {
                        for (int i = 0; i < data.length(); i++) {
                            Object element = data.get(i);
                            if (element instanceof JSONObject) {
                                JSONObject jElement = (JSONObject)element;
                                String name = JsonUtils.getString(
                                        jElement,
                                        "name",
                                        ""
                                );
                                String title = JsonUtils.getString(
                                        jElement,
                                        "subname",
                                        ""
                                );
                                String bitmap_url = JsonUtils.getString(
                                        jElement,
                                        "avatar",
                                        ""
                                );
                                String id = JsonUtils.getString(
                                        jElement,
                                        "id",
                                        ""
                                );
                                String team_size = JsonUtils.getString(
                                        jElement,
                                        "numFound",
                                        ""
                                );
                                String forum_id = JsonUtils.getString(
                                        jElement,
                                        "forum",
                                        ""
                                );

                                int chatter_type = -1;
                                int forum_cluster = -1;
                                if (forum_id.length() > 0) {
                                    forum_cluster = StringUtils.parseInt(
                                            forum_id,
                                            -1
                                    );
                                    chatter_type = 9;
                                } else {
                                    Logger.ElementPosition users_key =
                                            ContactItem.parseKey(id);
                                    forum_cluster = users_key.id;
                                    chatter_type = users_key.type;
                                }
                                StringUtils.parseInt(
                                        team_size,
                                        -1
                                );
                                if ((forum_cluster >= 0) && (chatter_type >= 0)) {
                                    ApplicationItem temp = new ApplicationItem(
                                            null,
                                            forum_cluster,
                                            chatter_type,
                                            name,
                                            title,
                                            bitmap_url
                                    );
                                    results.add(temp);
                                }
                            }
                        }
                        // The first page adds a "more" row only when the total is above
                        // SOLR_LIMIT. Its offset is the count of returned rows, so with numfound 45
                        // and 30 returned rows the next page starts at 30, whether or not a row
                        // was dropped by the filter.
                        if (num_found > SOLR_LIMIT) {
                            ApplicationItem more_item = new ApplicationItem(
                                    null,
                                    -1,
                                    -1,
                                    "",
                                    "",
                                    ""
                            );
                            more_item.isMore = true;
                            more_item.offset = data.length();
                            more_item.word = word;
                            results.add(more_item);
                        }
                    } else {
                        return "Нет данных";
                    }
                } else {
                    return "Нет данных";
                }
            } catch (Exception e) {
                Log.exception(e);
                Log.warnException(TAG, "error parseResponse()=" + ansver, e);
                return "Неправильный формат ответа";
            }
            return "";
        }
    }

}
