/*
 * Shows one element, identified by a category id and an element id, as a set of pager tabs driven
 * by an ElementTabsController. onCreate sets the layout and passes the restored bundle to
 * initFromBundle, which loads the element through ElementFactory. It then builds per-tab arguments
 * and a string params map, creates the controller with callbacks that query this activity, and
 * launches a start fragment chosen by its caption. Most later methods test which fragment the
 * controller currently shows and forward to it, or to the controller itself, falling back to
 * BaseActivity when the controller is missing. The options-menu methods combine the controller's
 * canPerformAction results into show, available, toggle and checked flags for a fixed set of
 * option ids.
 */
package ru.talvovan.app_288000005793;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import app.marks.BaseMarksFragment;
import marks.MarksPage;
import app.marks.OneElementMarksFragment;
import app.marks.OneElementMessagesFragment;
import app.marks.OtherUserPublicFilesFragment;
import fragments.OneElementInfoFragment;

import com.google.android.material.tabs.TabLayout;

import app.element.tabs.AppSettings;
import app.element.tabs.ElementTabsController;

import app.adapters.ElementArgsHolder;

import logging.Logger;
import core.MessageCodes;

import strings.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

import helpers.PermissionHelper;
import app.animation.BundleUtils;
import config.FeatureFlags;
import app.animation.Log;
import helpers.ContextMenuItem;
import app.animation.ViewUtils;

import contacts.ContactItem;
import elements.ElementFactory;

import feeds.ReadReceiptSettings;
import app.forums.UnreadCounter;

import ru.talvovan.app_288000005793.utils.VerticalViewPager;

/**
 * The View.OnClickListener contract is met by an empty onClick; header clicks are routed to
 * elementController and to the listener built in initFromBundle instead.
 */
public class OneElementActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Created only in initFromBundle, and only after the element loads; if loading fails it stays
     * null, which is why nearly every method null-checks it and logs through Logger.errf.
     */
    public ElementTabsController elementController;
    /**
     * -1 marks "unset"; isValidElement requires both this and categoryId to be zero or more.
     */
    private int elementId;
    private int categoryId;
    /**
     * Filled lazily by the FragmentManagerProvider handed to the controller, then reused.
     */
    FragmentManager fragmentManager = null;
    private ViewPager2 viewPager = null;
    /**
     * Built as "one_element=<category>:<element>", e.g. category 5 and element 12 give
     * "one_element=5:12".
     */
    private String elementTag = "";
    private ContactItem element = null;
    /**
     * Set only at the very end of initFromBundle, so an early return leaves it false, while a
     * completed setup makes any repeated call a no-op.
     */
    private boolean initialized = false;

    public OneElementActivity() { this.elementId = -1; this.categoryId = -1; }

    private void loadElement() {
        // Yields null without touching the factory when either id is negative; otherwise asks the
        // category's factory for the element with this id.
        this.element = isValidElement() ? ElementFactory.forCategory(this.categoryId).getElement(this.elementId) : null;
    }

    @Override
    public boolean backInFragment() {
        if (this.elementController != null) {
            Fragment fragment = this.elementController.currentFragment();
            if (fragment != null && (fragment instanceof MarksPage)) {
                ((MarksPage) fragment).onBackAction();
                return true;
            }
        }
        return false;
    }

    /**
     * The three readers return the same "unset" defaults used elsewhere in this class (false, -1,
     * "") when the bundle is null, so callers need not null-check.
     */
    private boolean readBoolean(Bundle bundle, String str) { return bundle != null ? BundleUtils.getBoolean(bundle, str, false) : false; }

    private int readInt(Bundle bundle, String str) { return bundle != null ? BundleUtils.getInt(bundle, str, -1) : -1; }

    private String readString(Bundle bundle, String str) { return bundle != null ? BundleUtils.getString(bundle, str, "") : ""; }

    /**
     * Runs once per activity instance. With no bundle, or with a bundle whose element cannot be
     * loaded, it finishes the activity and returns before any view or controller setup.
     */
    private void initFromBundle(Bundle bundle) {
        if (this.initialized) {
            return;
        }
        // Ids are reset so a bundle without an element key leaves them invalid.
        this.elementId = -1;
        this.categoryId = -1;
        // Every value put here is a string; the map is handed to launchFragment for the start tab.
        HashMap<String, String> params = new HashMap<>();
        ArrayList<String> visibleTabs;
        String historyTag;
        HashMap<Integer, ElementArgsHolder.ElementArgs> tabArgs;
        ArrayList<String> allTabs;
        boolean publicFilesAvailable;
        boolean hasFeed;
        boolean firstLaunch;
        String startFragment;
        // firstLaunch defaults to true. saveState writes false, so a restored instance
        // opens its start tab with firstLaunch false.
        if (bundle != null) {
            firstLaunch = BundleUtils.getBoolean(bundle, "one_element_first_launch", true);
            Logger.ElementPosition position = ContactItem.parsePosition(BundleUtils.getString(bundle, "bundle_param_element", ""));
            this.categoryId = position.categoryId;
            this.elementId = position.elementId;
            startFragment = BundleUtils.getString(bundle, "one_element_start_fragment", "");
            // loadElement runs only for valid ids, so element stays null for invalid ones and the
            // null check after the branch closes the activity.
            if (isValidElement()) {
                loadElement();
            }
            // Category 2 takes the else branch below and gets no tab arguments or tab lists, so
            // the controller receives nulls for them.
            boolean isUserElement = this.categoryId == 2;
            if (this.element != null) {
                hasFeed = this.element.hasFeed();
            } else {
                hasFeed = false;
            }
            // Public files need both the feature flag and BaseActivity.hasPublicFiles for this
            // element.
            publicFilesAvailable = FeatureFlags.isPublicFilesEnabled() && BaseActivity.hasPublicFiles(this.elementId, this.categoryId);
            BundleUtils.copyToMap(bundle, params, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE");
            params.put("bundle_param_element", ContactItem.makeKey(this.categoryId, this.elementId));
            // Read with a null default; the position is copied to params only when it parses and
            // both of its ids are positive.
            Logger.ElementPosition publicFilesPosition = ContactItem.parsePosition(BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", null));
            if (publicFilesPosition != null && publicFilesPosition.categoryId > 0 && publicFilesPosition.elementId > 0) {
                params.put("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", ContactItem.makeKey(publicFilesPosition.categoryId, publicFilesPosition.elementId));
            }
            // The same key is shared by all four ElementArgs built below.
            String elementKey = ContactItem.makeKey(this.categoryId, this.elementId);
            if (!isUserElement) {
                tabArgs = new HashMap<>();
                allTabs = new ArrayList<>();
                visibleTabs = new ArrayList<>();
                // Each forum id defaults to -1 when the key is absent.
                int forumMsgSerId = readInt(bundle, "forum_msg_ser_id");
                int forumMsgNumId = readInt(bundle, "forum_msg_num_id");
                int forumMsgRootSerId = readInt(bundle, "forum_msg_root_ser_id");
                int forumMsgRootNumId = readInt(bundle, "forum_msg_root_num_id");
                String forumsSearchString = readString(bundle, "forums_start_search_string");
                // These arguments are tagged "feed_tab" and stored in slot 0, while allTabs lists
                // that slot's entry as "messages_tab".
                ElementArgsHolder.ElementArgs messagesArgs = new ElementArgsHolder.ElementArgs(false, elementKey, startFragment, "", "", -1, forumMsgSerId, forumMsgNumId, forumMsgRootSerId, forumMsgRootNumId, forumsSearchString);
                messagesArgs.tabKey = "feed_tab";
                messagesArgs.scrollToMsgFromMark = readBoolean(bundle, "scroll_to_msg_from_corresponding_mark");
                // The ids are copied only as a pair, e.g. ser 7 and num 3 add "7" and "3", while
                // ser 7 with a missing num (-1) adds neither.
                if (messagesArgs.forumMsgSerId >= 0 && messagesArgs.forumMsgNumId >= 0) {
                    params.put("forum_msg_ser_id", String.valueOf(messagesArgs.forumMsgSerId));
                    params.put("forum_msg_num_id", String.valueOf(messagesArgs.forumMsgNumId));
                }
                if (messagesArgs.forumMsgRootSerId >= 0 && messagesArgs.forumMsgRootNumId >= 0) {
                    params.put("forum_msg_root_ser_id", String.valueOf(messagesArgs.forumMsgRootSerId));
                    params.put("forum_msg_root_num_id", String.valueOf(messagesArgs.forumMsgRootNumId));
                }
                if (messagesArgs.forumsSearchString != null) {
                    params.put("forums_start_search_string", String.valueOf(messagesArgs.forumsSearchString));
                }
                // Stored as the text "true" or "false".
                params.put("from_default", String.valueOf(BundleUtils.getBoolean(bundle, "from_default", false)));
                params.put("scroll_to_msg_from_corresponding_mark", String.valueOf(messagesArgs.scrollToMsgFromMark));
                // Slot numbers used for tabArgs: 0 messages, 1 public files, 2 marks, 3 info.
                tabArgs.put(Integer.valueOf(0), messagesArgs);
                allTabs.add("messages_tab");
                // "messages_tab" always enters allTabs but never visibleTabs; the feed tab enters
                // both only when the element has a feed.
                if (hasFeed) {
                    allTabs.add("feed_tab");
                    visibleTabs.add("feed_tab");
                }
                String marksReminder = readString(bundle, "marks_try_open_reminder");
                String marksSearchString = readString(bundle, "marks_search_string");
                int marksFolderId = readInt(bundle, "marks_folder_id");
                // Marks arguments carry the reminder, search string and folder id; their forum ids
                // are fixed at -1.
                ElementArgsHolder.ElementArgs marksArgs = new ElementArgsHolder.ElementArgs(false, elementKey, startFragment, marksReminder, marksSearchString, marksFolderId, -1, -1, -1, -1, "");
                // The three start-mark ids each default to -1 when absent.
                marksArgs.startMarkIncrementId = readInt(bundle, "start_mark_increment_id");
                marksArgs.startMarkSerId = readInt(bundle, "start_mark_ser_id");
                marksArgs.startMarkNumId = readInt(bundle, "start_mark_num_id");
                // Unlike the forum ids, every marks value is copied unconditionally, so missing
                // ids travel as the text "-1".
                params.put("marks_try_open_reminder", marksArgs.marksTryOpenReminder);
                params.put("marks_search_string", marksArgs.marksSearchString);
                params.put("marks_folder_id", String.valueOf(marksArgs.marksFolderId));
                params.put("start_mark_increment_id", String.valueOf(marksArgs.startMarkIncrementId));
                params.put("start_mark_ser_id", String.valueOf(marksArgs.startMarkSerId));
                params.put("start_mark_num_id", String.valueOf(marksArgs.startMarkNumId));
                // Public-files arguments carry no start fragment; folderMode is set to 1 right
                // after.
                ElementArgsHolder.ElementArgs publicFilesArgs = new ElementArgsHolder.ElementArgs(false, elementKey, "", "", "", -1, -1, -1, -1, -1, "");
                publicFilesArgs.folderMode = 1;
                // The three URLs default to null and are put into params even when null, which
                // HashMap accepts.
                publicFilesArgs.startUrl = BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_START_URL", null);
                publicFilesArgs.currentUrl = BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", null);
                publicFilesArgs.topParentUrl = BundleUtils.getString(bundle, "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", null);
                params.put("WEBDAV_USER_PUBLIC_FILES_START_URL", publicFilesArgs.startUrl);
                params.put("WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", publicFilesArgs.currentUrl);
                params.put("WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", publicFilesArgs.topParentUrl);
                ElementArgsHolder.ElementArgs infoArgs = new ElementArgsHolder.ElementArgs(false, elementKey, startFragment, "", "", -1, -1, -1, -1, -1, "");
                historyTag = BundleUtils.getString(bundle, "ONE_ELEMENT_PAGER_HISTORY_TAG", "");
                publicFilesArgs.tabKey = "public_files_tab";
                tabArgs.put(Integer.valueOf(1), publicFilesArgs);
                // Slot 1 is filled regardless, but the tab is listed only outside limited mode and
                // when public files are available.
                if (!Logger.isLimitedMode() && publicFilesAvailable) {
                    allTabs.add("public_files_tab");
                    visibleTabs.add("public_files_tab");
                }
                marksArgs.tabKey = "marks_tab";
                tabArgs.put(Integer.valueOf(2), marksArgs);
                allTabs.add("marks_tab");
                // The marks tab is always in allTabs but becomes visible only outside limited
                // mode.
                if (!Logger.isLimitedMode()) {
                    visibleTabs.add("marks_tab");
                }
                // The info tab is always in both lists. With a feed, public files and no limited
                // mode, allTabs ends as messages, feed, public_files, marks, info and visibleTabs
                // as feed, public_files, marks, info.
                infoArgs.tabKey = "info_tab";
                tabArgs.put(Integer.valueOf(3), infoArgs);
                allTabs.add("info_tab");
                visibleTabs.add("info_tab");
            } else {
                historyTag = "";
                tabArgs = null;
                allTabs = null;
                visibleTabs = null;
            }
        } else {
            // A null bundle leaves both ids at -1, so the checks below finish the activity.
            historyTag = "";
            firstLaunch = true;
            startFragment = null;
            tabArgs = null;
            allTabs = null;
            visibleTabs = null;
            publicFilesAvailable = false;
            hasFeed = false;
        }
        // finish() does not leave the method; since element is null whenever the ids are invalid,
        // the next check is what returns.
        if (!isValidElement()) {
            Log.warn("OEA", String.format("not valid start el/cat_id el_id=%s cat_id=%d => close activity", Integer.valueOf(this.elementId), Integer.valueOf(this.categoryId)));
            finish();
        }
        // Returning here leaves initialized false and elementController null.
        if (this.element == null) {
            Log.warn("OEA", "!!!element==null!!! bundle=" + BundleUtils.dump(bundle));
            finish();
            return;
        }
        Logger.trace(this.element);
        this.elementTag = String.format("one_element=%d:%d", Integer.valueOf(this.categoryId), Integer.valueOf(this.elementId));
        this.viewPager = (ViewPager2) findViewById(R.id.activityOneElementPagerViewPager);
        // The pager is configured by VerticalViewPager before the controller receives it.
        VerticalViewPager.configure(this.viewPager);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.activityOneElementPagerTabLayout);
        LinearLayout openAppLayout = (LinearLayout) findViewById(R.id.activityOneElementPagerOpenAppLayout);
        TextView openAppCaption = (TextView) findViewById(R.id.activityOneElementPagerOpenAppCaption);
        LinearLayout popupLayout = (LinearLayout) findViewById(R.id.oneElementPopupEditTextLayout);
        EditText popupEditText = (EditText) findViewById(R.id.oneElementPopupEditText);
        LinearLayout popupBottomLayout = (LinearLayout) findViewById(R.id.oneElementPopupEditTextBottomLayout);
        // Local copies of element and tag are what the controller is built with.
        ContactItem currentElement = this.element;
        String currentTag = this.elementTag;
        // The back icon calls onBackIconClick; any of the user-header views opens the info tab
        // through its caption, unless that tab is already current.
        View.OnClickListener actionBarClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view != null) {
                    switch (view.getId()) {
                        case R.id.AppBarBackBtn:
                            OneElementActivity.this.onBackIconClick();
                            break;
                        case R.id.AppBarUserClickableLayout:
                        case R.id.AppBarUserLeftLayout:
                        case R.id.AppBarUserName:
                        case R.id.AppBarUserRightLayout:
                            if (!OneElementActivity.this.isInfoFragmentShown()) {
                                OneElementActivity.this.elementController.launchFragment(StringUtils.getString(OneElementActivity.this, R.string.action_element_info), null, false);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        };
        // The first call stores the result of getSupportFragmentManager() in fragmentManager, and every later call returns
        // that stored value.
        ElementTabsController.FragmentManagerProvider fragmentManagerProvider = new ElementTabsController.FragmentManagerProvider() {
            @Override
            public FragmentManager getFragmentManager() {
                if (OneElementActivity.this.fragmentManager == null) {
                    OneElementActivity.this.fragmentManager = OneElementActivity.this.getSupportFragmentManager();
                }
                return OneElementActivity.this.fragmentManager;
            }
        };
        // Width is re-read from the screen size each time the controller asks, so it follows
        // configuration changes.
        ElementTabsController.WidthProvider widthProvider = new ElementTabsController.WidthProvider() {
            @Override
            public int getWidth() {
                return OneElementActivity.this.getScreenSize().x;
            }
        };
        // These Availability callbacks are evaluated when the controller calls them, so they
        // reflect whichever fragment is current at that moment.
        ElementTabsController.Availability elementShown = new ElementTabsController.Availability() {
            @Override
            public boolean isAvailable() {
                return OneElementActivity.this.isElementFragmentShown();
            }
        };
        // Index 0 is accepted only when the element has a feed; every other index, and every index
        // while element is null, is accepted. E.g. for an element without a feed, accept(0) is
        // false and accept(2) is true.
        ElementTabsController.TabActionFilter tabFilter = new ElementTabsController.TabActionFilter() {
            @Override
            public boolean accept(int i) {
                return (OneElementActivity.this.element == null || i != 0) ? true : OneElementActivity.this.element.hasFeed();
            }
        };
        ElementTabsController.Availability countShown = new ElementTabsController.Availability() {
            @Override
            public boolean isAvailable() {
                return OneElementActivity.this.hasPositiveCount();
            }
        };
        ElementTabsController.Availability forumShown = new ElementTabsController.Availability() {
            @Override
            public boolean isAvailable() {
                return OneElementActivity.this.isForumFragmentShown();
            }
        };
        ElementTabsController.Availability marksShown = new ElementTabsController.Availability() {
            @Override
            public boolean isAvailable() {
                return OneElementActivity.this.isMarksFragmentShown();
            }
        };
        ElementTabsController.Availability infoShown = new ElementTabsController.Availability() {
            @Override
            public boolean isAvailable() {
                return OneElementActivity.this.isInfoFragmentShown();
            }
        };
        ViewPager2 viewPager2 = this.viewPager;
        // Maps the start caption to a tab index; an empty or unknown caption gives 0.
        int startTab = getStartTabIndex(startFragment);
        // The activity is passed twice, once as the context and once as a later callback argument;
        // tab data is null for category 2.
        this.elementController = new ElementTabsController(this, null, currentElement, currentTag, R.id.oneElementFragmentContent, null, null, openAppLayout, openAppCaption, actionBarClickListener, fragmentManagerProvider, widthProvider, elementShown, tabFilter, countShown, forumShown, marksShown, infoShown, this, viewPager2, tabLayout, startTab, tabArgs, allTabs, visibleTabs, historyTag, publicFilesAvailable, hasFeed, popupLayout, popupEditText, popupBottomLayout);
        // Tabs and header buttons are set up before the first fragment launch.
        this.elementController.setupTabs(null, -1);
        this.elementController.setupHeaderButtons();
        // A non-empty start caption opens that tab; otherwise the info tab opens. firstLaunch is
        // false only for a bundle written by saveState.
        if (startFragment != null && startFragment.length() > 0) {
            this.elementController.launchFragment(startFragment, params, firstLaunch);
        } else {
            this.elementController.launchFragment(StringUtils.getString(this, R.string.action_element_info), params, firstLaunch);
        }
        // Runs after the controller exists, so the rebuilt header views can be handed to it and
        // marked ready.
        invalidateActionBar();
        this.initialized = true;
    }

    /**
     * True only when the current tab is a MarksPage whose element has an unread count above 0, as
     * reported by UnreadCounter.getUnreadCount with true as the second argument.
     */
    public boolean hasPositiveCount() {
        boolean result = false;
        if (this.elementController != null) {
            Fragment fragment = this.elementController.currentFragment();
            if (fragment != null && (fragment instanceof MarksPage)) {
                ContactItem pageElement = ((MarksPage) fragment).getElement();
                if (pageElement != null && UnreadCounter.getUnreadCount(pageElement, true) > 0) {
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public String getCurrentObjectLink() {
        if (this.elementController != null) {
            return this.elementController.getSearchTitle();
        }
        Logger.errf("elementRepresentationController", "element.getCurrentObjectLink");
        return "";
    }

    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();
        if (!hasCustomActionBar()) {
            if (!(this.actionBarDefaultView == null || this.actionBarContainer == null || this.actionBarContent == null)) {
                // 8 is View.GONE.
                this.actionBarDefaultView.setVisibility(8);
                this.actionBarContainer.removeAllViews();
                View inflate = BaseActivity.getInflater(this).inflate(R.layout.msg_form_action_bar_layout, null);
                LinearLayout clickableLayout = (LinearLayout) inflate.findViewById(R.id.AppBarUserClickableLayout);
                LinearLayout leftLayout = (LinearLayout) inflate.findViewById(R.id.AppBarUserLeftLayout);
                LinearLayout rightLayout = (LinearLayout) inflate.findViewById(R.id.AppBarUserRightLayout);
                ((ImageButton) inflate.findViewById(R.id.AppBarBackBtn)).setVisibility(8);
                ImageView photoView = (ImageView) inflate.findViewById(R.id.AppBarUserPhoto);
                ImageView statusView = (ImageView) inflate.findViewById(R.id.AppBarUserStatus);
                ImageView draftView = (ImageView) inflate.findViewById(R.id.AppBarUserDraftImg);
                ImageView alarmView = (ImageView) inflate.findViewById(R.id.AppBarUserAlarmAnimation);
                ImageView typingView = (ImageView) inflate.findViewById(R.id.AppBarUserTypingAnimation);
                draftView.setVisibility(8);
                typingView.setVisibility(8);
                TextView nameView = (TextView) inflate.findViewById(R.id.AppBarUserName);
                ViewUtils.applyFont(nameView, this);
                ViewUtils.setTextColor(nameView, AppSettings.getTitleColor());
                // Style 1 is Typeface.BOLD, applied on top of the font set by ViewUtils.applyFont.
                nameView.setTypeface(nameView.getTypeface(), 1);
                nameView.setOnClickListener(this.elementController);
                TextView exStatusView = (TextView) inflate.findViewById(R.id.AppBarUserExStatus);
                ViewUtils.applyFont(exStatusView, this);
                ViewUtils.setTextColor(exStatusView, AppSettings.getSubtitleColor());
                // Both paddings are 5dp converted to pixels for this display.
                int p = ViewUtils.dpToPx(5.0f, this);
                int p2 = ViewUtils.dpToPx(5.0f, this);
                this.actionBarContent.setPadding(p, 0, p2, 0);
                if (clickableLayout != null) {
                    clickableLayout.setOnClickListener(this.elementController);
                }
                if (leftLayout != null) {
                    leftLayout.setOnClickListener(this.elementController);
                    leftLayout.setVisibility(8);
                }
                if (rightLayout != null) {
                    rightLayout.setOnClickListener(this.elementController);
                    rightLayout.setVisibility(8);
                }
                this.actionBarContainer.addView(inflate);
                // 0 is View.VISIBLE and gravity 16 is Gravity.CENTER_VERTICAL.
                this.actionBarContainer.setVisibility(0);
                this.actionBarContainer.setGravity(16);
                this.actionBarContainer.setPadding(p, 0, 0, 0);
                if (this.elementController != null) {
                    this.elementController.setHeaderViews(null, photoView, statusView, draftView, alarmView, typingView, clickableLayout, leftLayout, rightLayout, nameView, exStatusView);
                    this.elementController.setReady(true);
                    this.elementController.refreshAll();
                } else {
                    Logger.errf("elementRepresentationController", "element.invalidateActionBarForActivity - init");
                }
            }
            showActionBar(true);
        }
        // Runs on every call, custom action bar or not, so header content is refreshed even when
        // nothing was rebuilt.
        if (this.elementController != null) {
            this.elementController.refreshAll();
        } else {
            Logger.errf("elementRepresentationController", "element.invalidateActionBarForActivity - invalidate");
        }
        // requestLayout followed by invalidate makes the container measure and redraw with the new
        // views.
        if (this.actionBarContainer != null) {
            this.actionBarContainer.requestLayout();
            this.actionBarContainer.invalidate();
        }
    }

    @Override
    public int getGlobalSearchType() {
        if (this.elementController != null) {
            if (isMarksFragmentShown()) {
                return 3;
            }
        } else {
            Logger.errf("elementRepresentationController", "element.getGlobalSearchType");
        }
        return super.getGlobalSearchType();
    }

    /**
     * Arguments are category id first, then element id; this is the same test as matchesElement.
     */
    public boolean isSameElement(int i, int i2) {
        return this.categoryId == i && this.elementId == i2;
    }

    @Override
    public void onBackPressed() {
        if (this.overlayView != null && this.overlayView.getVisibility() == 0) {
            closeOverlay();
            return;
        }
        if (this.elementController != null ? !this.elementController.onBackPressed() : true) {
            super.onBackPressed();
        }
    }

    /**
     * Returns null unless the current tab is a OneElementMarksFragment.
     */
    public OneElementMarksFragment getMarksFragment() {
        if (this.elementController != null) {
            Fragment fragment = this.elementController.currentFragment();
            if (fragment != null && (fragment instanceof OneElementMarksFragment)) {
                return (OneElementMarksFragment) fragment;
            }
        }
        return null;
    }

    /**
     * True for any MarksPage implementation, which is what the tab filter, badge count and option
     * 10028 rely on.
     */
    public boolean isElementFragmentShown() {
        if (this.elementController != null) {
            Fragment fragment = this.elementController.currentFragment();
            if (fragment != null) {
                return fragment instanceof MarksPage;
            }
        }
        return false;
    }

    public boolean isForumFragmentShown() {
        if (this.elementController != null) {
            Fragment fragment = this.elementController.currentFragment();
            if (fragment != null) {
                return fragment instanceof OneElementMessagesFragment;
            }
        }
        return false;
    }

    public boolean isMarksFragmentShown() {
        if (this.elementController != null) {
            Fragment fragment = this.elementController.currentFragment();
            if (fragment != null) {
                return fragment instanceof OneElementMarksFragment;
            }
        }
        return false;
    }

    public boolean isPublicFilesFragmentShown() {
        if (this.elementController != null) {
            Fragment fragment = this.elementController.currentFragment();
            if (fragment != null && (fragment instanceof OtherUserPublicFilesFragment)) {
                return true;
            }
        }
        return false;
    }

    public boolean isInfoFragmentShown() {
        if (this.elementController != null) {
            Fragment fragment = this.elementController.currentFragment();
            if (fragment != null && (fragment instanceof OneElementInfoFragment)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Zero counts as valid; only the -1 defaults, or other negative values, fail.
     */
    public boolean isValidElement() { return this.categoryId >= 0 && this.elementId >= 0; }

    @Override
    public int getBadgeCount() {
        int badgeCount = super.getBadgeCount();
        if (isElementFragmentShown() && this.element != null) {
            HashMap<ContactItem, Integer> unreadCounts = UnreadCounter.unreadCounts;
            if (unreadCounts != null) {
                // the current element's own unread messages are already on screen
                if (MessageCodes.orDefault(unreadCounts.get(this.element), 0) > 0) {
                    badgeCount--;
                }
                if (badgeCount < 0) {
                    badgeCount = 0;
                }
            }
        }
        return badgeCount;
    }

    @Override
    public void navigatePreviousPage() {
        if (this.viewPager != null) {
            int currentItem = this.viewPager.getCurrentItem();
            int i = currentItem - 1;
            if (i < 0) {
                i = 0;
            }
            this.viewPager.setCurrentItem(i, false);
            this.viewPager.setCurrentItem(currentItem, false);
            if (this.elementController != null && i != currentItem) {
                this.elementController.popHistory();
                this.elementController.popHistory();
            }
        }
    }

    /**
     * Compares the caption against localized action strings. Category 2 maps messages to 0, forum
     * to 1, marks to 3 and info to 4; other categories map forums and messages to 0, marks to 2
     * and info to 3. Any other caption, including category 2's reminders caption, ends at 0.
     */
    public int getStartTabIndex(String str) {
        if (!(str == null || str.length() == 0)) {
            boolean z = this.categoryId == 2;
            if (z) {
                if (str.equals(StringUtils.getString(this, R.string.action_messages_with_user))) {
                    return 0;
                }
                if (str.equals(StringUtils.getString(this, R.string.action_forum_with_user))) {
                    return 1;
                }
                if (str.equals(StringUtils.getString(this, R.string.action_marks_with_user))) {
                    return 3;
                }
                if (str.equals(StringUtils.getString(this, R.string.action_other_user_info))) {
                    return 4;
                }
                if (!str.equals(StringUtils.getString(this, R.string.action_reminders_with_user))) {
                    return 0;
                }
            } else {
                if (str.equals(StringUtils.getString(this, R.string.action_element_forums))) {
                    return 0;
                }
                if (str.equals(StringUtils.getString(this, R.string.action_element_marks))) {
                    return 2;
                }
                if (str.equals(StringUtils.getString(this, R.string.action_element_info))) {
                    return 3;
                }
                if (str.equals(StringUtils.getString(this, R.string.action_element_messages))) {
                    return 0;
                }
            }
        }
        return 0;
    }

    @Override
    public boolean canSwitchFromInfo(int i, int i2) {
        if (!isInfoFragmentShown()) {
            return true;
        }
        return !(i == this.elementId && i2 == this.categoryId);
    }

    @Override
    public boolean canSwitchFromMessages(int i) {
        if (!isForumFragmentShown()) {
            return true;
        }
        return !(this.elementId == i && this.categoryId == 2);
    }

    @Override
    public boolean canSwitchFromElement(int i, int i2) {
        if (!isElementFragmentShown()) {
            return true;
        }
        return !(i == this.elementId && i2 == this.categoryId);
    }

    @Override
    public boolean isFolderDifferent(int i, int i2, int i3) {
        boolean different = true;
        if (i == this.elementId && i2 == this.categoryId) {
            OneElementMarksFragment marksFragment = getMarksFragment();
            if (marksFragment == null) {
                return true;
            }
            if (marksFragment.getFolderId() == i3) {
                different = false;
            }
        }
        return different;
    }

    @Override
    public void notifyTabVisibility(boolean z) {
        if (this.elementController != null) {
            this.elementController.notifyCurrentTab(z);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        if (motionEvent.getAction() == 0 || motionEvent.getAction() == 1) {
            if (this.elementController != null && this.elementController.isHeaderVisible()) {
                Rect k = this.elementController.getHeaderBounds();
                if (k != null && !k.contains((int) motionEvent.getRawX(), (int) motionEvent.getRawY())) {
                    closeOverlay();
                    return true;
                }
            }
        }
        return super.dispatchTouchEvent(motionEvent);
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onResume() {
        long startTime = Logger.trace("OEA.resume>", 0L);
        super.onResume();
        Logger.trace("OEA.resume<", startTime);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (this.elementController != null) {
            this.elementController.updateTabWidths();
            return;
        }
        Logger.errf("elementRepresentationController", "element.onConfigurationChanged");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            HashMap<String, String> params = new HashMap<>();
            int newCategoryId = ContactItem.parsePosition(BundleUtils.getStringExtra(intent, "bundle_param_element", "")).categoryId;
            String startFragment = BundleUtils.getStringExtra(intent, "one_element_start_fragment", "");
            params.put("marks_try_open_reminder", BundleUtils.getStringExtra(intent, "marks_try_open_reminder", ""));
            String marksSearchString = BundleUtils.getStringExtra(intent, "marks_search_string", "");
            if (marksSearchString.length() > 0) {
                params.put("marks_search_string", marksSearchString);
            }
            BundleUtils.copyExtra(intent, params, "bundle_param_element");
            BundleUtils.copyExtra(intent, params, "marks_folder_id");
            BundleUtils.copyExtra(intent, params, "forum_msg_ser_id");
            BundleUtils.copyExtra(intent, params, "forum_msg_num_id");
            BundleUtils.copyExtra(intent, params, "forum_msg_root_ser_id");
            BundleUtils.copyExtra(intent, params, "forum_msg_root_num_id");
            BundleUtils.copyExtra(intent, params, "forums_start_search_string");
            if (this.elementController != null) {
                if (startFragment == null || startFragment.length() <= 0) {
                    this.elementController.launchFragment(StringUtils.getString(this, R.string.action_element_info), params, true);
                } else {
                    this.elementController.launchFragment(startFragment, params, true);
                }
            } else {
                Logger.errf("elementRepresentationController", "element.onNewIntent");
            }
        }
    }

    @Override
    public void saveState(Bundle bundle) {
        if (bundle != null) {
            try {
                BundleUtils.putBoolean(bundle, "one_element_first_launch", false);
                BundleUtils.putString(bundle, "bundle_param_element", ContactItem.makeKey(this.categoryId, this.elementId));
                if (this.elementController != null) {
                    this.elementController.saveState(bundle, false);
                }
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if (this.elementController != null) {
            Fragment fragment = this.elementController.currentFragment();
            if (fragment != null && (fragment instanceof MarksPage)) {
                ((MarksPage) fragment).notifyUserInteraction("onUserInteraction");
            }
        }
    }

    @Override
    public void closeOverlay() {
        if (this.elementController != null) {
            this.elementController.setHeaderContent(null, false, null, null);
        }
        super.closeOverlay();
    }

    @Override
    public String getObjectLinkForPosition(Logger.ElementPosition elementPosition) {
        if (this.elementController != null) {
            Fragment fragment = this.elementController.currentFragment();
            if (fragment != null && (fragment instanceof MarksPage)) {
                return ((MarksPage) fragment).describeElement(elementPosition);
            }
        }
        return null;
    }

    public boolean tryNavigateBack() { return tryHandleBack(1); }

    /**
     * Only mode 1 with a MarksPage current is handled. Any exception thrown by handleNavigation is
     * swallowed and reported as not handled.
     */
    public boolean tryHandleBack(int i) {
        try {
            if (this.elementController != null) {
                Fragment fragment = this.elementController.currentFragment();
                if (fragment != null && i == 1 && (fragment instanceof MarksPage)) {
                    ((MarksPage) fragment).handleNavigation();
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Opens the forums tab by its localized caption with no parameters.
     */
    public void switchToForumsTab() {
        if (this.elementController != null) {
            this.elementController.launchFragment(StringUtils.getString(this, R.string.action_element_forums), null, false);
            return;
        }
        Logger.errf("elementRepresentationController", "element.switchToForumsTab");
    }

    @Override
    public BaseActivity.OptionItem createOptionItem(int i) {
        boolean z = false;
        switch (i) {
            case 10023:
            case 10024:
            case 10025:
            case 10026:
            case 10027:
            case 10028:
            case 10029:
            case 10030:
            case 10031:
            case 10033:
                boolean canShowOption = canShowOption(i);
                boolean isOptionChecked = isOptionChecked(i);
                boolean isOptionAvailable = isOptionAvailable(i);
                boolean canToggleOption = canToggleOption(i);
                String str = isOptionChecked ? "vmg_menu_tick" : null;
                ArrayList<ContextMenuItem> arrayList = null;
                if (i == 10033) {
                    z = true;
                    String str2 = isOptionChecked(10027) ? "vmg_menu_tick" : null;
                    String str3 = isOptionChecked(10028) ? "vmg_menu_tick" : null;
                    String str4 = isOptionChecked(10030) ? "vmg_menu_tick" : null;
                    String str5 = isOptionChecked(10031) ? "vmg_menu_tick" : null;
                    ContextMenuItem forumItem = new ContextMenuItem(10027, false, false, true, str2, null, false, false);
                    ContextMenuItem elementItem = new ContextMenuItem(10028, false, true, true, str3, null, false, true);
                    ContextMenuItem marksItem = new ContextMenuItem(10030, false, true, true, str4, null, false, true);
                    ContextMenuItem infoItem = new ContextMenuItem(10031, false, true, false, str5, null, false, true);
                    arrayList = new ArrayList<>();
                    arrayList.add(forumItem);
                    arrayList.add(elementItem);
                    if (BaseActivity.hasPublicFiles(this.elementId, this.categoryId)) {
                        String str6 = isOptionChecked(10029) ? "vmg_menu_tick" : null;
                        arrayList.add(new ContextMenuItem(10029, false, true, true, str6, null, false, true));
                    }
                    arrayList.add(marksItem);
                    arrayList.add(infoItem);
                }
                return buildOptionItem(i, canShowOption, isOptionAvailable, canToggleOption, str, arrayList, false, false, z);
            default:
                return super.createOptionItem(i);
        }
    }

    @Override
    public void collectOptionIds(ArrayList<Integer> list) {
        if (list == null) {
            return;
        }
        list.add(Integer.valueOf(10033));
        list.add(Integer.valueOf(10023));
        list.add(Integer.valueOf(10024));
        list.add(Integer.valueOf(10025));
        list.add(Integer.valueOf(10026));
    }

    /**
     * Ids form two ordered chains, 10023, 10025, 10026 and 10027 to 10031; an id can toggle only
     * when some later id in its chain is visible. E.g. with only 10030 and 10031 visible, 10029
     * can toggle. The last id of each chain, and any unlisted id, cannot.
     */
    public boolean canToggleOption(int i) {
        boolean z = true;
        switch (i) {
            case 10023:
                if (!isOptionVisible(10025) && !isOptionVisible(10026)) {
                    z = false;
                }
                return z;
            case 10025:
                return isOptionVisible(10026);
            case 10027:
                if (!isOptionVisible(10028) && !isOptionVisible(10029) && !isOptionVisible(10030) && !isOptionVisible(10031)) {
                    z = false;
                }
                return z;
            case 10028:
                if (!isOptionVisible(10029) && !isOptionVisible(10030) && !isOptionVisible(10031)) {
                    z = false;
                }
                return z;
            case 10029:
                if (!isOptionVisible(10030) && !isOptionVisible(10031)) {
                    z = false;
                }
                return z;
            case 10030:
                return isOptionVisible(10031);
            default:
                return false;
        }
    }

    /**
     * An invisible id is never shown. Within each chain only the first visible id is shown, so
     * 10023 and 10027 are shown whenever visible; 10032 and 10033 are too. E.g. with 10027 hidden
     * and 10028 visible, 10028 shows and 10029 does not.
     */
    public boolean canShowOption(int i) {
        boolean z = true;
        boolean isOptionVisible = isOptionVisible(i);
        if (!isOptionVisible) {
            return false;
        }
        switch (i) {
            case 10023:
                return true;
            case 10025:
                return !isOptionVisible(10023);
            case 10026:
                if (isOptionVisible(10023) || isOptionVisible(10025)) {
                    z = false;
                }
                return z;
            case 10027:
                return true;
            case 10028:
                return !isOptionVisible(10027);
            case 10029:
                if (isOptionVisible(10027) || isOptionVisible(10028)) {
                    z = false;
                }
                return z;
            case 10030:
                if (isOptionVisible(10027) || isOptionVisible(10028) || isOptionVisible(10029)) {
                    z = false;
                }
                return z;
            case 10031:
                if (isOptionVisible(10027) || isOptionVisible(10028) || isOptionVisible(10029) || isOptionVisible(10030)) {
                    z = false;
                }
                return z;
            case 10032:
            case 10033:
                return true;
            default:
                return false;
        }
    }

    /**
     * The counterpart of canShowOption: a chain member is available when some earlier id in its
     * chain is visible. The first id of each chain, and any unlisted id, returns false.
     */
    public boolean isOptionAvailable(int i) {
        boolean z = true;
        switch (i) {
            case 10025:
                return isOptionVisible(10023);
            case 10026:
                if (!isOptionVisible(10025) && !isOptionVisible(10023)) {
                    z = false;
                }
                return z;
            case 10028:
                return isOptionVisible(10027);
            case 10029:
                if (!isOptionVisible(10028) && !isOptionVisible(10027)) {
                    z = false;
                }
                return z;
            case 10030:
                if (!isOptionVisible(10029) && !isOptionVisible(10028) && !isOptionVisible(10027)) {
                    z = false;
                }
                return z;
            case 10031:
                if (!isOptionVisible(10030) && !isOptionVisible(10029) && !isOptionVisible(10028) && !isOptionVisible(10027)) {
                    z = false;
                }
                return z;
            default:
                return false;
        }
    }

    @Override
    public boolean isOptionVisible(int i) {
        if (this.elementController == null) {
            Logger.errf("elementRepresentationController", "element.isOptionVisible");
            return super.isOptionVisible(i);
        }
        boolean visible = this.elementController.canPerformAction(i);
        return !visible ? super.isOptionVisible(i) : visible;
    }

    @Override
    public String getOptionCaptionById(int i) {
        if (this.elementController != null) {
            String caption = this.elementController.getActionTitle(i);
            if (caption != null) {
                return caption;
            }
        } else {
            Logger.errf("elementRepresentationController", "element.getOptionCaptionById");
        }
        return super.getOptionCaptionById(i);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        long startTime = Logger.trace("OEA.create>", 0L);
        super.onCreate(bundle);
        setContentView(R.layout.activity_one_element_pager);
        initFromBundle(restoreBundle(bundle));
        Logger.trace("OEA.create<", startTime);
    }

    @Override
    public void onCreateFolder() {
        if (this.elementController != null) {
            Fragment fragment = this.elementController.currentFragment();
            if (fragment instanceof OneElementMarksFragment) {
                ((OneElementMarksFragment) fragment).showCreateFolderDialog();
            }
        }
    }

    @Override
    public ContactItem getActiveContact() { return null; }

    @Override
    public String getDebugTag() {
        return String.format("OneElementActivity>%s", this.elementController != null ? BaseMarksFragment.describeFragment(this.elementController.currentFragment()) : "???");
    }

    @Override
    public boolean handleMessage(Message message) {
        if (super.handleMessage(message)) {
            return true;
        }
        if (this.elementController != null) {
            return this.elementController.handleMessage(message);
        }
        Logger.errf("elementRepresentationController", "element.handleMessage");
        return false;
    }

    public boolean isOptionChecked(int i) {
        // 10024 reflects read-receipt tracking for this element; 10027 to 10031 reflect which tab
        // is current; 10033 is always checked and any other id never is.
        switch (i) {
            case 10024:
                return ReadReceiptSettings.isTrackingReads(this.categoryId, this.elementId);
            case 10027:
                return isForumFragmentShown();
            case 10028:
                return isElementFragmentShown();
            case 10029:
                return isPublicFilesFragmentShown();
            case 10030:
                return isMarksFragmentShown();
            case 10031:
                return isInfoFragmentShown();
            case 10033:
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean processOptionClick(int i) {
        boolean handled;
        if (this.elementController != null) {
            handled = this.elementController.isOnMenuAction(i);
        } else {
            Logger.errf("elementRepresentationController", "element.processOptionClick");
            handled = false;
        }
        return !handled ? super.processOptionClick(i) : handled;
    }

    @Override
    protected void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        if (i == 3113 && i2 == -1) {
            int k = BundleUtils.getIntExtra(intent, "mark_edit_increment_id_param", -1);
            Logger.debug("MARKINCRID", "onActivityResult id=" + String.valueOf(k));
            if (k > 0 && this.elementController != null) {
                Fragment fragment = this.elementController.currentFragment();
                if (fragment != null && (fragment instanceof OneElementMarksFragment)) {
                    OneElementMarksFragment oneElementMarksFragment = (OneElementMarksFragment) fragment;
                    oneElementMarksFragment.changeFiltersForMarkToBeVisible(k);
                }
            }
        } else if (i == 118 && this.elementController != null) {
            Fragment fragment = this.elementController.currentFragment();
            if (fragment != null && (fragment instanceof OtherUserPublicFilesFragment)) {
                PermissionHelper.handleActivityResult(i, i2, intent, ((OtherUserPublicFilesFragment) fragment).presenter);
            }
        }
    }

    /**
     * Arguments are category id first, then element id, matching isSameElement.
     */
    public boolean matchesElement(int i, int i2) {
        return this.categoryId == i && this.elementId == i2;
    }
}
