/*
 * Drives a screen that lists marks attached to contacts, either as one flat list (view mode 0) or
 * grouped by mark group in an expandable list (view mode 1), with category, status and favourites
 * filters plus a text search inside the list. The host calls bindViews, which stores the views and
 * wires every listener through initViews. After that, filter changes, search input and handler
 * messages all lead to reloadMarks or runSearch. reloadMarks starts a LoadMarksTask that records
 * viewMode, queries the database in the background and, if the mode still matches, copies its rows
 * into the shared loadedMarks or groupedLoadedMarks lists and updates the empty-state views.
 * Search replies arrive through handleMessage tagged with searchRequestId, and load progress
 * arrives tagged with ids kept in pendingRequestIds.
 */
package app.element.tabs;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.service.notification.StatusBarNotification;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.adapters.BadgeTarget;
import app.adapters.FilterAdapter;
import app.adapters.FilterItem;
import app.adapters.GroupedMarksAdapter;
import app.adapters.MarkGroup;
import app.adapters.MarkItem;
import app.adapters.MarkListAdapter;
import app.animation.BackgroundTask;
import utils.AlarmBadges;
import app.animation.BundleUtils;
import app.animation.ContextMenus;
import app.animation.CursorMapper;
import app.animation.DrawableHelper;
import app.animation.ListViewStyler;
import app.animation.Log;
import app.animation.MarkSearchLoader;
import app.animation.PreferenceStore;
import app.animation.ResourceUtils;
import app.animation.TagAnimator;
import app.animation.ThreadTagger;
import app.animation.ViewUtils;
import contacts.ContactItem;
import elements.ElementFactory;
import app.db.Database;
import app.db.Queries;
import app.favorites.FavoriteChecker;
import app.marks.BaseMarksFragment;
import app.marks.MarksHelper;
import app.system.DeviceInfo;
import strings.StringUtils;

import java.util.ArrayList;
import java.util.Collections;

import ru.talvovan.app_288000005793.ApplicationCustom;
import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.DialogActivity;
import ru.talvovan.app_288000005793.GlobalSearchActivity;
import ru.talvovan.app_288000005793.R;
import ru.talvovan.app_288000005793.utils.ConfirmDialog;

/**
 * Holds every view reference and all filter and search state for one marks screen. The view fields
 * are filled only by bindViews, and several methods use them without null checks, so bindViews has
 * to run before the controller is used.
 */
public class MarksListController {

    /**
     * Sets the class-wide flag that resetOnStart reads and clears. Because it is static, the next
     * resetOnStart of whichever instance runs first consumes it.
     */
    public static void setResetPending(boolean pending) {
        resetPending = pending;
    }

    private BaseActivity activity;
    private BaseMarksFragment fragment;

    private LinearLayout headerContainer;
    private ImageView headerIcon;
    private TextView headerTitle;
    private RelativeLayout titleBar;
    private TextView countText;
    private LinearLayout searchPanel;
    private ImageView searchButton;
    private LinearLayout searchBox;
    private EditText searchField;
    private LinearLayout searchFieldContainer;
    private ImageView clearSearchIcon;
    private ImageView loadingSpinnerIcon;
    private LinearLayout matchCountContainer;
    private TextView matchCountText;
    private ImageView prevMatchIcon;
    private ImageView nextMatchIcon;
    private LinearLayout nextMatchContainer;
    private ImageView prevMatchButton;
    private LinearLayout searchUpButton;
    private ImageView searchDownButton;
    private LinearLayout searchBarSpacer;
    private LinearLayout categoryFilterRow;
    private Spinner categorySpinner;
    private ImageView categoryArrow;
    private LinearLayout categoryContainer;
    private Spinner statusSpinner;
    private ImageView statusArrow;
    private LinearLayout searchContainer;
    private ImageView searchArrow;
    private LinearLayout listContainer;
    private ListView marksList;
    private LinearLayout loadingContainer;
    private ExpandableListView groupedMarksList;
    private LinearLayout emptyContainer;
    private LinearLayout reminderContainer;
    private TextView emptyTitle;
    private TextView reminderText;
    private TextView emptyText;
    private LinearLayout progressContainer;
    private ImageView progressIcon;
    private LinearLayout favoritesContainer;
    private ImageView favoritesIcon;

    /**
     * Selected position in the category spinner. 0 means no category filter; doInBackground maps
     * any positive value to a category id through FavoriteChecker.getCategoryIdForIndex.
     */
    private int categoryFilterIndex = 0;
    /**
     * Position in the status spinner. 0 lets every row through, 1 keeps marks that have a due time
     * or, in grouped loading, a notification row, and 2 also requires the due time to have passed
     * or a matching status-bar notification.
     */
    private int statusFilterIndex = 0;
    /**
     * Set around setSelection calls made in code. The spinner listener clears it instead of
     * reloading, so a selection made by code does not start a second load.
     */
    private boolean ignoreCategorySelection = false;
    private boolean ignoreStatusSelection = false;
    private boolean favoritesOnly = false;
    private ArrayList<FilterItem> categoryItems;
    private ArrayList<FilterItem> statusItems;
    private FilterAdapter categoryAdapter;
    private FilterAdapter statusAdapter;
    /**
     * Backing list of marksAdapter, shared with LoadMarksTask.onPostExecute and search replies.
     * Both replace its contents in place, so the list object given to the adapter in initViews
     * stays the one that is updated.
     */
    public ArrayList<MarkItem> loadedMarks = new ArrayList<>();
    public ArrayList<MarkGroup> groupedLoadedMarks = new ArrayList<>();

    private GroupedMarksAdapter groupedAdapter;
    private MarkListAdapter marksAdapter;

    /**
     * -1 before a mode is chosen, 0 for the flat list and search, 1 for the grouped list.
     * updateFilterVisibility recomputes it from the search and filter state.
     */
    private int viewMode = -1;
    /**
     * Starting view mode passed in as the constructor's selectedIndex. initViews applies it once
     * and then sets it back to -1.
     */
    private int pendingScrollIndex = -1;
    /**
     * Tags of LoadMarksTask runs created by newRequestId. handleMessage code 21 reacts only to ids
     * still in this list.
     */
    private ArrayList<String> pendingRequestIds = new ArrayList<>();
    private boolean searchActive = false;
    /**
     * Request id of the current search loader query. Replies whose arg1 differs are ignored, and
     * -1 means no search is outstanding.
     */
    private int searchRequestId = -1;
    /**
     * Zero-based position shown as the current match, or -1 when match navigation is off.
     */
    private int currentMatchIndex = -1;
    private MarkSearchLoader searchLoader = null;
    private boolean openSearchOnStart = false;

    /**
     * Makes fixHeaderHeight measure the panel and size the spacer only once.
     */
    private boolean headerHeightFixed = false;

    /**
     * Handle returned by AlarmBadges.updateAlarms and passed back to it on the next call.
     */
    private BadgeTarget badgeTarget;
    private static boolean resetPending;

    /**
     * Only stores the arguments; no views exist yet. selectedIndex becomes the pending view mode
     * and filterIndex the category position. The parameter named viewMode seeds statusFilterIndex,
     * while the viewMode field stays -1 until initViews or updateFilterVisibility sets it.
     */
    public MarksListController(BaseActivity activity, BaseMarksFragment fragment, int selectedIndex, boolean openSearch, int filterIndex, int viewMode) {
        this.activity = activity;
        this.fragment = fragment;
        this.pendingScrollIndex = selectedIndex;
        this.openSearchOnStart = openSearch;
        this.categoryFilterIndex = filterIndex;
        this.statusFilterIndex = viewMode;
    }

    /**
     * Any one active filter is enough. For example, category 0, status 2 and favourites off gives
     * true, while 0, 0 and off gives false. The result drives both the reset buttons and the
     * choice of the flat view.
     */
    private boolean hasActiveFilters() {
        return (this.categoryFilterIndex > 0) || (this.statusFilterIndex > 0) || this.favoritesOnly;
    }

    /**
     * Reloads only when the index actually changed, so picking the current spinner item again does
     * no work. When isCategory is false, the index goes to the status filter.
     */
    private void applyCategoryFilter(int filterIndex, boolean isCategory) {
        if (updateFilterIndex(filterIndex, isCategory)) {
            updateFilterVisibility();
            reloadMarks();
        }
    }

    /**
     * Returns early when the state is unchanged, so the star icon is swapped only on a real
     * toggle. With reload false, callers such as resetFilters and resetOnStart combine this with
     * other filter changes and reload once themselves.
     */
    private void setFavoritesOnly(boolean enabled, boolean reload) {
        if (enabled == this.favoritesOnly) {
            return;
        }
        this.favoritesOnly = enabled;
        if (this.favoritesIcon != null) {
            // Builds the drawable name from a suffix: enabled uses the plain star name, disabled
            // appends _standard, the same name that initViews sets at start.
            String drawableName = String.format("@drawable;vmg_favorites_star%s", enabled ? "" : "_standard");
            DrawableHelper.setBackground(this.favoritesIcon, ResourceUtils.getDrawable(drawableName));
        }
        if (reload) {
            updateFilterVisibility();
            reloadMarks();
        }
    }

    /**
     * Returns whether the stored index changed. Callers use the result to decide whether to touch
     * the spinner and reload.
     */
    private boolean updateFilterIndex(int filterIndex, boolean isCategory) {
        if (isCategory) {
            if (categoryFilterIndex != filterIndex) {
                categoryFilterIndex = filterIndex;
                return true;
            }
        } else {
            if (statusFilterIndex != filterIndex) {
                statusFilterIndex = filterIndex;
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts only modes 0 and 1, and an unchanged mode does nothing. The spacer is shown in flat
     * mode, and the search panel is hidden here without changing searchActive.
     */
    private void setViewMode(int mode, boolean reload) {
        if (viewMode == mode) {
            return;
        }
        if (mode != 0 && mode != 1) {
            return;
        }
        viewMode = mode;
        boolean showList = isMarksView();
        if (searchBarSpacer != null) {
            searchBarSpacer.setVisibility(showList ? View.VISIBLE : View.GONE);
        }
        if (searchPanel != null) {
            searchPanel.setVisibility(View.GONE);
        }
        if (reload) {
            reloadMarks();
        }
    }

    /**
     * Clears both spinners and the favourites filter, then reloads once. Favourites being on by
     * itself also triggers the work, because setFavoritesOnly is called with reload false and
     * would otherwise leave the list stale.
     */
    private void resetFilters() {
        boolean changedCategory = updateFilterIndex(0, true);
        boolean changedStatus = updateFilterIndex(0, false);
        boolean shouldReload = (changedCategory || changedStatus || favoritesOnly);
        if (!shouldReload) {
            return;
        }
        // Wrapping setSelection in the ignore flag makes the spinner callback swallow this change
        // instead of calling applyCategoryFilter and reloading a second time.
        if (changedCategory) {
            ignoreCategorySelection = true;
            try {
                categorySpinner.setSelection(0);
            } finally {
                ignoreCategorySelection = false;
            }
        }
        if (changedStatus) {
            ignoreStatusSelection = true;
            try {
                statusSpinner.setSelection(0);
            } finally {
                ignoreStatusSelection = false;
            }
        }
        setFavoritesOnly(false, false);
        updateFilterVisibility();
        // Hidden at once. updateFilterVisibility above sets this button only when searchUpButton
        // also exists, so this line covers the case where that method skipped both buttons.
        if (searchDownButton != null) {
            searchDownButton.setVisibility(View.GONE);
        }
        reloadMarks();
    }

    private void closeSearch() {
        setSearchVisible(false);
    }

    /**
     * Runs once, from bindViews. It styles the views, builds the filter items and adapters, and
     * attaches every listener. Many fields it uses are dereferenced without null checks, so
     * bindViews must receive real views for them.
     */
    private void initViews() {
        if (headerTitle != null) {
            ViewUtils.applyTextStyle(headerTitle, activity);
            headerTitle.setIncludeFontPadding(false);
            ViewUtils.setTextSize(headerTitle, AppSettings.getHeaderTextSize() * 1.0f);
        }
        if (countText != null) {
            ViewUtils.applyTextStyle(countText, activity);
            countText.setIncludeFontPadding(false);
            // The count text is 5/6 of the configured size; for example, 18 becomes 15.
            ViewUtils.setTextSize(countText, AppSettings.getCountTextSize() * 5.0f / 6.0f);
            ViewUtils.tintText(countText, activity);
            countText.setText("0");
        }
        if (headerContainer != null) {
            headerContainer.setVisibility(View.GONE);
        }
        View progressContainer = this.progressContainer;
        if (progressContainer != null) {
            progressContainer.setVisibility(View.GONE);
        }
        BaseActivity.stopAnimation(progressIcon);

        applyFilterIcon(categoryFilterRow, R.drawable.mark_filter);
        applyFilterIcon(categoryContainer, R.drawable.mark_filter);
        applyFilterIcon(categoryArrow, R.drawable.vmg_contact_group_down);
        applyFilterIcon(statusArrow, R.drawable.vmg_contact_group_down);

        searchPanel.setBackgroundColor(ResourceUtils.getColor(activity, R.color.colorSearchPanel));

        applyFilterIcon(prevMatchIcon, R.drawable.vmg_search_round_down);
        applyFilterIcon(nextMatchIcon, R.drawable.vmg_search_round_up);
        ViewUtils.disableRemotePadding(searchField);
        searchField.setSingleLine(true);

        // Shared by both reset controls. It does nothing when no filter is active, so a stray
        // click cannot force a reload.
        View.OnClickListener filterClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MarksListController.this.hasActiveFilters()) {
                    MarksListController.this.resetFilters();
                }
            }
        };
        if(searchUpButton != null) {
            searchUpButton.setOnClickListener(filterClick);
        }
        if(searchDownButton != null)
            searchDownButton.setOnClickListener(filterClick);
        categoryItems = new ArrayList<>();
        // Six category entries, built from the category ids for positions 0 through 5.
        // doInBackground uses the same index-to-id mapping when it filters.
        for (int i = 0; i < 6; i++) {
            int categoryId = FavoriteChecker.getCategoryIdForIndex(i);
            String title = ElementMarksController.getCategoryTitle(categoryId, true);
            String icon = ElementMarksController.getRepeatIcon(categoryId, false);
            categoryItems.add(new FilterItem(title, icon, false, icon, false));
        }
        categoryArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                categorySpinner.performClick();
            }
        });
        categoryAdapter = new FilterAdapter(activity, categoryItems, activity);
        categorySpinner.setAdapter(categoryAdapter);
        // Only positions 0 to 2 are restored here, although the spinner has six items; other
        // values leave the default selection in place.
        if (categoryFilterIndex >= 0 && categoryFilterIndex <= 2) {
            categorySpinner.setSelection(categoryFilterIndex);
        }
        // Switches the filter-row icon to its selected form for any non-zero position, including
        // selections made in code, but reloads only for the user's own choices.
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                MarksListController.this.applyFilterIcon(MarksListController.this.categoryFilterRow,
                        position > 0 ? R.drawable.mark_filter_selected : R.drawable.mark_filter);
                if (MarksListController.this.ignoreCategorySelection) {
                    MarksListController.this.ignoreCategorySelection = false;
                } else {
                    MarksListController.this.applyCategoryFilter(position, true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Three fixed status entries. Their positions 0, 1 and 2 are the statusFilterIndex values
        // that doInBackground interprets.
        statusItems = new ArrayList<>();
        statusItems.add(new FilterItem("Все", ElementMarksController.getStatusTitle(false, true), false,
                ElementMarksController.getStatusTitle(false, true), false));
        statusItems.add(new FilterItem("Установлен", ElementMarksController.getStatusTitle(true, true), false,
                ElementMarksController.getStatusTitle(true, true), false));
        statusItems.add(new FilterItem("Активен", ElementMarksController.getStatusTitle(true, true), true,
                ElementMarksController.getStatusTitle(true, true), true));
        statusArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statusSpinner.performClick();
            }
        });
        statusAdapter = new FilterAdapter(activity, statusItems, activity);
        statusSpinner.setAdapter(statusAdapter);

        // When the screen opens in search mode and favourites exist, the status filter starts at
        // position 2. The false argument tells the spinner not to animate the change.
        if (openSearchOnStart && ContactItem.countFavorites() > 0) {
            statusSpinner.setSelection(2, false);
            statusFilterIndex = 2;
        } else if (statusFilterIndex >= 0 && statusFilterIndex <= 2) {
            statusSpinner.setSelection(statusFilterIndex, false);
        }
        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                MarksListController.this.applyFilterIcon(MarksListController.this.categoryContainer,
                        position > 0 ? R.drawable.mark_filter_selected : R.drawable.mark_filter);
                if (MarksListController.this.ignoreStatusSelection) {
                    MarksListController.this.ignoreStatusSelection = false;
                } else {
                    MarksListController.this.applyCategoryFilter(position, false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Passes the current field text to GlobalSearchActivity, which searches outside this
        // screen, instead of searching the list here.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, GlobalSearchActivity.class);
                String query = StringUtils.orDefault(searchField.getText().toString(), "");
                BundleUtils.putIntExtra(intent, "global_search_type", 3);
                BundleUtils.putString(intent, "global_search_string", query);
                BaseActivity.startTrackedActivity(activity, intent, "amrc:global_search marks text=" + query);
            }
        });
        searchPanel.setVisibility(View.GONE);
        loadingSpinnerIcon.setVisibility(View.GONE);
        searchContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSearch();
            }
        });
        // Every edit reruns runSearch, which also handles clearing: empty text cancels the search
        // and brings back the normal list.
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                MarksListController.this.runSearch();
            }
        });
        searchField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.showKeyboard(activity, searchField);
            }
        });
        // The keyboard's search action runs the same search as typing and consumes the event; any
        // other action is passed on.
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    runSearch();
                    return true;
                }
                return false;
            }
        });
        // Closing the search also recomputes the filter buttons and the view mode after
        // setSearchVisible(false) has reset searchActive.
        View.OnClickListener closeSearchClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MarksListController.this.closeSearch();
                MarksListController.this.updateFilterVisibility();
            }
        };
        prevMatchButton.setOnClickListener(closeSearchClick);
        nextMatchContainer.setOnClickListener(closeSearchClick);
        // The match arrows step through loadedMarks. nextMatchIcon passes true, which moveToMatch
        // turns into a lower index.
        nextMatchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MarksListController.this.moveToMatch(true);
            }
        });
        prevMatchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MarksListController.this.moveToMatch(false);
            }
        });

        // With transcript mode disabled, the list does not jump to the bottom when its data
        // changes.
        if (marksList != null) {
            marksList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
            marksList.setDivider(null);
            marksList.setScrollbarFadingEnabled(false);
            ListViewStyler.apply(marksList, activity, true);
        }
        // Открыть контакт помеченного элемента
        final View.OnClickListener openContact = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only on views whose tag is a MarkItem with a contact. The long-click
                // handler below passes the row's menu button, so that button's tag is the one read
                // here.
                if (v != null) {
                    Object tag = v.getTag();
                    if (tag != null && tag instanceof MarkItem) {
                        MarkItem mark = (MarkItem) tag;
                        if (mark.contact != null) {
                            BaseActivity.openContact(activity, mark.contact, false);
                        }
                    }
                }
            }
        };
        // Builds a popup menu for the tapped row's MarkItem. Edit is always offered, go-to-folder
        // only when folderId is positive, and delete only after a confirmation dialog.
        final View.OnClickListener contextMenuListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == null) {
                    return;
                }
                final Object tag = view.getTag();
                if (tag == null) {
                    return;
                }
                if ((tag instanceof MarkItem)) {
                    final MarkItem clickedMark = (MarkItem) tag;
                    ArrayList<ContextMenus.ContextMenuItem> menuItems = new ArrayList<ContextMenus.ContextMenuItem>();
                    menuItems.add(new ContextMenus.ContextMenuItem("@drawable;vmg_empty", StringUtils.getResString(R.string.action_mark_change_name),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (clickedMark.contact != null) {
                                        ElementMarksController.openMarkEditor(activity, clickedMark, clickedMark.contact, "all_marks_popup:change");
                                    }
                                }
                            }));
                    if (clickedMark.folderId > 0) {
                        menuItems.add(new ContextMenus.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_open",
                                StringUtils.getResString(R.string.action_mark_go_to_folder),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (clickedMark.contact != null) {
                                            ElementMarksController.openMarkFolder(activity, clickedMark);
                                        }
                                    }
                                }));
                    }
                    menuItems.add(new ContextMenus.ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_delete",
                            StringUtils.getResString(R.string.action_mark_delete_name),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ConfirmDialog confirm = new ConfirmDialog("Пометка",
                                            "Удалить пометку?", 2, -1);
                                    DialogActivity.showDialog(activity, confirm, new ConfirmDialog.ConfirmListener() {
                                        @Override
                                        public void onResult(ConfirmDialog dialog, int result) {
                                            // Deletes only when the dialog reports 2, the same
                                            // value given to its constructor; any other result
                                            // keeps the mark.
                                            if (result == 2) {
                                                if (clickedMark == null) {
                                                    Log.warn("AMRC", "MarksSubscriber.uiRemoveMark no clicked mark!");
                                                    return;
                                                }
                                                FavoriteChecker.deleteMark(clickedMark.contact, clickedMark.incrementId);
                                            }
                                        }
                                    }, false);
                                }
                            }));
                    // ContextMenus uses the screen size and the activity's menu dimensions to
                    // place the popup relative to the tapped view.
                    Point screenSize = activity.getScreenSize();
                    int width = screenSize.x;
                    int height = screenSize.y;
                    ContextMenus.show(menuItems, activity, view, width, height, activity.getMenuWidth(), activity.getMenuHeight(), false);
                }
            }
        };
        // Row tap. The kind and id of the mark's contact must both be non-negative; a mark without
        // a contact keeps both at -1, so nothing opens.
        MarkListAdapter.OnMarkActionListener openMarkListener = new MarkListAdapter.OnMarkActionListener() {
            @Override
            public void onAction(MarkItem item) {
                if (item == null) {
                    return;
                }
                int groupId = -1;
                int subId = -1;
                if (item.contact != null) {
                    groupId = item.contact.getKind();
                    subId = item.contact.getId();
                }
                if (groupId >= 0 && subId >= 0) {
                    ElementMarksController.openMarkDetails(activity, item, groupId, subId, "all_marks:click", null);
                }
            }
        };
        // Second row action. It makes the same contact check as above but opens the element itself
        // instead of the mark details.
        MarkListAdapter.OnMarkActionListener openMarkContext = new MarkListAdapter.OnMarkActionListener() {
            @Override
            public void onAction(MarkItem item) {
                if (item == null) {
                    return;
                }
                int groupId = -1;
                int subId = -1;
                if (item.contact != null) {
                    groupId = item.contact.getKind();
                    subId = item.contact.getId();
                }
                if (groupId >= 0 && subId >= 0) {
                    BaseActivity.openElement(activity, subId, groupId);
                }
            }
        };
        marksAdapter = new MarkListAdapter(activity, loadedMarks,
                contextMenuListener, openMarkListener, openMarkContext, null, new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (v != null) {
                    ImageView morePics = null;
                    // Any exception from findViewById counts as no button found. Returning true
                    // whenever the row view exists consumes the long press even if nothing was
                    // opened.
                    try {
                        morePics = (ImageView) v.findViewById(R.id.oneMarkMenuBtn);
                    } catch (Exception e) {
                        morePics = null;
                    }
                    if (morePics != null) {
                        openContact.onClick(morePics);
                    }
                    return true;
                }
                return false;
            }
        }, null, activity, false);
        // The row's favourite star opens the fragment's favourite-message menu.
        marksAdapter.favoriteClickListener = (View.OnClickListener) fragment;
        // The adapter is attached only after all its listeners exist. The empty container stays
        // hidden until the first load reports back through updateEmptyState.
        marksList.setAdapter(marksAdapter);
        emptyContainer.setVisibility(View.GONE);
        ViewUtils.styleHeader(reminderText, activity, true);
        emptyTitle.setText(StringUtils.getString(activity, R.string.no_marks_description_text));
        emptyTitle.setTextColor(Color.parseColor("#000000"));
        reminderText.setText("Я понял, больше не показывать");
        emptyText.setText("Нет пометок");
        float emptyTextSize = AppSettings.getMessageTextSize();
        ViewUtils.setTextSize(emptyTitle, emptyTextSize);
        ViewUtils.setTextSize(reminderText, emptyTextSize);
        ViewUtils.applyTextStyle(emptyTitle, activity);
        ViewUtils.applyTextStyle(emptyText, activity);
        ViewUtils.disableRemotePadding(emptyText);
        ViewUtils.applyTextStyle(reminderText, activity);
        reminderText.setTypeface(reminderText.getTypeface(), Typeface.BOLD);
        reminderText.setTextColor(Color.parseColor("#FFFFFF"));
        reminderText.setTextColor(Color.parseColor("#000000"));
        // Tapping the reminder hides it and stores hide. updateEmptyState reads that value before
        // it ever shows the reminder again.
        reminderText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reminderContainer.setVisibility(View.GONE);
                PreferenceStore.putString("marks_list_settings", "show_no_marks_reminder_message", "hide", true);
            }
        });
        // Grouped rows: a line click opens the mark editor when the view's tag is a MarkItem, and
        // a contact click opens contact info when the tag is a ContactItem. The shared openContact
        // handles the remaining action, and taps whose tag is any other type are ignored.
        groupedAdapter = new GroupedMarksAdapter(activity, groupedLoadedMarks,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (view == null) {
                            return;
                        }
                        Object tag = view.getTag();
                        if (tag == null || !(tag instanceof MarkItem)) {
                            return;
                        }
                        MarkItem mark = (MarkItem) tag;
                        ElementMarksController.openMarkEditor(activity, mark, mark.contact, "all_marks_line:click");
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (view == null) {
                            return;
                        }
                        Object tag = view.getTag();
                        if (tag == null || !(tag instanceof ContactItem)) {
                            return;
                        }
                        ContactItem contact = (ContactItem) tag;
                        BaseActivity.openInfo(activity, contact);
                    }
                },
                openContact, groupedMarksList, activity);
        groupedMarksList.setGroupIndicator(null);
        groupedMarksList.setAdapter(groupedAdapter);

        // Returning true marks the group click as handled, so tapping a group header does not
        // expand or collapse it.
        groupedMarksList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
        // Sized here, once, so the spacer reserves the search panel's height before the panel is
        // ever shown.
        fixHeaderHeight();
        View.OnClickListener toggleFavorites = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFavoritesOnly(!favoritesOnly, true);
            }
        };
        if (favoritesIcon != null) {
            DrawableHelper.setBackground(favoritesIcon, ResourceUtils.getDrawable("@drawable;vmg_favorites_star_standard"));
            favoritesIcon.setOnClickListener(toggleFavorites);
        }
        if (favoritesContainer != null) {
            favoritesContainer.setOnClickListener(toggleFavorites);
        }
        // Applies the constructor's selectedIndex as the starting mode without loading anything.
        // The first load is left to the caller, for example resetOnStart.
        if (pendingScrollIndex >= 0) {
            setViewMode(pendingScrollIndex, false);
            pendingScrollIndex = -1;
        }
    }

    /**
     * Replaces the label of the first item in each filter list with the keys built by
     * LoadMarksTask and clears that item's active flag. A null key leaves its list untouched, and
     * an adapter is refreshed only when its list changed.
     */
    private void updateFilterLabels(String str, String str2) {
        ArrayList<FilterItem> arrayList = this.categoryItems;
        if (arrayList != null && arrayList.size() > 0 && str != null) {
            FilterItem filterItem = this.categoryItems.get(0);
            filterItem.active = false;
            filterItem.label = str;
            BaseAdapter arrayAdapter = this.categoryAdapter;
            if (arrayAdapter != null) {
                arrayAdapter.notifyDataSetChanged();
            }
        }
        ArrayList<FilterItem> arrayList2 = this.statusItems;
        if (arrayList2 != null && arrayList2.size() > 0 && str2 != null) {
            FilterItem filterItem2 = this.statusItems.get(0);
            filterItem2.label = str2;
            filterItem2.active = false;
            BaseAdapter arrayAdapter2 = this.statusAdapter;
            if (arrayAdapter2 != null) {
                arrayAdapter2.notifyDataSetChanged();
            }
        }
    }

    /**
     * Выбрать режим списка и обновить видимость кнопок сброса фильтров
     **/
    private void updateFilterVisibility() {
        // The grouped mode (1) is used only with no search and no filter; any of them forces the
        // flat list (0). For example, favourites on with nothing else gives mode 0. Both reset
        // controls share one visibility and are set only when both exist.
        int visibility = View.GONE;
        this.viewMode = this.searchActive || hasActiveFilters() ? 0 : 1;

        if (this.searchUpButton != null && this.searchDownButton != null) {
            this.searchUpButton.setVisibility(hasActiveFilters() ? View.VISIBLE : View.GONE);
            ImageView resetIcon = this.searchDownButton;

            if (hasActiveFilters()) {
                visibility = View.VISIBLE;
            }
            resetIcon.setVisibility(visibility);
        }
    }

    /**
     * Each reload gets a new request id, added to pendingRequestIds before the task starts.
     * Earlier tasks keep running, and onPostExecute discards any whose recorded mode no longer
     * matches.
     */
    private void reloadMarks() {
        LoadMarksTask myTask = new LoadMarksTask(this, true, newRequestId());
        myTask.execute();
    }

    /**
     * Refreshes only the adapter for the current mode; mode -1 refreshes neither.
     */
    private void refreshAdapters() {
        if (isGroupedView()) {
            if (groupedAdapter != null) {
                groupedAdapter.notifyDataSetChanged();
            }
        } else if (isMarksView()) {
            if (marksAdapter != null) {
                marksAdapter.notifyDataSetChanged();
            }
        }
    }

    private void applyFilterIcon(View target, int iconResId) {
        if (target == null) {
            return;
        }
        Drawable baseDrawable = ResourceUtils.getDrawable(this.activity, iconResId);
        if (baseDrawable != null) {
            // Drawing from a new mutated copy keeps background changes on this view from affecting
            // other users of the same drawable resource.
            Drawable drawableCopy = baseDrawable.getConstantState().newDrawable().mutate();
            DrawableHelper.setBackground(target, drawableCopy);
        }
    }

    /**
     * Показать пустое состояние и нужный список по результатам загрузки
     **/
    private void updateEmptyState(boolean hasMarks, boolean hasFilters) {
        // Starts as GONE (8) and becomes VISIBLE only when the flat list should be shown.
        int emptyVisibility = 8;
        if (this.reminderContainer != null) {
            boolean showReminder = false;
            // The reminder needs all of these: no marks shown, no rows returned by the query at
            // all, the stored preference still set to show, and a mark count of zero from the
            // database.
            if (!hasMarks && !hasFilters) {
                String currentValue = PreferenceStore.getString("marks_list_settings", "show_no_marks_reminder_message", "show", true);
                if (currentValue.equals("show")) {
                    int countMarks = Queries.MarkQueries.countMarks();
                    if (countMarks <= 0) {
                        showReminder = true;
                    }
                }
            }
            this.reminderContainer.setVisibility(showReminder ? View.VISIBLE : View.GONE);
        }
        View emptyView = this.emptyText;
        if (emptyView != null) {
            // Cleared on every pass, so a reset handler added during a filtered load does not stay
            // attached after the filters are gone.
            emptyView.setOnClickListener(null);
            String text = "";
            if (!hasMarks) {
                text = hasFilters ? "Пометок нет (сбросить фильтры)" : "Пометок нет";
                if (hasFilters) {
                    this.emptyText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (MarksListController.this.hasActiveFilters()) {
                                MarksListController.this.resetFilters();
                            }
                        }
                    });
                }
            }
            this.emptyText.setText(text);
        }
        if (this.searchBarSpacer != null) {
            if(searchActive) {
                this.searchBarSpacer.setVisibility(View.GONE);
            } else {
                this.searchBarSpacer.setVisibility(View.VISIBLE);
            }
        }
        if (this.emptyContainer != null) {
            this.emptyContainer.setVisibility(hasMarks ? View.GONE : View.VISIBLE);
        }
        // Example: with marks and viewMode 1, loadingContainer and groupedMarksList are shown and
        // the flat list is hidden; viewMode 0 does the opposite. With no marks, both lists are
        // hidden and only the empty container shows.
        boolean showGrouped = hasMarks && this.viewMode == 1;
        boolean showMarks = hasMarks && this.viewMode == 0;
        if (this.loadingContainer != null) {
            this.loadingContainer.setVisibility(showGrouped ? View.VISIBLE : View.GONE);
        }
        if (this.groupedMarksList != null) {
            this.groupedMarksList.setVisibility(showGrouped ? View.VISIBLE : View.GONE);
        }
        if (this.listContainer != null) {
            this.listContainer.setVisibility(showMarks ? View.VISIBLE : View.GONE);
        }
        if (this.marksList != null) {
            ListView listView = this.marksList;
            if (showMarks) {
                emptyVisibility = View.VISIBLE;
            }
            listView.setVisibility(emptyVisibility);
        }
    }

    private void openSearch() {
        setSearchVisible(true);
    }

    /**
     * Empty text ends the search. The filter buttons and view mode are recomputed, and the list
     * reloads only if a search was running or a loader exists.
     */
    private void runSearch() {
        String text = null;
        if (this.searchField != null) {
            Editable editable = this.searchField.getEditableText();
            if (editable != null) {
                text = editable.toString();
            }
        }
        if (text == null || text.length() == 0) {
            updateFilterVisibility();
            if (cancelSearch(false)) {
                reloadMarks();
            }
            updateMatchNavigation();
            return;
        }
        // Search results always go to the flat list. cancelSearch(true) clears the current rows on
        // the UI thread before the new query starts.
        viewMode = 0;
        cancelSearch(true);
        // The loader is created once and reused; later calls only change its query.
        // searchRequestId is then taken from the loader, so handleMessage can match the replies.
        if (this.searchLoader == null) {
            String filterKey = Queries.MarkQueries.filteredMarksQuery(-1, -1, -1, -1, true);
            this.searchLoader = new MarkSearchLoader(text, filterKey,
                    "MRK_TEXT", fragment.getMainHandler(), 10, -1, new CursorMapper() {
                        @Override
                        public Object map(Cursor c) {
                            if (c == null) {
                                return null;
                            }
                            int id = c.getInt(0);
                            int contactId = c.getInt(1);
                            int groupId = c.getInt(2);
                            int folderId = c.getInt(7);
                            int favoriteId = c.getInt(4);
                            int status = c.getInt(5);
                            int due = c.getInt(8);
                            int remind = c.getInt(10);
                            int repeat = c.getInt(11);
                            int categoryId = c.getInt(12);
                            String name = c.getString(13);
                            int updated = c.getInt(14);
                            ContactItem contact = ElementFactory.create(favoriteId, status);
                            return new MarkItem(contact, groupId, name, repeat, categoryId, remind, folderId, due, updated, -1, false, false, id, contactId);
                        }
                    });
        } else {
            this.searchLoader.updateQuery(text);
        }
        this.searchRequestId = this.searchLoader.getRequestId();
        setSearchSpinnerVisible(true);
    }

    /**
     * Returns true only when it consumes the message: a matching load-progress reply (code 21) or
     * a reply for the current search (15221 or 15222). Every other code returns false after doing
     * its work, leaving the message for other handlers.
     */
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 3:
            case 86:
                refreshAdapters();
                return false;
            case 21:
                if (!(msg.obj instanceof String)) {
                    return false;
                }
                // Example: a reply for an id in pendingRequestIds with arg2 0 shows the loading
                // indicator and keeps the id. With arg2 3 it hides the indicator and removes the
                // id, so later replies for that id are ignored.
                String requestId = (String) msg.obj;
                if (!pendingRequestIds.contains(requestId)) {
                    return false;
                }
                int totalResults = msg.arg2;
                boolean shouldShowLoading = totalResults == 0;
                setLoadingVisible(shouldShowLoading);
                if (!shouldShowLoading) {
                    pendingRequestIds.remove(requestId);
                }
                return true;
            case 60:
                loadNotifications();
                return false;
            case 64:
            case 65:
            case 67:
                // All three codes reload, but only 64 and 65 refresh the header badges first.
                if (msg.what != 67) {
                    loadNotifications();
                }
                // An active search with text is run again so its results reflect the change;
                // otherwise the normal filtered list is reloaded.
                if (searchActive && searchField != null && searchField.length() > 0) {
                    runSearch();
                } else {
                    reloadMarks();
                }
                return false;
            case 15221:
            case 15222:
                // Replies for an older or cancelled query carry a different arg1 and are dropped.
                // Code 15222 also hides the search spinner.
                if (msg.arg1 != searchRequestId) {
                    return false;
                } else {
                    if (msg.what == 15222) {
                        setSearchSpinnerVisible(false);
                    }
                    // arg2 > 0 merges the rows already shown into the reply. arg2 <= 0 instead
                    // sets the current match to the first item when items arrived.
                    boolean hasFavorites = msg.arg2 > 0;
                    boolean favoritesFirst = hasFavorites ? false : true;
                    boolean hasResults = false;
                    if (msg.obj != null && (msg.obj instanceof ArrayList)) {
                        ArrayList<MarkItem> results = new ArrayList<MarkItem>();
                        ArrayList source = (ArrayList) msg.obj;
                        int added = 0;
                        for (int i = 0; i < source.size(); i++) {
                            Object item = source.get(i);
                            if (item instanceof MarkItem) {
                                results.add((MarkItem) item);
                                added++;
                            }
                        }
                        // Example: loadedMarks [A, B, C] and reply [B] with arg2 1 give leftovers
                        // [A, C] and results [A, C, B] before sorting. Membership is tested with
                        // contains, so it depends on MarkItem equality.
                        if (hasFavorites && loadedMarks != null && loadedMarks.size() > 0) {
                            ArrayList<MarkItem> leftovers = new ArrayList<MarkItem>();
                            leftovers.addAll(loadedMarks);
                            for (int i = 0; i < results.size(); i++) {
                                MarkItem mark = results.get(i);
                                if (leftovers.contains(mark)) {
                                    leftovers.remove(mark);
                                }
                            }
                            results.addAll(0, leftovers);
                        }
                        // hasResults is taken from the local list before the UI-thread swap runs,
                        // so the visibility set below reflects this reply even if loadedMarks has
                        // not been replaced yet.
                        hasResults = results.size() > 0;
                        if (added > 0) {
                            if (favoritesFirst) {
                                this.currentMatchIndex = 0;
                            }
                            // Sorting afterwards discards the order from the merge. The list swap
                            // is posted to the UI thread, where the adapter reads loadedMarks.
                            Collections.sort(results, new ElementMarksController.MarkComparator());
                            final ArrayList<MarkItem> sortedResults = results;
                            BaseActivity.runOnUi(activity, new Runnable() {
                                @Override
                                public void run() {
                                    loadedMarks.clear();
                                    loadedMarks.addAll(sortedResults);
                                    if (marksAdapter != null) {
                                        marksAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                    }
                    // Search output always uses the flat list. The grouped views and the reminder
                    // are hidden, and the empty text shows a not-found message with no reset
                    // action.
                    if (this.loadingContainer != null) {
                        this.loadingContainer.setVisibility(View.GONE);
                    }
                    if (this.groupedMarksList != null) {
                        this.groupedMarksList.setVisibility(View.GONE);
                    }
                    if (this.reminderContainer != null) {
                        this.reminderContainer.setVisibility(View.GONE);
                    }
                    if (this.emptyText != null) {
                        this.emptyText.setOnClickListener(null);
                        this.emptyText.setText(hasResults ? "" : "Ничего не найдено");
                        this.emptyText.setVisibility(hasResults ? View.GONE : View.VISIBLE);
                    }
                    if (this.emptyContainer != null) {
                        this.emptyContainer.setVisibility(hasResults ? View.GONE : View.VISIBLE);
                    }
                    if (this.listContainer != null) {
                        this.listContainer.setVisibility(hasResults ? View.VISIBLE : View.GONE);
                    }
                    if (this.marksList != null) {
                        this.marksList.setVisibility(hasResults ? 0 : 8);
                    }
                    updateMatchNavigation();
                    return true;
                }
            default:
                return false;
        }
    }

    /**
     * Hides the progress indicator and forgets every request id, so later code 21 replies for
     * earlier loads are ignored.
     */
    public void clearPendingRequests() {
        setLoadingVisible(false);
        pendingRequestIds.clear();
    }

    /**
     * When the static reset flag is set, the screen goes back to flat mode with category 0, status
     * 2 and favourites off, changing the spinners under their ignore flags. In every case the
     * badges and filter buttons are then refreshed and a load starts. updateFilterVisibility
     * recomputes viewMode, so with status 2 active the mode stays 0.
     */
    public void resetOnStart() {
        if (resetPending) {
            setResetPending(false);
            setViewMode(0, false);
            this.ignoreCategorySelection = true;
            try {
                this.categorySpinner.setSelection(0);
                categoryFilterIndex = 0;
            } finally {
                this.ignoreCategorySelection = false;
            }
            this.ignoreStatusSelection = true;
            try {
                this.statusSpinner.setSelection(2);
                statusFilterIndex = 2;
            } finally {
                this.ignoreStatusSelection = false;
            }
            setFavoritesOnly(false, false);
        }
        loadNotifications();
        updateFilterVisibility();
        reloadMarks();
    }

    /**
     * Shows or hides progressContainer together with the icon animation. If either view is
     * missing, nothing changes.
     */
    public void setLoadingVisible(boolean loadingVisible) {
        if (this.progressContainer != null && progressIcon != null) {
            if (loadingVisible) {
                TagAnimator.updateTarget(444, this.progressIcon, true, "amrc.load->show", this.fragment);
            } else {
                TagAnimator.updateTarget(444, this.progressIcon, false, "armc.load->hide", this.fragment);
            }
            this.progressContainer.setVisibility(loadingVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns whether a search was running or a loader exists. The loader object is kept after
     * cancel, so once it has been created this returns true on every later call. With
     * shouldClearResults, loadedMarks is emptied on the UI thread, but only if marksAdapter
     * exists.
     */
    public boolean cancelSearch(boolean shouldClearResults) {
        boolean didCancel;
        if (this.searchRequestId < 0 && this.searchLoader == null) {
            didCancel = false;
        } else {
            didCancel = true;
        }
        this.searchRequestId = -1;
        this.currentMatchIndex = -1;
        setSearchSpinnerVisible(false);
        if (this.searchLoader != null) {
            this.searchLoader.cancel();
        }
        if (shouldClearResults && marksAdapter != null) {
            BaseActivity.runOnUi(activity, new Runnable() {
                @Override
                public void run() {
                    loadedMarks.clear();
                    if (marksAdapter != null) {
                        marksAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
        return didCancel;
    }

    public int getCategoryFilter() {
        return categoryFilterIndex;
    }

    public int getViewMode() {
        return viewMode;
    }

    /**
     * The id is this object's toString, an underscore and the current millisecond count. Two calls
     * in the same millisecond produce equal strings; both are added, and each remove in
     * handleMessage drops one copy.
     */
    public String newRequestId() {
        String requestId = String.format("%s_%d", new Object[]{toString(), Long.valueOf(System.currentTimeMillis())});
        pendingRequestIds.add(requestId);
        return requestId;
    }

    public int getStatusFilter() {
        return statusFilterIndex;
    }

    /**
     * Stores each view argument in its field by position, then runs initViews. Arguments must come
     * in the declared order: several share a type, so a swap would compile but wire the wrong
     * view.
     */
    public void bindViews(LinearLayout header, ImageView img, TextView text, RelativeLayout titleBar, TextView countText, LinearLayout searchPanel, ImageView searchBtn,
                          LinearLayout searchBox, EditText searchField,  LinearLayout searchFieldContainer, ImageView clearSearchIcon,
                          ImageView loadingSpinnerIcon,  LinearLayout matchCountContainer, TextView matchCountText, ImageView prevMatchIcon,
                          ImageView nextMatchIcon, LinearLayout nextMatchContainer, ImageView prevMatchButton, LinearLayout searchUpButton, ImageView searchDownButton, LinearLayout searchBarSpacer,
                          LinearLayout filterRow, Spinner categorySpinner, ImageView categoryArrow, LinearLayout categoryContainer, Spinner statusSpinner, ImageView statusArrow,
                          LinearLayout searchContainer, ImageView searchArrow, LinearLayout listContainer, ListView marksList,
                          LinearLayout loadingContainer, ExpandableListView groupedMarksList, LinearLayout emptyContainer, LinearLayout reminderContainer,
                          TextView emptyTitle, TextView reminderText, TextView emptyText, LinearLayout progressContainer, ImageView progressIcon,
                          LinearLayout favoritesContainer, ImageView favoritesIcon) {
        this.headerContainer = header;
        this.headerIcon = img;
        this.headerTitle = text;

        this.titleBar = titleBar;

        this.countText = countText;

        this.searchPanel = searchPanel;
        this.searchButton = searchBtn;
        this.searchBox = searchBox;
        this.searchField = searchField;
        this.searchFieldContainer = searchFieldContainer;

        this.clearSearchIcon = clearSearchIcon;
        this.loadingSpinnerIcon = loadingSpinnerIcon;
        this.matchCountContainer = matchCountContainer;
        this.matchCountText = matchCountText;
        this.prevMatchIcon = prevMatchIcon;
        this.nextMatchIcon = nextMatchIcon;
        this.nextMatchContainer = nextMatchContainer;
        this.prevMatchButton = prevMatchButton;
        this.searchUpButton = searchUpButton;
        this.searchDownButton = searchDownButton;
        this.searchBarSpacer = searchBarSpacer;
        this.categoryFilterRow = filterRow;
        this.categorySpinner = categorySpinner;
        this.categoryArrow = categoryArrow;
        this.categoryContainer = categoryContainer;
        this.statusSpinner = statusSpinner;
        this.statusArrow = statusArrow;
        this.searchContainer = searchContainer;
        this.searchArrow = searchArrow;
        this.listContainer = listContainer;
        this.marksList = marksList;
        this.loadingContainer = loadingContainer;
        this.groupedMarksList = groupedMarksList;
        this.emptyContainer = emptyContainer;

        this.reminderContainer = reminderContainer;
        this.emptyTitle = emptyTitle;
        this.reminderText = reminderText;
        this.emptyText = emptyText;
        this.progressContainer = progressContainer;
        this.progressIcon = progressIcon;
        this.favoritesContainer = favoritesContainer;
        this.favoritesIcon = favoritesIcon;
        initViews();
    }

    /**
     * Refreshes the header badge views through AlarmBadges and keeps the returned target for the
     * next call. Tapping the badge opens the alarms screen.
     */
    public void loadNotifications() {
        badgeTarget = AlarmBadges.updateAlarms(fragment, null, headerContainer, headerIcon, headerTitle, badgeTarget, titleBar, countText, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlarmBadges.openAlarms(fragment);
            }
        });
    }

    /**
     * Measures the search panel with unspecified limits and gives the spacer that height at full
     * width (-1 is MATCH_PARENT), so switching between spacer and panel does not shift the list.
     * Runs at most once per controller.
     */
    public void fixHeaderHeight() {
        if (searchPanel != null && searchBarSpacer != null) {
            if (this.headerHeightFixed) {
                return;
            }
            searchPanel.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int height = searchPanel.getMeasuredHeight();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1,height);
            searchBarSpacer.setLayoutParams(params);
            headerHeightFixed = true;
        }
    }

    /**
     * Shows the position out of the total only when a match index is set and rows exist; otherwise
     * it hides the counter. Example: index 0 with 5 rows shows 1 из 5. prevMatchIcon gets its
     * light icon because 5 - 0 > 1, and nextMatchIcon gets the dark one because the index is not
     * above 0.
     */
    public void updateMatchNavigation() {
        if (searchPanel == null) {
            return;
        }
        boolean hasListResults = false;
        if (this.currentMatchIndex >= 0) {
            hasListResults = true;
        }
        if (loadedMarks.size() > 0 && hasListResults) {
            String position = String.valueOf(this.currentMatchIndex + 1);
            String total = String.valueOf(loadedMarks.size());

            matchCountText.setText(String.format("%s из %s", position, total));
            ViewUtils.animateText(matchCountText);
            matchCountContainer.setVisibility(View.VISIBLE);

            int iconRes = 0;
            boolean isNext = false;
            // prevMatchIcon moves to a higher index in moveToMatch, so it is light when a later
            // row exists. nextMatchIcon moves lower and is light when the index is above 0.
            if(currentMatchIndex >= 0 && loadedMarks.size()-currentMatchIndex > 1)
                isNext = true;
            boolean prevEnabled = false;
            if(currentMatchIndex > 0)
                prevEnabled = true;
            if (prevMatchIcon != null) {
                iconRes = isNext ? R.drawable.vmg_search_round_down : R.drawable.vmg_search_round_down_dark;
                Drawable baseDrawable = ResourceUtils.getDrawable(activity, iconRes);
                if (baseDrawable != null) {
                    Drawable drawableCopy = baseDrawable.getConstantState().newDrawable().mutate();
                    DrawableHelper.setBackground(prevMatchIcon, drawableCopy);
                }
            }
            if (nextMatchIcon != null) {
                iconRes = prevEnabled ? R.drawable.vmg_search_round_up : R.drawable.vmg_search_round_up_dark;
                Drawable baseDrawable = ResourceUtils.getDrawable(activity, iconRes);
                if (baseDrawable != null) {
                    Drawable drawableCopy = baseDrawable.getConstantState().newDrawable().mutate();
                    DrawableHelper.setBackground(nextMatchIcon, drawableCopy);
                }
            }
        } else {
            matchCountContainer.setVisibility(View.GONE);
        }
    }

    public boolean isMarksView() {
        return viewMode == 0;
    }

    public boolean isGroupedView() {
        return viewMode == 1;
    }

    /**
     * moveNext lowers the index and false raises it. Example: index 2 of 5 with moveNext true
     * targets 1, while index 0 with true targets -1 and returns false. The selection and
     * currentMatchIndex change inside a posted runnable, so the return value only reports that the
     * move was scheduled.
     */
    public boolean moveToMatch(boolean moveNext) {
        int total = loadedMarks.size();
        int target = currentMatchIndex;
        if (target < 0 || total == 0) {
            return false;
        }
        if (moveNext) {
            target--;
        } else {
            target++;
        }

        if(target < 0 || target >= total) {
            return false;
        }

        if (marksList != null) {
            final int finalTarget = target;
            marksList.post(new Runnable() {
                @Override
                public void run() {
                    if (marksList != null) {
                        marksList.setSelection(finalTarget);
                        currentMatchIndex = finalTarget;
                        updateMatchNavigation();
                    }
                }
            });
            return true;
        }
        return false;
    }

    /**
     * searchActive is set before the field is cleared because setText fires the TextWatcher, which
     * calls runSearch with empty text and recomputes the view mode from searchActive. Opening
     * hides the spacer, forces flat mode and shows the keyboard 100 ms later, after the panel is
     * visible. Closing cancels the search, recomputes the filters and hides the keyboard. Both
     * paths end with a reload.
     */
    public void setSearchVisible(boolean makeVisible) {
        if (this.searchPanel == null) {
            return;
        }
        this.searchActive = makeVisible;
        this.searchRequestId = -1;
        this.currentMatchIndex = -1;
        setSearchSpinnerVisible(false);

        if (this.searchField != null) {
            this.searchField.setText("");
        }
        this.searchPanel.setVisibility(makeVisible ? View.VISIBLE : View.GONE);
        if (this.searchActive) {
            if (this.searchBarSpacer != null) {
                this.searchBarSpacer.setVisibility(View.GONE);
            }
            this.searchPanel.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (MarksListController.this.searchField != null) {
                        BaseActivity.showKeyboard(MarksListController.this.activity, MarksListController.this.searchField);
                    }
                }
            }, 100L);
            updateMatchNavigation();
            viewMode = 0;
        } else {
            cancelSearch(false);
            updateFilterVisibility();
            BaseActivity.hideKeyboard(activity, this.searchField);
        }
        reloadMarks();
    }

    /**
     * Does nothing unless favourites exist. Then it selects category 0 and status 2 without
     * triggering the spinner reloads and performs one reload. Each stored index changes only if
     * its spinner exists.
     */
    public void applyInitialFilters() {
        if (ContactItem.countFavorites() > 0) {
            this.ignoreCategorySelection = true;
            try {
                if (this.categorySpinner != null) {
                    this.categorySpinner.setSelection(0);
                    this.categoryFilterIndex = 0;
                }
            } finally {
                this.ignoreCategorySelection = false;
            }
            this.ignoreStatusSelection = true;
            try {
                if (this.statusSpinner != null) {
                    this.statusSpinner.setSelection(2, false);
                    this.statusFilterIndex = 2;
                }
            } finally {
                this.ignoreStatusSelection = false;
            }
            updateFilterVisibility();
            reloadMarks();
        }
    }

    /**
     * The icon turns around its own centre (1 is RELATIVE_TO_SELF, both pivots 0.5), once every 2
     * s, repeating without end (-1 is INFINITE).
     */
    public void setSearchSpinnerVisible(boolean makeVisible) {
        View spinner = this.loadingSpinnerIcon;
        if (spinner == null) {
            return;
        }
        if (makeVisible) {
            Animation spin = new RotateAnimation(0.0f, 360.0f, 1, 0.5f, 1, 0.5f);
            spin.setDuration(2000L);
            spin.setRepeatCount(-1);
            this.loadingSpinnerIcon.setAnimation(spin);
            this.loadingSpinnerIcon.setVisibility(View.VISIBLE);
        } else {
            spinner.clearAnimation();
            this.loadingSpinnerIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Loads marks for one reload. onPreExecute records the owner's viewMode, doInBackground builds
     * the flat or grouped lists plus the two filter-label keys, and onPostExecute publishes them
     * only if the owner is alive and still in the same mode. The class is static, so it reaches
     * the owner only through its field.
     */
    public static class LoadMarksTask extends BackgroundTask {
        private MarksListController owner;
        private String requestTag = null;
        /**
         * Counts every row the query returned, before filtering. onPostExecute passes loadedCount
         * > 0 as updateEmptyState's hasFilters flag, so rows counted with no marks shown means the
         * filters hid them.
         */
        private int loadedCount = 0;
        /**
         * reloadMarks always passes true, so the adapter is notified after each publish.
         */
        private boolean showProgress;
        /**
         * Mode recorded in onPreExecute; with -1, neither branch in doInBackground loads any
         * marks.
         */
        private int loadedMode = -1;
        private String categoryIdsKey = null;
        private String statusIdsKey = null;
        private ArrayList<MarkItem> flatMarks = new ArrayList<MarkItem>();
        private ArrayList<MarkGroup> groupedMarks = new ArrayList<MarkGroup>();

        public LoadMarksTask(MarksListController owner, boolean showProgress, String requestTag) {
            this.owner = owner;
            this.showProgress = showProgress;
            this.requestTag = requestTag;
        }

        /**
         * Collects 0 followed by every positive category id the query returns, in cursor order,
         * and joins them; with no rows the list is just [0]. The cursor is closed in finally even
         * if a read fails.
         */
        private String buildCategoryKey() {
            ArrayList<Integer> ids = new ArrayList<Integer>();
            ids.add(Integer.valueOf(0));
            Cursor cursor = null;
            try {
                cursor = Database.query(Queries.MarkQueries.categoryIdsQuery());
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        int categoryId = cursor.getInt(0);
                        if (categoryId > 0) {
                            ids.add(Integer.valueOf(categoryId));
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return ElementMarksController.joinCategoryIds(ids);
        }

        /**
         * Starts from [0] and adds 1 when any reminder exists and 2 when anything is due. Example
         * with now = 1000: a row with due 2000 and remind 0 sets only the reminder flag; due 500
         * sets the due flag; due 2000 with remind 800 sets both.
         */
        private String buildStatusKey() {
            ArrayList<Integer> ids = new ArrayList<Integer>();
            ids.add(Integer.valueOf(0));
            boolean hasRemind = false;
            boolean hasDue = false;
            Cursor cursor = null;
            int nowSeconds;
            try {
                cursor = Database.query(Queries.MarkQueries.statusIdsQuery());
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        int remindAt = cursor.getInt(0);
                        int dueAt = cursor.getInt(1);
                        if (dueAt > 0) {
                            nowSeconds = (int) (System.currentTimeMillis() / 1000L);
                            if (dueAt > nowSeconds) {
                                hasRemind = true;
                                // напоминание ещё не сработало
                                if (remindAt <= 0 || remindAt > nowSeconds) {
                                    // In a do-while, continue still evaluates the moveToNext
                                    // condition, so this skips only the due flag for the current
                                    // row.
                                    continue;
                                }
                            }
                            hasDue = true;
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // If no row set the reminder flag, any stored notification row sets it.
            if (!hasRemind) {
                int notificationCount = Queries.NotificationQueries.count();
                hasRemind = notificationCount > 0;
            }

            // If nothing is due, a status-bar notification whose tag holds all three markers
            // counts as due. getActiveNotifications exists only from API 23 onward, which is why
            // the level is checked.
            if (!hasDue) {
                NotificationManager manager = (NotificationManager) ApplicationCustom.getAppContext()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null && DeviceInfo.isApiAtLeast(23)) {
                    StatusBarNotification[] active = manager.getActiveNotifications();
                    if (active != null && active.length > 0) {
                        for (StatusBarNotification sbn : active) {
                            if (sbn == null) {
                                continue;
                            }
                            String tag = sbn.getTag();
                            if (tag != null && tag.contains("minitel=") && tag.contains(",objid=") && tag.contains(",objtype=")) {
                                hasDue = true;
                                break;
                            }
                        }
                    }
                }
            }
            if (hasRemind) {
                ids.add(Integer.valueOf(1));
            }
            if (hasDue) {
                ids.add(Integer.valueOf(2));
            }
            return ElementMarksController.joinStatusIds(ids);
        }

        /**
         * Scans the active status-bar notifications for a tag holding the three markers. The three
         * pieces read in order, noteKey, noteType and contactKey, must equal key, objType and
         * type. The only caller passes the mark key as objType, mark as type and the contact key
         * as key. An empty argument or an older API returns false.
         */
        private boolean hasMatchingNotification(NotificationManager manager, String objType, String type, String key) {
            if (manager == null || StringUtils.isEmpty(objType) || StringUtils.isEmpty(type)
                    || StringUtils.isEmpty(key) || !DeviceInfo.isApiAtLeast(23)) {
                return false;
            }
            StatusBarNotification[] active = manager.getActiveNotifications();
            if (active == null || active.length <= 0) {
                return false;
            }
            for (StatusBarNotification sbn : active) {
                if (sbn == null) {
                    continue;
                }
                String tag = sbn.getTag();
                if (tag == null || !tag.contains("minitel=") || !tag.contains(",objid=") || !tag.contains(",objtype=")) {
                    continue;
                }
                StringUtils.DelimitedReader reader = new StringUtils.DelimitedReader(tag);
                reader.readUntil("minitel=");
                String noteKey = reader.readUntil(",objid=");
                String noteType = reader.readUntil(",objtype=");
                String contactKey = reader.readRest();
                if (noteType.equals(objType) && contactKey.equals(type) && noteKey.equals(key)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Background work and publishing both stop once the owner's activity is no longer alive.
         */
        @Override
        public boolean isOwnerAlive() {
            return this.owner != null && BaseActivity.isActivityAlive(this.owner.activity);
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (!isOwnerAlive()) {
                return null;
            }
            // The category and status filters are read from the owner only while it is in flat
            // mode; otherwise both stay 0 and every row passes those checks. favoritesOnly applies
            // in either mode.
            int favoriteFilter = 0;
            if (owner.isMarksView()) {
                favoriteFilter = owner.categoryFilterIndex;
            }
            // Example: spinner position 3 becomes getCategoryIdForIndex(3), the same id the
            // category items were built from.
            if (favoriteFilter > 0) {
                favoriteFilter = FavoriteChecker.getCategoryIdForIndex(favoriteFilter);
            }
            int remindFilter = 0;
            if (owner.isMarksView()) {
                remindFilter = owner.statusFilterIndex;
            }
            boolean onlyFavorites = owner.favoritesOnly;
            // Grouped mode reads every mark and filters row by row, then sorts the marks and
            // splits them into MarkGroup runs.
            if (this.loadedMode == 1) {
                ArrayList<MarkItem> rawMarks = new ArrayList<MarkItem>();
                Cursor cursor = null;
                try {
                    cursor = Database.query(Queries.MarkQueries.allMarksQuery());
                    if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                        NotificationManager manager = null;
                        do {
                            // Counted before any filter, so loadedCount measures rows returned,
                            // not rows shown.
                            this.loadedCount++;
                            int contactId = cursor.getInt(0);
                            int contactType = cursor.getInt(1);
                            int groupId = cursor.getInt(2);
                            int statusId = cursor.getInt(3);
                            int folderId = cursor.getInt(4);
                            int remind = cursor.getInt(5);
                            String name = cursor.getString(6);
                            int categoryId = cursor.getInt(7);
                            int dueSeconds = cursor.getInt(8);
                            int updatedSeconds = cursor.getInt(9);
                            int noteId = cursor.getInt(10);
                            int contactKey = cursor.getInt(11);
                            if (favoriteFilter > 0 && categoryId != favoriteFilter) {
                                continue;
                            }
                            // A mark with a due time passes status 1, and passes status 2 only
                            // when its due time is at or before now. Without a due time, status 2
                            // looks for a matching status-bar notification, and status 1 for a
                            // notification row with a positive status and next time.
                            if (remindFilter > 0) {
                                boolean hasReminder;
                                if (dueSeconds > 0) {
                                    hasReminder = true;
                                } else {
                                    hasReminder = false;
                                }
                                if (hasReminder) {
                                    if (remindFilter == 2) {
                                        hasReminder = dueSeconds <= System.currentTimeMillis() / 1000L;
                                    }
                                } else {
                                    // Key built as mark=noteId:contactKey; for example, note 12
                                    // and key 34 give mark=12:34.
                                    String markKey = String.format("mark=%d:%d", Integer.valueOf(noteId), Integer.valueOf(contactKey));
                                    if (remindFilter == 2) {
                                        // The NotificationManager is fetched at most once per run,
                                        // and only when a row needs it.
                                        if (manager == null) {
                                            manager = (NotificationManager) ApplicationCustom.getAppContext()
                                                    .getSystemService(Context.NOTIFICATION_SERVICE);
                                        }
                                        hasReminder = hasMatchingNotification(manager, markKey, "mark", ContactItem.makeKey(contactId, contactType));
                                    } else {
                                        String query = Queries.NotificationQueries.byKeyQuery(markKey, "mark");
                                        Cursor noteCursor = null;
                                        try {
                                            noteCursor = Database.query(query, markKey, "mark");
                                            if (noteCursor != null && noteCursor.getCount() > 0 && noteCursor.moveToFirst()) {
                                                int eventStatus = noteCursor.getInt(4);
                                                int nextTime = noteCursor.getInt(7);
                                                hasReminder = (eventStatus > 0) && (nextTime > 0);
                                            }
                                        } finally {
                                            if (noteCursor != null) {
                                                noteCursor.close();
                                            }
                                        }
                                    }
                                }
                                if (!hasReminder) {
                                    continue;
                                }
                            }
                            // In both modes the favourites check comes after the category and
                            // status filters.
                            if (onlyFavorites && !FavoriteChecker.isFavorite(noteId, contactKey)) {
                                continue;
                            }
                            ContactItem contact = ElementFactory.create(contactId, contactType);
                            MarkItem mark = new MarkItem(contact, groupId, name, categoryId, dueSeconds, remind,
                                    folderId, statusId, updatedSeconds, -1, false, false, noteId, contactKey);
                            rawMarks.add(mark);
                        } while (cursor.moveToNext());
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                // Sorting with GroupComparator places marks of one group next to each other. A new
                // MarkGroup starts whenever MarksHelper.isSameGroup reports that the current mark
                // differs from the previous group id.
                if (rawMarks.size() > 0) {
                    Collections.sort(rawMarks, new MarkGroup.GroupComparator());
                    MarkGroup activeGroup = null;
                    int activeGroupId = 0;
                    for (int i = 0; i < rawMarks.size(); i++) {
                        MarkItem mark = rawMarks.get(i);
                        if (mark == null) {
                            continue;
                        }
                        int groupId = mark.groupId;
                        if (!MarksHelper.isSameGroup(activeGroupId, groupId)) {
                            activeGroup = new MarkGroup(groupId);
                            this.groupedMarks.add(activeGroup);
                            activeGroupId = groupId;
                        }
                        activeGroup.add(mark);
                    }
                }
            } else if (this.loadedMode == 0) {
                // Flat mode reads a filtered query whose column positions differ from the grouped
                // query. Here, a row without a due time fails any status filter.
                Cursor cursor = null;
                try {
                    cursor = Database.query(Queries.MarkQueries.filteredMarksQuery(-1, -1, 0, 0, true));
                    if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                        do {
                            this.loadedCount++;
                            int noteId = cursor.getInt(0);
                            int contactKey = cursor.getInt(1);
                            int contactType = cursor.getInt(5);
                            int contactId = cursor.getInt(4);
                            int groupId = cursor.getInt(2);
                            int folderId = cursor.getInt(7);
                            int statusId = cursor.getInt(8);
                            int remind = cursor.getInt(10);
                            int categoryId = cursor.getInt(11);
                            int dueSeconds = cursor.getInt(12);
                            String name = cursor.getString(13);
                            int updatedSeconds = cursor.getInt(14);
                            if (favoriteFilter > 0 && categoryId != favoriteFilter) {
                                continue;
                            }
                            if (remindFilter > 0) {
                                boolean hasReminder;
                                if (dueSeconds > 0) {
                                    hasReminder = true;
                                } else {
                                    hasReminder = false;
                                }
                                if (hasReminder && remindFilter == 2) {
                                    hasReminder = dueSeconds <= System.currentTimeMillis() / 1000L;
                                }
                                if (!hasReminder) {
                                    continue;
                                }
                            }
                            if (onlyFavorites && !FavoriteChecker.isFavorite(noteId, contactKey)) {
                                continue;
                            }
                            ContactItem contact = ElementFactory.create(contactId, contactType);
                            MarkItem mark = new MarkItem(contact, groupId, name, categoryId, dueSeconds,
                                    remind, folderId, statusId, updatedSeconds, -1, false, false, noteId, contactKey);
                            this.flatMarks.add(mark);
                        } while (cursor.moveToNext());
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                // Flat results use the same comparator as search results, so both lists are
                // ordered the same way.
                Collections.sort(this.flatMarks, new ElementMarksController.MarkComparator());
            }
            // Both label keys are rebuilt on every run, whichever mode loaded.
            this.categoryIdsKey = buildCategoryKey();
            this.statusIdsKey = buildStatusKey();
            return null;
        }

        /**
         * ThreadTagger.end in finally pairs with begin in onPreExecute even when the results are
         * dropped. Results are copied into the owner's lists while holding their locks, then the
         * empty state and filter labels are refreshed.
         */
        @Override
        protected void onPostExecute(Void param) {

            try {
                if (!isOwnerAlive()) {
                    return;
                }
                boolean hasResults;
                // A mode change since onPreExecute, for example opening search while a grouped
                // load was running, makes these results stale, so they are discarded.
                if (this.loadedMode != this.owner.viewMode) {
                    return;
                }
                if (this.loadedMode == 1) {
                    hasResults = this.groupedMarks.size() > 0;
                    if (this.owner.groupedLoadedMarks != null) {
                        synchronized (this.owner.groupedLoadedMarks) {
                            this.owner.groupedLoadedMarks.clear();
                            this.owner.groupedLoadedMarks.addAll(this.groupedMarks);
                        }
                    }
                    if (this.showProgress && this.owner.groupedAdapter != null) {
                        this.owner.groupedAdapter.notifyDataSetChanged();
                    }
                } else {
                    hasResults = this.flatMarks.size() > 0;
                    if (this.owner.loadedMarks != null) {
                        synchronized (this.owner.loadedMarks) {
                            this.owner.loadedMarks.clear();
                            this.owner.loadedMarks.addAll(this.flatMarks);
                        }
                    }
                    if (this.showProgress && this.owner.marksAdapter != null) {
                        this.owner.marksAdapter.notifyDataSetChanged();
                    }
                }
                boolean hasFilters;
                // Example: the query returned 7 rows and the filters kept none, so hasResults is
                // false and hasFilters true, and the empty text offers to reset the filters.
                if (this.loadedCount > 0) {
                    hasFilters = true;
                } else {
                    hasFilters = false;
                }
                this.owner.updateEmptyState(hasResults, hasFilters);
                this.owner.updateFilterLabels(this.categoryIdsKey, this.statusIdsKey);
            } finally {
                ThreadTagger.end(this.requestTag);
            }
        }

        /**
         * Runs before the background part. Resetting loadedCount and recording viewMode here
         * decides which branch doInBackground takes.
         */
        @Override
        protected void onPreExecute() {
            ThreadTagger.begin(this.requestTag);
            this.loadedCount = 0;
            this.loadedMode = this.owner.viewMode;
            Log.debug("AMRC", toString() + " onPreExecute");
        }
    }
}
