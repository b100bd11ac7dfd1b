/*
 * Loads one element's marks and folders from the database on a background task, filters them by
 * flag, reminder state, favourites and open folder, and shows them in a list that an in-memory
 * text search can narrow further. The constructor stores the element and the start options, and
 * bindViews wires the views and then makes the first load, so the other instance methods expect
 * bindViews to have run. Every load refills marks, and applySearch copies the rows to show into
 * shownMarks, the list the adapter draws from. The panel at the bottom keeps a flag, a reminder
 * and pictures for the next mark it sends. The static helpers map flag numbers to names and icons
 * and build the Intent that opens a mark in the editor.
 */
package app.element.tabs;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;

import app.adapters.FilterAdapter;
import app.adapters.FilterItem;
import app.adapters.MarkItem;
import app.adapters.MarkListAdapter;
import app.animation.AttachmentCollector;
import app.animation.BackgroundTask;
import app.animation.ContextMenus;
import app.animation.CreateFolderDialog;
import app.animation.ReminderDialogs;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;
import app.db.Database;
import app.db.Queries;
import app.favorites.FavoriteChecker;
import app.marks.BaseMarksFragment;
import contacts.ContactItem;
import elements.ElementFactory;
import listeners.ElementClickListener;
import logging.Logger;
import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.DialogActivity;
import ru.talvovan.app_288000005793.R;
import ru.talvovan.app_288000005793.utils.ConfirmDialog;
import ru.talvovan.app_288000005793.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000005793.utils.FlowLayout;
import strings.StringUtils;

/**
 * The marks of one element (or user): the list with its folders, the flag, reminder and
 * favourites filters, the search in the list, a panel that adds a mark, and the static helpers
 * the marks screens share (flag icons and names, opening a mark in the editor).
 */
public class ElementMarksController {

    /** The request code the editor is started with; its hosts reload on its result. */
    public static final int EDIT_MARK_REQUEST = 3113;
    /** The request code of the gallery's picker for a picture of the panel's next mark. */
    public static final int PICK_PICTURE_REQUEST = 3114;

    /**
     * Indexed by flag number: 0 is no flag, 1 to 5 are the colours (red, orange, green, blue,
     * violet), and FLAG_ICONS below follows the same order.
     */
    private static final String[] FLAG_NAMES = {"Без флажка", "Красный", "Оранжевый", "Зелёный", "Синий", "Фиолетовый"};
    private static final String[] FLAG_ICONS = {"vmg_mark_flag_none", "vmg_mark_flag_red", "vmg_mark_flag_orange",
            "vmg_mark_flag_green", "vmg_mark_flag_blue", "vmg_mark_flag_violet"};

    /**
     * Called when the gallery picker needs storage access that has not been granted; the grant
     * comes back through onRequestPermissionsResult.
     */
    public interface PermissionRequester {
        void requestPermission();
    }

    /**
     * Run by changeFiltersForMarkToBeVisible before it reloads this list.
     */
    public interface ReloadCallback {
        void reload();
    }

    /** The same provider as listeners.PointProvider, under the name the marks fragments use. */
    public interface PointProvider extends listeners.PointProvider {
    }

    /**
     * Receives the kind and id of a mark's contact when the list's third row action is used.
     */
    public interface MarkActionListener {
        void onMarkAction(int elementType, int elementId);
    }

    /** Newest change first. */
    public static class MarkComparator implements Comparator<MarkItem> {
        /**
         * Sorts on dateModify descending, then on incrementId descending; for example marks with
         * dateModify 20 and 10 come out 20 first, and two with equal dates put the larger
         * incrementId first.
         */
        @Override
        public int compare(MarkItem a, MarkItem b) {
            if (a.dateModify != b.dateModify) return Integer.compare(b.dateModify, a.dateModify);
            return Integer.compare(b.incrementId, a.incrementId);
        }
    }

    // ---- flags, reminders and opening marks (shared by the marks screens) ----

    private static int flagIndex(int flag) {
        // Any flag outside 0 to 5 falls back to 0, so a flag of 7 or -1 gets the "no flag" name
        // and icon instead of an index error.
        return (flag >= 0 && flag < FLAG_NAMES.length) ? flag : 0;
    }

    /** The drawable name of a flag. */
    public static String flagIconName(int flag, boolean large) {
        // The large argument does not change the result; both sizes give the same name.
        return FLAG_ICONS[flagIndex(flag)];
    }

    /** The drawable of a flag. */
    public static String getRepeatIcon(int flag, boolean large) {
        // Prefixes the flag's drawable name with "@drawable;" so it can go wherever this code
        // passes such icon strings, for example to ResourceUtils.getDrawable.
        return "@drawable;" + flagIconName(flag, large);
    }

    /**
     * The name in FLAG_NAMES for the flag, with out-of-range flags read as 0.
     */
    public static String getRepeatLabel(int flag) {
        return FLAG_NAMES[flagIndex(flag)];
    }

    /** The name of a flag in the filter, where 0 stands for every flag. */
    public static String getCategoryTitle(int categoryId, boolean inFilter) {
        // Outside the filter, 0 reads as "no flag" like any other flag.
        return (inFilter && categoryId == 0) ? "Все" : getRepeatLabel(categoryId);
    }

    /** The drawable of a reminder state: none, set, or due. */
    public static String getStatusTitle(boolean set, boolean due) {
        return set ? (due ? "@drawable;vmg_alarm" : "@drawable;vmg_clock_color") : "@drawable;vmg_alarm_inactive";
    }

    /** The reminder icon of a mark: set or not. */
    public static String getFlagIcon(boolean set, boolean active) {
        return set ? "@drawable;vmg_clock_color" : "@drawable;vmg_clock_empty";
    }

    /** The icon of the "all" row of the flag filter: the flags in use, one over another. */
    public static String joinCategoryIds(ArrayList<Integer> ids) {
        // Starts from the empty drawable and adds one layer for each positive id; for example [0,
        // 2, 5] gives "@drawable;vmg_empty;vmg_mark_flag_orange;vmg_mark_flag_violet". Null and 0
        // ids add nothing.
        StringBuilder sb = new StringBuilder("@drawable;vmg_empty");
        for (Integer id : ids) {
            if (id != null && id > 0) sb.append(';').append(flagIconName(id, false));
        }
        return sb.toString();
    }

    /** The icon of the "all" row of the reminder filter: the most pressing state found. */
    public static String joinStatusIds(ArrayList<Integer> ids) {
        // The status ids are 1 for a set reminder and 2 for a due one: [2] or [1, 2] give the due
        // icon, [1] the set icon, and an empty list the inactive icon.
        return getStatusTitle(ids.contains(1) || ids.contains(2), ids.contains(2));
    }

    /** Opens the mark in the editor (a new mark of the element when mark is null). */
    public static void openMarkEditor(BaseActivity activity, MarkItem mark, ContactItem element, String tag) {
        // Does nothing without an activity or an element; the result comes back under
        // EDIT_MARK_REQUEST, which onActivityResult answers with a reload.
        if (activity == null || element == null) return;
        BaseActivity.startActivityForResultSafe(activity, editorIntent(activity, mark, element), EDIT_MARK_REQUEST, tag);
    }

    /** The Intent that opens the mark (a new mark of the element when mark is null) in the editor. */
    public static Intent editorIntent(Context context, MarkItem mark, ContactItem element) {
        // Named, not referenced: the editor's class is built on this one.
        Intent intent = new Intent().setClassName(context, "ru.talvovan.app_288000005793.MarkEditActivity");
        // The element always goes in as its kind and id key. The mark extras below are added only
        // for an existing mark, so the editor opens on a blank mark when mark is null.
        intent.putExtra("bundle_param_element", ContactItem.makeKey(element.getKind(), element.getId()));
        if (mark != null) {
            intent.putExtra("mark_increment_id", mark.incrementId);
            intent.putExtra("mark_ser_id", mark.serId);
            intent.putExtra("mark_num_id", mark.numId);
            intent.putExtra("mark_flag", mark.flag);
            intent.putExtra("mark_reminder", mark.reminder);
            // A mark without a periodic reminder sends an empty string rather than null.
            String periodic = FavoriteChecker.getPeriodicReminder(mark.serId, mark.numId);
            intent.putExtra("mark_periodic_reminder", periodic == null ? "" : periodic);
            intent.putExtra("mark_date_modify", mark.revision);
            intent.putExtra("mark_text", mark.text);
            intent.putExtra("mark_folder_id", mark.folderId);
        }
        return intent;
    }

    /**
     * Builds the element from its id and type and opens the mark in the editor through
     * openMarkEditor.
     */
    public static void openMarkDetails(BaseActivity activity, MarkItem mark, int elementType, int elementId, String tag,
                                       Object extra) {
        openMarkEditor(activity, mark, ElementFactory.create(elementId, elementType), tag);
    }

    /** Opens the element's marks in the folder of the mark. */
    public static void openMarkFolder(BaseActivity activity, MarkItem mark) {
        // Uses the mark's own contact and folder, not this controller's element.
        BaseActivity.openFolder(activity, mark.contact, mark.folderId, false);
    }

    // ---- one element's marks ----

    public int elementId;
    public int elementType;
    /**
     * Greater than 0 when a folder is open; -1 or 0 means the top level, where the folders are
     * listed above the marks that have no folder.
     */
    public int folderId;

    private final BaseActivity activity;
    private final BaseMarksFragment fragment;
    private final ContactItem element;
    /**
     * The mark to open once the first matching load finishes, found by its ser and num ids;
     * openStartMark sets it to null after it is used.
     */
    private Logger.ElementPosition startMark;
    /**
     * The other way to name the start mark, by its incrementId; a negative value means none, and
     * openStartMark sets it to -1 after use.
     */
    private int startIncrementId;
    /**
     * When true, the list starts on the reminder filter set to due reminders.
     */
    private boolean tryOpenReminder;
    /**
     * Never null: the constructor and setSearchString turn null into an empty string, and
     * applySearch lowercases it without a check.
     */
    private String searchString;
    private final ElementClickListener elementClickListener;
    private final ReloadCallback reloadCallback;
    private final PointProvider pointProvider;
    private final MarkActionListener markActionListener;
    private final PermissionRequester permissionRequester;
    private final int permissionCode;

    /**
     * Every row of the last completed load, folder rows first; it is replaced only in
     * onPostExecute on the main thread.
     */
    private final ArrayList<MarkItem> marks = new ArrayList<>();
    /**
     * The adapter holds this list itself, so applySearch must clear and refill it in place;
     * assigning a new list would leave the adapter showing the old one.
     */
    private final ArrayList<MarkItem> shownMarks = new ArrayList<>();
    private MarkListAdapter adapter;
    /**
     * A flag number from FavoriteChecker.getCategoryIdForIndex; 0 shows every flag.
     */
    private int flagFilter = 0;
    /**
     * 0 shows all marks, 1 those with a reminder set, and 2 those whose reminder time has passed.
     */
    private int statusFilter = 0;
    private boolean favoritesOnly = false;
    /**
     * Position of the current search hit in shownMarks, or -1 when no search counter is shown.
     */
    private int matchIndex = -1;

    private LinearLayout searchLayout;
    private LinearLayout filterLayout;
    private EditText searchText;
    private LinearLayout searchNavigationLayout;
    private TextView searchNavigationText;
    private LinearLayout dropFiltersLayout;
    private Spinner flagSpinner;
    private Spinner statusSpinner;
    private ImageView favoriteImg;
    private ScrollView noMarksView;
    private TextView noMarksCaption;
    private LinearLayout listLayout;
    private ListView listView;
    private EditTextWithKeyPrelistener markText;
    private LinearLayout preloaderLayout;
    // the flag and reminder (seconds, 0 none) the panel gives the next mark it sends
    private int sendFlag = 0;
    private int sendReminder = 0;
    private ImageButton sendFlagBtn;
    private ImageButton sendReminderBtn;
    private TextView sendReminderText;
    // the pictures (their URIs) the panel's next mark carries, and their previews
    private final ArrayList<String> sendPictures = new ArrayList<>();
    private FlowLayout sendPicturesPanel;

    public ElementMarksController(BaseActivity activity, BaseMarksFragment fragment, int elementId, int elementType, int folderId,
                                  Logger.ElementPosition startMark, int startIncrementId, boolean tryOpenReminder,
                                  String searchString, int permissionCode, ElementClickListener elementClickListener,
                                  PermissionRequester permissionRequester, ReloadCallback reloadCallback,
                                  PointProvider pointProvider, MarkActionListener markActionListener) {
        this.activity = activity;
        this.fragment = fragment;
        this.elementId = elementId;
        this.elementType = elementType;
        this.folderId = folderId;
        this.startMark = startMark;
        this.startIncrementId = startIncrementId;
        this.tryOpenReminder = tryOpenReminder;
        this.searchString = searchString == null ? "" : searchString;
        this.elementClickListener = elementClickListener;
        this.reloadCallback = reloadCallback;
        this.pointProvider = pointProvider;
        this.markActionListener = markActionListener;
        this.permissionRequester = permissionRequester;
        this.permissionCode = permissionCode;
        // The element is built once here and reused for every query, editor Intent and new mark.
        this.element = ElementFactory.create(elementId, elementType);
    }

    /**
     * Must run once before the other instance methods, since they use the views stored here. It
     * ends with the first reload.
     */
    public void bindViews(LinearLayout alarmsLayout, ImageView alarmImage, TextView alarmCaption,
                          RelativeLayout alarmAnimationLayout, TextView alarmAnimationCountText, LinearLayout baseLayout,
                          LinearLayout filterLayout, LinearLayout dropFiltersImgLayout, ImageView dropFiltersImg,
                          LinearLayout colorFilterLayout, Spinner colorFilter, ImageView colorFilterImage,
                          LinearLayout reminderFilterLayout, Spinner reminderFilter, ImageView reminderFilterImage,
                          LinearLayout searchBtnLay, ImageView searchBtnFromFilters, LinearLayout searchLayout,
                          ImageView searchBtn, LinearLayout searchEditLayout, EditText searchText, ImageView searchProgress,
                          LinearLayout searchBtnDefaultLayout, ImageView searchBtnDefault, LinearLayout searchNavigationLayout,
                          TextView searchNavigationText, ImageView searchNavigationNextBtn, ImageView searchNavigationPrevBtn,
                          LinearLayout searchCloseLay, ImageView searchClose, ScrollView noMarksScrollView,
                          LinearLayout noMarksTotalLayout, LinearLayout noMarksCaptionTopLayout,
                          LinearLayout noMarksReminderLayout, TextView noMarksReminderMessage,
                          TextView noMarksReminderButtonHide, TextView noMarksCaptionText, LinearLayout noMarksAddMarkLayout,
                          TextView noMarksAddMarkAddText, LinearLayout noMarksDummyBottomLayout,
                          TextView noMarksCaptionTextInvisible, LinearLayout listViewLayout,
                          LinearLayout listViewUpFolderLayout, LinearLayout listViewCopyCutLayout, ListView listView,
                          LinearLayout sendMarkPanel, Spinner dummySpinner, ImageButton btnFlag, ImageButton btnReminder,
                          LinearLayout markTextLayout, EditTextWithKeyPrelistener markText, ImageView menuImg,
                          LinearLayout btnSendLayout, ImageView btnSend, TextView sendMarkPanelReminderText,
                          ScrollView sendAttachmentsScrollView, FlowLayout sendAttachmentsPanel, Object unused,
                          ImageView addMarkImg, LinearLayout preloaderLayout, ImageView preloaderImageView,
                          LinearLayout favoriteLayout, ImageView favoriteImg) {
        this.searchLayout = searchLayout;
        this.filterLayout = filterLayout;
        this.searchText = searchText;
        this.searchNavigationLayout = searchNavigationLayout;
        this.searchNavigationText = searchNavigationText;
        this.dropFiltersLayout = dropFiltersImgLayout;
        this.flagSpinner = colorFilter;
        this.statusSpinner = reminderFilter;
        this.favoriteImg = favoriteImg;
        this.noMarksView = noMarksScrollView;
        this.noMarksCaption = noMarksCaptionText;
        this.listLayout = listViewLayout;
        this.listView = listView;
        this.markText = markText;
        this.preloaderLayout = preloaderLayout;

        ArrayList<FilterItem> flagItems = new ArrayList<>();
        // Six rows, one for each flag from getCategoryIdForIndex, with flag 0 titled as "all".
        for (int i = 0; i < 6; i++) {
            int flag = FavoriteChecker.getCategoryIdForIndex(i);
            flagItems.add(new FilterItem(getCategoryTitle(flag, true), getRepeatIcon(flag, false), false,
                    getRepeatIcon(flag, false), false));
        }
        colorFilter.setAdapter(new FilterAdapter(activity, flagItems, activity));
        ArrayList<FilterItem> statusItems = new ArrayList<>();
        // Row positions 0, 1 and 2 are the statusFilter values themselves; SpinnerListener uses
        // the position directly.
        statusItems.add(new FilterItem("Все", getStatusTitle(false, false), false, getStatusTitle(false, false), false));
        statusItems.add(new FilterItem("Установлен", getStatusTitle(true, false), false, getStatusTitle(true, false), false));
        statusItems.add(new FilterItem("Активен", getStatusTitle(true, true), true, getStatusTitle(true, true), true));
        reminderFilter.setAdapter(new FilterAdapter(activity, statusItems, activity));
        // The selection is set before the listener is attached. When Android later reports this
        // selection to the listener, its value already equals statusFilter, so no second load is
        // started.
        if (tryOpenReminder) {
            statusFilter = 2;
            reminderFilter.setSelection(2, false);
        }
        colorFilter.setOnItemSelectedListener(new SpinnerListener(true));
        reminderFilter.setOnItemSelectedListener(new SpinnerListener(false));

        View.OnClickListener resetFilters = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetFilters();
            }
        };
        dropFiltersImgLayout.setOnClickListener(resetFilters);
        dropFiltersImg.setOnClickListener(resetFilters);
        View.OnClickListener toggleFavorites = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching favourites on or off reloads from the database, because the favourite
                // check runs inside the load and not in applySearch.
                favoritesOnly = !favoritesOnly;
                updateFavoriteIcon();
                reload();
            }
        };
        favoriteLayout.setOnClickListener(toggleFavorites);
        favoriteImg.setOnClickListener(toggleFavorites);
        updateFavoriteIcon();

        View.OnClickListener openSearch = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSearchVisible(true);
            }
        };
        searchBtnLay.setOnClickListener(openSearch);
        searchBtnFromFilters.setOnClickListener(openSearch);
        View.OnClickListener closeSearch = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSearchVisible(false);
            }
        };
        searchCloseLay.setOnClickListener(closeSearch);
        searchClose.setOnClickListener(closeSearch);
        // Typing filters the loaded marks again in memory without a new query. setText calls on
        // searchText also pass through here.
        ViewUtils.onTextChanged(searchText, () -> {
            searchString = searchText.getText().toString();
            applySearch();
        });
        // moveToMatch ignores positions outside shownMarks, so next on the last hit and previous
        // on the first do nothing.
        searchNavigationNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveToMatch(matchIndex + 1);
            }
        });
        searchNavigationPrevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveToMatch(matchIndex - 1);
            }
        });

        // The adapter's callbacks: a tap on a view tagged with a mark opens its menu, the open
        // action goes to openItem, and the third action passes the mark's contact to
        // markActionListener.
        adapter = new MarkListAdapter(activity, shownMarks, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v != null && v.getTag() instanceof MarkItem) showMarkMenu((MarkItem) v.getTag(), v);
            }
        }, new MarkListAdapter.OnMarkActionListener() {
            @Override
            public void onAction(MarkItem item) {
                openItem(item);
            }
        }, new MarkListAdapter.OnMarkActionListener() {
            @Override
            public void onAction(MarkItem item) {
                // Marks without a contact are skipped, since the listener needs a kind and an id.
                if (item != null && item.contact != null) {
                    markActionListener.onMarkAction(item.contact.getKind(), item.contact.getId());
                }
            }
        }, null, null, null, fragment, false);
        listView.setAdapter(adapter);

        // Adding through the editor opens a blank mark for this element; the new mark shows after
        // the editor's result starts a reload.
        View.OnClickListener newMark = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMarkEditor(activity, null, element, "emrc:add_mark");
            }
        };
        addMarkImg.setOnClickListener(newMark);
        noMarksAddMarkLayout.setOnClickListener(newMark);
        noMarksAddMarkAddText.setText("Добавить пометку");
        noMarksAddMarkAddText.setOnClickListener(newMark);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMark();
            }
        });
        this.sendFlagBtn = btnFlag;
        this.sendReminderBtn = btnReminder;
        this.sendReminderText = sendMarkPanelReminderText;
        this.sendPicturesPanel = sendAttachmentsPanel;
        menuImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSendMenu(v);
            }
        });
        btnFlag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSendFlagMenu(v);
            }
        });
        btnReminder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog starts from the panel's current reminder in seconds, and is marked as
                // editing when a reminder is already set.
                ReminderDialogs.showReminderDialog(ElementMarksController.this.activity, sendReminder, null, sendReminder > 0,
                        new ReminderDialogs.ReminderCallback() {
                            @Override
                            public void onReminderResult(int resultCode, int seconds, String reminderKey) {
                                // Result 0 sets the chosen time and result 1 clears it; other
                                // results leave the panel unchanged. The flag is kept either way.
                                if (resultCode == 0 || resultCode == 1) setSendState(sendFlag, resultCode == 0 ? seconds : 0);
                            }
                        });
            }
        });
        // The search bar starts hidden, so a start search string has to open it explicitly.
        sendMarkPanel.setVisibility(View.VISIBLE);
        searchLayout.setVisibility(View.GONE);
        // Setting the text also fires the text-change listener, which stores the string again and
        // runs applySearch before any marks are loaded.
        if (searchString.length() > 0) {
            setSearchVisible(true);
            searchText.setText(searchString);
        }
        if (elementClickListener != null) elementClickListener.onElementClick(element, elementType);
        // The first load; it also opens the start mark once it finishes, if one was given.
        reload();
    }

    /**
     * One listener class serves both spinners: flags is true for the flag spinner, whose position
     * is mapped to a flag number, and false for the reminder spinner, where the position is the
     * status.
     */
    private class SpinnerListener implements AdapterView.OnItemSelectedListener {
        private final boolean flags;

        SpinnerListener(boolean flags) {
            this.flags = flags;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            int value = flags ? FavoriteChecker.getCategoryIdForIndex(position) : position;
            // Picking the value already in force, including the selection that Android reports
            // when the listener is attached, does not start a load.
            if (flags ? value == flagFilter : value == statusFilter) return;
            if (flags) flagFilter = value; else statusFilter = value;
            reload();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    private void updateFavoriteIcon() {
        favoriteImg.setImageDrawable(ResourceUtils.getDrawable(favoritesOnly ? "@drawable;vmg_favorites_star"
                : "@drawable;vmg_favorites_star_standard"));
    }

    /**
     * Decides whether the reset-filters button shows and which empty-list caption and click action
     * applySearch uses.
     */
    private boolean hasFilters() {
        return flagFilter > 0 || statusFilter > 0 || favoritesOnly;
    }

    private void resetFilters() {
        flagFilter = 0;
        statusFilter = 0;
        favoritesOnly = false;
        // Passing false skips the selection animation; the listener then sees values equal to the
        // zeroed fields and returns without loading, so only the reload below runs.
        flagSpinner.setSelection(0, false);
        statusSpinner.setSelection(0, false);
        updateFavoriteIcon();
        reload();
    }

    /** Reads the element's marks (and at the top level its folders) with the filters applied. */
    public void refreshMarks() {
        reload();
    }

    /**
     * Shows the preloader, reads the folders and marks on a background task, and on the main
     * thread swaps them into marks, applies the search and tries the start mark.
     */
    private void reload() {
        if (preloaderLayout != null) preloaderLayout.setVisibility(View.VISIBLE);
        // Copies the filters into finals at the time of the call, so the background thread works
        // on one consistent set even if a spinner changes while it runs.
        final int flag = flagFilter, status = statusFilter, folder = folderId;
        final boolean favorites = favoritesOnly;
        new BackgroundTask() {
            final ArrayList<MarkItem> loaded = new ArrayList<>();

            @Override
            protected Void doInBackground(Void... params) {
                // Current time in whole seconds, the unit compared with the reminder column below.
                int now = (int) (System.currentTimeMillis() / 1000L);
                if (folder > 0) {
                    // Inside a folder, the only folder row is ".." for going up, with the negated
                    // folder id as its id; openItem treats it as a return to the top level.
                    loaded.add(new MarkItem(element, -folder, "..", 0, 0, 0, folder, 0, 0, -1, true, true, -1, -1));
                } else {
                    // At the top level, each of the element's folders becomes a row with its id
                    // negated, sorted by name and placed before the marks.
                    Cursor f = Database.query("SELECT FLD_ID, FLD_NAME FROM mark_folders WHERE FLD_ELEMENT_TYPE = ? "
                            + "AND FLD_ELEMENT_ID = ? ORDER BY FLD_NAME", elementType, elementId);
                    try {
                        while (f.moveToNext()) {
                            loaded.add(new MarkItem(element, -f.getInt(0), f.getString(1), 0, 0, 0, f.getInt(0), 0, 0, -1,
                                    true, false, -1, -1));
                        }
                    } finally {
                        f.close();
                    }
                }
                // The marks are collected apart from the folder rows so that only they are sorted
                // by date.
                ArrayList<MarkItem> found = new ArrayList<>();
                Cursor c = Database.query(Queries.MarkQueries.filteredMarksQuery(elementType, elementId, -1, 0, true),
                        Queries.MarkQueries.filteredMarksArgs(elementType, elementId, -1, 0));
                try {
                    while (c.moveToNext()) {
                        int markFolder = c.getInt(7);
                        // Inside a folder only its marks are kept; at the top level only marks
                        // with a folder id of 0 or less are kept.
                        if (folder > 0 ? markFolder != folder : markFolder > 0) continue;
                        int markFlag = c.getInt(11), reminder = c.getInt(12);
                        if (flag > 0 && markFlag != flag) continue;
                        // Status 1 keeps only marks with a reminder set.
                        if (status == 1 && reminder <= 0) continue;
                        // Status 2 keeps only reminders whose time has passed: with now at 1000, a
                        // reminder at 900 stays and one at 1200 is dropped.
                        if (status == 2 && (reminder <= 0 || reminder > now)) continue;
                        // Columns 0 and 1 are the mark's ser and num ids, also passed to MarkItem;
                        // the favourite check runs per row on the background thread.
                        if (favorites && !FavoriteChecker.isFavorite(c.getInt(0), c.getInt(1))) continue;
                        found.add(new MarkItem(element, c.getInt(2), c.getString(13), markFlag, reminder, c.getInt(10),
                                markFolder, c.getInt(8), c.getInt(14), -1, false, false, c.getInt(0), c.getInt(1)));
                    }
                } finally {
                    c.close();
                }
                // Newest change first, from MarkComparator, while the folder rows keep their name
                // order on top.
                Collections.sort(found, new MarkComparator());
                loaded.addAll(found);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the main thread, where marks may be replaced without racing applySearch.
                marks.clear();
                marks.addAll(loaded);
                if (preloaderLayout != null) preloaderLayout.setVisibility(View.GONE);
                // The reset button shows while any filter is active; a typed search does not
                // count.
                dropFiltersLayout.setVisibility(hasFilters() ? View.VISIBLE : View.GONE);
                applySearch();
                openStartMark();
            }
        }.execute();
    }

    /** Opens the mark the page was started for, once. */
    private void openStartMark() {
        // Nothing to open once both start fields are cleared, so later reloads skip the loop.
        if (startIncrementId < 0 && startMark == null) return;
        for (MarkItem mark : marks) {
            // Folder rows are skipped. A mark matches either by incrementId or by ser and num ids
            // when a start mark was given.
            if (!mark.folder && (mark.incrementId == startIncrementId
                    || (startMark != null && mark.serId == startMark.serId && mark.numId == startMark.numId))) {
                // Both start fields are cleared before the editor opens, so the mark is opened
                // only once even though every reload calls this.
                startIncrementId = -1;
                startMark = null;
                openMarkEditor(activity, mark, element, "emrc:start_mark");
                return;
            }
        }
    }

    /** Shows the marks whose text holds the search text (all without one) and the "N из M" counter. */
    private void applySearch() {
        // Refills shownMarks in place, since the adapter holds this list.
        shownMarks.clear();
        String needle = searchString.toLowerCase(Locale.ROOT);
        // Search applies only while the bar is open and holds text, so text left in a closed bar
        // shows every row.
        boolean searching = searchLayout.getVisibility() == View.VISIBLE && needle.length() > 0;
        for (MarkItem mark : marks) {
            // During a search folder rows are hidden and matching ignores case, using Locale.ROOT;
            // for example "Buy" matches a mark whose text reads "buy milk".
            if (!searching || (!mark.folder && mark.text.toLowerCase(Locale.ROOT).contains(needle))) shownMarks.add(mark);
        }
        adapter.notifyDataSetChanged();
        boolean empty = shownMarks.isEmpty();
        listLayout.setVisibility(empty ? View.GONE : View.VISIBLE);
        noMarksView.setVisibility(empty ? View.VISIBLE : View.GONE);
        // The caption says nothing was found during a search, offers to reset the filters when
        // filters are active, and otherwise says there are no marks.
        noMarksCaption.setText(searching ? "Ничего не найдено" : hasFilters() ? "Пометок нет (сбросить фильтры)" : "Пометок нет");
        // The caption's click resets the filters only in its reset form; in the other cases the
        // listener is removed so an old one does not stay.
        noMarksCaption.setOnClickListener(hasFilters() && !searching ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetFilters();
            }
        } : null);
        // With hits, the counter starts on the first one; with none, or without a search, it is
        // hidden.
        matchIndex = searching && !empty ? 0 : -1;
        updateMatchNavigation();
    }

    /**
     * While searching, shownMarks holds only hits, so a hit index is also its list position.
     */
    private void moveToMatch(int index) {
        if (index < 0 || index >= shownMarks.size()) return;
        matchIndex = index;
        listView.setSelection(index);
        updateMatchNavigation();
    }

    /**
     * The counter is one-based; at matchIndex 0 with 3 hits it reads "1 из 3".
     */
    private void updateMatchNavigation() {
        searchNavigationLayout.setVisibility(matchIndex >= 0 ? View.VISIBLE : View.GONE);
        if (matchIndex >= 0) {
            searchNavigationText.setText(String.format("%s из %s", matchIndex + 1, shownMarks.size()));
        }
    }

    /**
     * The search bar and the filter bar take turns in one place: opening search hides the filters.
     */
    private void setSearchVisible(boolean visible) {
        searchLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        filterLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
        if (visible) {
            BaseActivity.showKeyboard(activity, searchText);
        } else {
            // Closing clears the text, which also empties searchString through the text listener,
            // so a later reopen starts empty.
            searchText.setText("");
            BaseActivity.hideKeyboard(activity, searchText);
        }
        applySearch();
    }

    /**
     * A folder row changes folderId and reloads, so the folder's contents come from the database;
     * a mark row opens the editor.
     */
    private void openItem(MarkItem item) {
        if (item == null) return;
        if (item.folder) {
            // The ".." row goes back to the top level at -1; any other folder row opens that
            // folder.
            folderId = item.folderUp ? -1 : item.folderId;
            // Puts an entry for the folder in the registry; sendMark reads it from there while
            // this folder is open to file new marks in it.
            if (folderId > 0) FavoriteChecker.registry().put(folderId, new ContactItem.Info());
            reload();
        } else {
            openMarkEditor(activity, item, element, "emrc:click");
        }
    }

    /**
     * Folder rows have no menu. The menu holds edit and a confirmed delete, placed with the point
     * from pointProvider and the activity's menu size.
     */
    private void showMarkMenu(final MarkItem mark, View anchor) {
        if (mark.folder) return;
        ArrayList<ContextMenus.ContextMenuItem> items = new ArrayList<>();
        items.add(new ContextMenus.ContextMenuItem("@drawable;vmg_empty", "Изменить", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMarkEditor(activity, mark, element, "emrc_popup:change");
            }
        }));
        items.add(new ContextMenus.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_delete", "Удалить",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogActivity.showDialog(activity, new ConfirmDialog("Пометка", "Удалить пометку?", 2, -1),
                                new ConfirmDialog.ConfirmListener() {
                                    @Override
                                    public void onResult(ConfirmDialog dialog, int result) {
                                        // Only result 2 deletes; any other answer from the dialog
                                        // leaves the mark unchanged.
                                        if (result == 2) {
                                            FavoriteChecker.deleteMark(element, mark.incrementId);
                                            reload();
                                        }
                                    }
                                }, false);
                    }
                }));
        Point size = pointProvider.getPoint();
        ContextMenus.show(items, activity, anchor, size.x, size.y, activity.getMenuWidth(), activity.getMenuHeight(), false);
    }

    /** Adds the text typed in the panel as a new mark of the element (in the open folder), with the panel's flag and reminder. */
    private void sendMark() {
        // Whitespace is trimmed, and text that is empty after trimming sends nothing, even with
        // pictures chosen.
        String text = markText.getText().toString().trim();
        if (text.length() == 0) return;
        AttachmentCollector pictures = AttachmentCollector.create();
        for (String uri : sendPictures) pictures.add(uri, uri);
        // Each picture URI is added as its own key and value, and the collector's output is put in
        // front of the text.
        if (pictures.hasItems()) text = pictures.build() + text;
        sendPictures.clear();
        sendPicturesPanel.removeAllViews();
        // Inside a folder the mark gets the registry entry stored by openItem; at the top level it
        // is passed null.
        FavoriteChecker.createMark(element, text, sendFlag, sendReminder, folderId > 0 ? FavoriteChecker.registry().get(folderId) : null,
                "", false, null, null, null);
        markText.setText("");
        // After sending, the panel goes back to no flag and no reminder, and its text and pictures
        // are cleared.
        setSendState(0, 0);
        reload();
    }

    /** The panel's flag picker: one row per flag. */
    private void showSendFlagMenu(View anchor) {
        // The rows follow the same six flags, in the same order, as the flag filter.
        ArrayList<ContextMenus.ContextMenuItem> items = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            final int flag = FavoriteChecker.getCategoryIdForIndex(i);
            items.add(new ContextMenus.ContextMenuItem(getRepeatIcon(flag, false), getRepeatLabel(flag), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Picking a flag keeps the panel's current reminder.
                    setSendState(flag, sendReminder);
                }
            }));
        }
        Point size = pointProvider.getPoint();
        ContextMenus.show(items, activity, anchor, size.x, size.y, activity.getMenuWidth(), activity.getMenuHeight(), false);
    }

    /** The panel's menu: a picture from the gallery for the next mark it sends. */
    private void showSendMenu(View anchor) {
        ArrayList<ContextMenus.ContextMenuItem> items = new ArrayList<>();
        items.add(new ContextMenus.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_take_picture",
                StringUtils.getResString(R.string.action_gallery_attach), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickPicture();
            }
        }));
        Point size = pointProvider.getPoint();
        ContextMenus.show(items, activity, anchor, size.x, size.y, activity.getMenuWidth(), activity.getMenuHeight(), false);
    }

    /** The gallery's picker, once files may be read: else the page asks for that first. */
    private void pickPicture() {
        // Without read access to storage the picker is not opened; onRequestPermissionsResult
        // calls this method again once access is granted.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionRequester.requestPermission();
            return;
        }
        // Started from the fragment, so Android delivers the picked picture to the fragment, which
        // must pass it to onActivityResult here.
        fragment.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_PICTURE_REQUEST);
    }

    /** Keeps the flag and reminder of the next mark sent from the panel and shows them on its buttons. */
    private void setSendState(int flag, int reminder) {
        // Both values are used by the next sendMark and are reset to 0 after it.
        sendFlag = flag;
        sendReminder = reminder;
        sendFlagBtn.setImageDrawable(ResourceUtils.getDrawable(getRepeatIcon(flag, false)));
        sendReminderBtn.setImageDrawable(ResourceUtils.getDrawable(getFlagIcon(reminder > 0, false)));
        // A reminder of 0 hides the date text and leaves an empty string.
        sendReminderText.setVisibility(reminder > 0 ? View.VISIBLE : View.GONE);
        sendReminderText.setText(reminder > 0 ? StringUtils.formatDate(reminder, false) : "");
    }

    /** Asks a folder name (not one of the element's folders) and adds the folder to the element's marks. */
    public void showCreateFolderDialog() {
        // Existing names are lowercased before they go to the dialog as the names it does not
        // accept.
        HashSet<String> names = new HashSet<>();
        Cursor f = Database.query("SELECT FLD_NAME FROM mark_folders WHERE FLD_ELEMENT_TYPE = ? AND FLD_ELEMENT_ID = ?",
                elementType, elementId);
        try {
            while (f.moveToNext()) names.add(f.getString(0).toLowerCase());
        } finally {
            f.close();
        }
        // The insert and the reload run only when the dialog returns a name.
        CreateFolderDialog.showNewFolderDialog(activity, names, new CreateFolderDialog.NameCallback() {
            @Override
            public void onName(String folderName) {
                Database.execute("INSERT INTO mark_folders (FLD_ELEMENT_TYPE, FLD_ELEMENT_ID, FLD_NAME) VALUES (?, ?, ?)",
                        elementType, elementId, folderName);
                reload();
            }
        }, null);
    }

    /** Drops the filters that would hide the mark, so it shows in the list, and selects this page. */
    public void changeFiltersForMarkToBeVisible(int incrementId) {
        // Reads the flag, reminder and folder of the mark to decide which filters would hide it.
        Cursor c = Database.query(app.db.MarkTable.Query.select("MRK_FLAG, MRK_REMINDER, MRK_FOLDER_ID", incrementId));
        try {
            // An unknown incrementId returns here with every filter unchanged; the finally block
            // still closes the cursor.
            if (!c.moveToFirst()) return;
            // The flag filter is dropped only when it differs from the mark's flag.
            if (flagFilter > 0 && c.getInt(0) != flagFilter) {
                flagFilter = 0;
                flagSpinner.setSelection(0, false);
            }
            // A reminder filter is always dropped, even when the mark would pass it.
            if (statusFilter > 0) {
                statusFilter = 0;
                statusSpinner.setSelection(0, false);
            }
            favoritesOnly = false;
            updateFavoriteIcon();
            // Opens the mark's folder; a mark with a folder id of 0 shows at the top level.
            folderId = c.getInt(2);
        } finally {
            c.close();
        }
        // Closing search also keeps a typed search text from hiding the mark.
        if (searchLayout.getVisibility() == View.VISIBLE) setSearchVisible(false);
        // Called before this list's own reload.
        reloadCallback.reload();
        reload();
    }

    public int getFolderId() {
        return folderId;
    }

    /**
     * Before bindViews only the string is stored, and bindViews then opens the search with it;
     * afterwards a non-empty string opens the bar and fills it at once.
     */
    public void setSearchString(String searchString) {
        this.searchString = searchString == null ? "" : searchString;
        if (searchText != null && this.searchString.length() > 0) {
            setSearchVisible(true);
            searchText.setText(this.searchString);
        }
    }

    /**
     * Before bindViews this only stores the flag, which bindViews applies; afterwards true selects
     * the due-reminder filter and reloads, and false changes no filter.
     */
    public void setTryOpenReminder(boolean tryOpenReminder) {
        this.tryOpenReminder = tryOpenReminder;
        if (tryOpenReminder && statusSpinner != null) {
            statusFilter = 2;
            statusSpinner.setSelection(2, false);
            reload();
        }
    }

    /** Back closes the search, then leaves the folder; true when it did. */
    public boolean handleBackPressed() {
        // Back first closes an open search, then leaves an open folder for the top level; it
        // returns false only when neither applied.
        if (searchLayout != null && searchLayout.getVisibility() == View.VISIBLE) {
            setSearchVisible(false);
            return true;
        }
        if (folderId > 0) {
            folderId = -1;
            reload();
            return true;
        }
        return false;
    }

    /** 64/65/67: the marks changed. */
    public boolean handleMessage(Message msg) {
        // Only messages 64, 65 and 67 reload, and only once the views are bound; the method
        // returns false in every case.
        if ((msg.what == 64 || msg.what == 65 || msg.what == 67) && listView != null) reload();
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any return from the editor reloads, whatever its result code.
        if (requestCode == EDIT_MARK_REQUEST && listView != null) reload();
        // A picked picture is kept by its URI for the next sent mark and shown as a preview.
        if (requestCode == PICK_PICTURE_REQUEST && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            sendPictures.add(data.getData().toString());
            ImageView preview = new ImageView(activity);
            // Each preview is a 48 dp square, turned into pixels for the screen density.
            int side = ViewUtils.dpToPx(48f, activity);
            preview.setLayoutParams(new android.view.ViewGroup.LayoutParams(side, side));
            preview.setImageURI(data.getData());
            sendPicturesPanel.addView(preview);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only this page's request code counts, and only a grant for the first permission asked
        // opens the picker.
        if (requestCode == permissionCode && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pickPicture();
        }
    }

    public void onRefreshRequested(boolean activated) {
        // Reloads only when the refresh is activated and the views are bound.
        if (activated && listView != null) reload();
    }

    public void onStart() {
    }

    /**
     * Each return to the page reloads, so changes made elsewhere show; nothing happens before
     * bindViews.
     */
    public void onResume() {
        if (listView != null) reload();
    }

    public void onPause() {
        // Hides the keyboard that the panel's text field may have opened.
        if (markText != null) BaseActivity.hideKeyboard(activity, markText);
    }

    public void onStop() {
    }
}
