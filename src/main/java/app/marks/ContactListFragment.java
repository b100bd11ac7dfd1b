/*
 * Shows the contact list as an expandable list of groups and contacts, with alarm and notification
 * strips and a loading indicator above it. initViews builds the views once per inflated layout and
 * creates a ContactRowLayout over the shared contactItems list, which invalidateContactsCache
 * refills from ContactsCache. Lifecycle callbacks save which groups are expanded on pause and stop
 * and restore that on start and resume. handleMessage turns posted events into row, badge or
 * full-list refreshes. Group menus start move and delete operations; their pending actions are
 * kept in static soft references so a later result event can be matched and reported.
 */
package app.marks;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.adapters.BadgeTarget;
import app.adapters.ContactRowLayout;

import app.contacts.BlacklistUserItem;
import contacts.ContactItem;
import contacts.ContactOperations;
import contacts.ContactsCache;
import elements.ElementFactory;

import core.ContactEvent;
import logging.Logger;
import core.PendingContactAction;

import app.db.Database;
import database.DbContract;
import config.FeatureFlags;

import app.element.tabs.AppSettings;
import app.animation.ContactNames;

import strings.StringUtils;
import strings.TextFormatter;

import utils.AlarmBadges;
import app.animation.BundleUtils;
import utils.CommonFiles;
import app.animation.ContextMenus;
import app.animation.ContextMenus.ContextMenuItem;
import utils.DialogFactory;
import app.animation.DrawableHelper;
import app.animation.EventBus;
import utils.GroupRenameDialog;
import utils.ListPositions;
import app.animation.Log;
import app.animation.PreferenceStore;
import app.animation.ResourceUtils;
import app.animation.TagAnimator;
import app.animation.ViewUtils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.TalvovanNotificationsActivity;
import ru.talvovan.app_288000005793.ContactsMainMenuActivity;
import ru.talvovan.app_288000005793.R;
import ru.talvovan.app_288000005793.UsersCatalogActivity;

/**
 * Acts as its own click listener only for the optional test button in the layout.
 */
public class ContactListFragment extends BaseMarksFragment implements View.OnClickListener {

    /**
     * getFragmentId returns this value too, so the tab tag and the fragment id are the same
     * string.
     */
    public static String getTabTag() {
        return "main:contacts";
    }

    /**
     * The tab name travels in the arguments under "tab_name", the same key that initViews,
     * saveState and restoreStateFrom use.
     */
    public static ContactListFragment newInstance(String tabName) {
        Bundle fragmentBundle = new Bundle();
        fragmentBundle.putString("tab_name", tabName);
        ContactListFragment fragment = new ContactListFragment();
        fragment.setArguments(fragmentBundle);
        return fragment;
    }

    /**
     * Passed to the activity's onTabEvent on create, start and resume.
     */
    private String tabName;
    private ContactRowLayout contactsAdapter;
    /**
     * This list is handed to the adapter at creation and refilled in place by
     * invalidateContactsCache. Group positions in showGroupContextMenu and in the long-click
     * handler are indexes into it.
     */
    private ArrayList<ContactItem> contactItems = new ArrayList<>();
    /**
     * Created lazily by invalidateContactsCache on first use.
     */
    private ContactsCache contactsCache;
    private ExpandableListView contactsList;
    /**
     * Whatever AlarmBadges.updateAlarms returns replaces this field, and it is passed back on the
     * next call.
     */
    private BadgeTarget alarmAnimator;
    /**
     * Created once on the first notification refresh, then its activity, tag and view fields are
     * reassigned on every refresh.
     */
    private BadgeTarget notificationsAnimator;

    /**
     * These hold the last pending user move, group move, user delete and group delete. They are
     * static so the listener classes in this package can set them and handleMessage can compare a
     * result event against them. They are soft, so the collector may clear one, and then that
     * result is no longer matched.
     */
    static SoftReference<PendingContactAction> lastFailedMove;
    private static SoftReference<PendingContactAction> lastFailedGroupMove;
    static SoftReference<PendingContactAction> lastFailedDelete;
    static SoftReference<PendingContactAction> lastFailedGroupDelete;
    /**
     * Static, so at most one note dialog is tracked across all instances; showNoteToast dismisses
     * the previous one before doing anything else.
     */
    private static Dialog noteToastDialog;

    /**
     * Stops initViews from running twice on the same layout; onCreateView resets it whenever it
     * inflates a new layout.
     */
    private boolean viewsCreated = false;

    /**
     * Reloads the items and, when keepScroll is set, posts a UI task that notifies the adapter
     * again, re-applies the saved group expansion and scrolls back. The first visible position and
     * its pixel offset are captured before the data is changed.
     */
    private void refreshContacts(boolean keepScroll, String reason) {
        // The value stays -1 when no child row exists, and then the scroll-back step is skipped.
        int lastVisiblePosition = -1;
        int top = 0;
        if (contactsList != null) {
            View v = contactsList.getChildAt(0);
            if (v != null) {
                 lastVisiblePosition = contactsList.getFirstVisiblePosition();
                 // This is the offset from the content top. For example, a row whose top is at -12
                 // px in a list with 8 px top padding gives -20, which setSelectionFromTop uses to
                 // put the row back at the same pixel position.
                 top = v.getTop() - contactsList.getPaddingTop();
            }
        }

        // On the first call from initViews the adapter is still null, so nothing happens here and
        // the separate invalidateContactsCache call there fills the list.
        if(contactsAdapter != null) {
            invalidateContactsCache("CLA.initCatalogs>" + StringUtils.orDefault(reason, "(null)"));
            contactsAdapter.notifyDataSetChanged();
        }
        if(keepScroll) {
            int pos = lastVisiblePosition;
            int pad = top;
            BaseActivity.runOnUi(this, new Runnable() {
                @Override
                public void run() {
                    // This runs later on the UI thread, so both the adapter and the list are
                    // checked again before use.
                    if(contactsAdapter != null) {
                        contactsAdapter.notifyDataSetChanged();
                        restoreExpandedGroups();
                    }
                    if(pos >= 0 && contactsList != null)
                        contactsList.setSelectionFromTop(pos,pad);
                }
            });
        }
    }

    /**
     * Replaces the contents of contactItems with the current cache items. The list object itself
     * is kept; only its contents change.
     */
    private void invalidateContactsCache(String reason) {
        Logger.debug("CONTACTS_CHECK", String.format("invalidateContactsCache>%s",StringUtils.orDefault(reason, "(null)")));

        if(contactsCache == null)
            contactsCache = new ContactsCache();

        contactsCache.log("CLA.invalidateContactsCache>"+ StringUtils.orDefault(reason, "(null)"));
        contactItems.clear();
        contactItems.addAll(contactsCache.getItems());
    }

    /**
     * Notifies the adapter on the UI thread. With shouldMatch false it always refreshes. With
     * shouldMatch true it refreshes only when a visible row matches the object according to
     * ContactItem.matches; for example, a change to a contact scrolled out of view causes no
     * redraw.
     */
    private void refreshItemsMatching(boolean shouldMatch, final Object match) {
        BaseActivity.runOnUi(this, new Runnable() {
            public void run() {
                if (contactsList != null) {
                    int first = contactsList.getFirstVisiblePosition();
                    int last = contactsList.getLastVisiblePosition();
                    // When no match is needed this starts as true and the loop is skipped.
                    boolean shouldRefresh = !shouldMatch;
                    if(shouldMatch) {
                        for(int i=first;i<=last;++i) {
                            ContactItem item = (ContactItem) contactsList.getItemAtPosition(i);
                            // A null match never matches, so with shouldMatch true and a null
                            // object nothing is refreshed.
                            shouldRefresh = match != null && ContactItem.matches(match, item);
                            if(shouldRefresh) break;
                        }
                    }
                    if(shouldRefresh) {
                        if (contactsAdapter != null) contactsAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * Passes the alarm views and the current animator to AlarmBadges and keeps the animator it
     * returns; a tap on the strip opens the alarms screen.
     */
    public void refreshAlarms() {
        alarmAnimator = AlarmBadges.updateAlarms(this, null, alarmsLayout, alarmImage, alarmCaption, alarmAnimator,
                alarmAnimationLayout, alarmCountText, new View.OnClickListener() {
            public void onClick(View v) {
                AlarmBadges.openAlarms(ContactListFragment.this);
            }
        });
    }

    /**
     * Updates the notification strip from the count that BaseActivity holds. A zero count hides
     * the strip and stops the blink. A positive count shows the formatted number with a blinking
     * badge and the caption from getNotificationText. The method returns early until initViews has
     * found all five views.
     */
    public void refreshTalvovanNotifications() {
        getMainActivity();
        int notificationCount = BaseActivity.getTalvovanNotificationCount();
        if (notificationsLayout == null) return;
        if (notificationsImage == null) return;
        if (notificationsCaption == null) return;
        if (notificationsAnimationLayout == null) return;
        if (notificationsCountText == null) return;

        if (notificationsAnimator == null) notificationsAnimator = new BadgeTarget();
        notificationsAnimator.activity = getMainActivity();
        notificationsAnimator.tag = "CLA.TALVOVAN_IMPORTANT_NOTIFICATIONS_ICON_TAG";
        notificationsAnimator.container = notificationsAnimationLayout;
        notificationsAnimator.countText = notificationsCountText;

        String notificationCountString = null;
        boolean showNotifications = notificationCount > 0;
        if (showNotifications) {
            notificationCountString = StringUtils.formatCount(notificationCount);
            notificationsCountText.setText(notificationCountString);
        }
        // An empty formatted count is handled like zero: the badge is hidden and its blink stops,
        // while the strip itself still follows showNotifications.
        if (notificationCountString == null || notificationCountString.length() == 0) {
            TagAnimator.updateTarget(333, notificationsAnimator, false, "talvovanNotifCountBlinnk", this);
            notificationsAnimationLayout.setVisibility(View.GONE);
        } else {
            TagAnimator.updateTarget(333, notificationsAnimator, true, "talvovanNotifCountBlinnk", this);
        }

        notificationsCaption.setText(getNotificationText());

        notificationsImage.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_menu_warning_yellow"));

        notificationsLayout.setVisibility(showNotifications ? View.VISIBLE : View.GONE);
        // The same listener is set on the strip and on each of its child views, so a tap anywhere
        // on it opens the notifications.
        View.OnClickListener countButtonClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                openTalvovanNotifications();
            }
        };
        notificationsLayout.setOnClickListener(countButtonClickListener);
        notificationsImage.setOnClickListener(countButtonClickListener);
        notificationsCaption.setOnClickListener(countButtonClickListener);
        notificationsAnimationLayout.setOnClickListener(countButtonClickListener);
        notificationsCountText.setOnClickListener(countButtonClickListener);
    }

    /**
     * Reads the notifications table. No rows gives an empty string. One row gives the first line
     * of column 1, or a placeholder when that is empty. Two or more rows give a fixed generic
     * message.
     */
    public String getNotificationText() {
        Cursor unread = null;
        String any = null;
        int count = 0;
        try {
            unread = Database.query(DbContract.Notifications.getUri());
            if (unread != null) {
                if (unread.getCount() > 0) {
                    if (unread.moveToFirst()) {
                        // only the first row's text is kept; a second row just marks "more than one"
                        do {
                            if (count != 0) {
                                ++count;
                                break;
                            }
                            any = unread.getString(1);
                            ++count;
                        } while (unread.moveToNext());
                    }
                }
            }
        } finally {
            // The cursor is closed in finally, so it is released even when reading throws.
            if (unread != null) unread.close();
        }
        // count never goes above 2 because the loop breaks on the second row; for example, five
        // rows end with count 2 and the generic text.
        if(count > 0) {
            if(count > 1)
                return "Есть важные уведомления";

            return StringUtils.orDefault(TextFormatter.firstLine(any), "<без текста>");
        }
        return "";
    }

    /**
     * Alarm strip views; they are found in initViews, are null before that, and are handed to
     * AlarmBadges by refreshAlarms.
     */
    private LinearLayout alarmsLayout;
    private ImageView alarmImage;
    private TextView alarmCaption;

    private RelativeLayout alarmAnimationLayout;
    private TextView alarmCountText;

    /**
     * Notification strip views; the notification refresh returns early while any of them is null.
     */
    private LinearLayout notificationsLayout;
    private ImageView notificationsImage;
    private TextView notificationsCaption;

    private RelativeLayout notificationsAnimationLayout;
    private TextView notificationsCountText;

    /**
     * Builds the list, the adapter and the strip views for a freshly inflated layout. The item
     * list is filled before the adapter is created over it, and every view is found before
     * anything styles it. At the end it reports the create event to the activity and marks the
     * views as built.
     */
    public void initViews(View rootView, Bundle savedInstanceState) {
        if(viewsCreated) return;
        if(rootView == null) return;

        // Tab name resolution: the bundle from getArgsOrDefault is read for "tab_name", and an
        // absent key gives an empty name.
        savedInstanceState = getArgsOrDefault(savedInstanceState);
        if (savedInstanceState != null) {
            tabName = BundleUtils.getString(savedInstanceState, "tab_name", "");
        }

        // On a first build the adapter is still null, so this call does nothing and the next line
        // fills contactItems.
        refreshContacts(false,"CLA.onCreateView");
        invalidateContactsCache("CLA.onCreateView");
        app.element.tabs.TalvovanNotificationsRepresentationController.request();

        // Preparing ExpandableListView
        contactsAdapter = new ContactRowLayout((BaseActivity) getActivity(), contactItems, new UserMenuListener(this), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == null) return;
                // Group menu button: the clicked view's tag must be the group's ContactItem, and
                // any other tag is ignored.
                Object tagObject = v.getTag();
                if (tagObject == null) return;
                if (!(tagObject instanceof ContactItem)) return;
                ContactItem item = (ContactItem) tagObject;
                showGroupContextMenu(item, v);
            }
        }, new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long press on a contact: the tag holds the user id, or -1 when it can't be read.
                // showNoteToast's result says whether the press was consumed.
                int userId = StringUtils.getTagInt(v, -1);
                return showNoteToast(userId);
            }
        }, new View.OnClickListener() {
            public void onClick(View v) {
                if (v == null) return;
                // Tapping a contact opens that user's messages; ids of zero or below, including
                // the -1 fallback, are ignored.
                int userId = StringUtils.getTagInt(v, -1);
                if (userId > 0) ((ContactsMainMenuActivity) getActivity()).openMessages(userId, true);
            }
        }, new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the user's info; ids of zero or below are ignored, as for the messages
                // tap.
                int userId = StringUtils.getTagInt(v, -1);
                if (userId > 0) ((ContactsMainMenuActivity) getActivity()).openUserInfo(userId, true);
            }
        }, false, null, null, this);
        // The starting hide-offline state comes from the same preference that the options menu
        // item toggles.
        contactsAdapter.setHideOffline(PreferenceStore.getBoolean("contact_list_settings", "hide_offline_contacts", false, true));

        contactsList = (ExpandableListView) rootView.findViewById(R.id.contactsListView);
        contactsList.setGroupIndicator(null);
        contactsList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        contactsList.setAdapter(contactsAdapter);
        contactsList.setDividerHeight(0);
        contactsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // only a long click on a group header opens the group menu
                long packedPos = contactsList.getExpandableListPosition(position);
                int type = ExpandableListView.getPackedPositionType(packedPos);
                int group = ExpandableListView.getPackedPositionGroup(packedPos);
                // getExpandableListPosition maps the flat position, which counts headers and
                // children alike, to a packed group and child pair. The group index is then used
                // directly as an index into contactItems.
                if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP && group >= 0 && group <= contactItems.size()) {
                    ContactItem item = contactItems.get(group);
                    if(item == null) return false;
                    // The menu is anchored on the header's menu button layout; if that view is
                    // missing, showGroupContextMenu returns false.
                    return showGroupContextMenu(item, view.findViewById(R.id.contactListGroupLayoutMenuImgBtnLayout));
                } else {
                    return false;
                }
            }
        });

        preloaderLayout = (LinearLayout) rootView.findViewById(R.id.contactListActivityPreloaderLayout);
        preloaderImage = (ImageView) rootView.findViewById(R.id.contactListActivityPreloaderImageView);
        // The preloader starts hidden even though its animation is started below;
        // onRefreshRequested shows it.
        preloaderLayout.setVisibility(View.GONE);

        BaseActivity.startPreloaderAnimation(preloaderImage);

        alarmsLayout = (LinearLayout) rootView.findViewById(R.id.contactlistAlarmsLayout);
        alarmImage = (ImageView) rootView.findViewById(R.id.contactlistAlarmImage);
        alarmCaption = (TextView) rootView.findViewById(R.id.contactlistAlarmCaption);

        alarmAnimationLayout = (RelativeLayout) rootView.findViewById(R.id.contactlistAlarmAnimationLayout);
        alarmCountText = (TextView) rootView.findViewById(R.id.contactlistAlarmAnimationCountText);

        ViewUtils.applyFont(alarmCaption, getMainActivity());
        alarmCaption.setIncludeFontPadding(false);
        // Alarm captions use the full configured caption size.
        ViewUtils.setTextSize(alarmCaption, 1f * AppSettings.getCaptionTextSize());

        ViewUtils.applyFont(alarmCountText, getMainActivity());
        alarmCountText.setIncludeFontPadding(false);
        // Count text is 5/6 of the configured count size; for example, a size of 18 gives 15.
        ViewUtils.setTextSize(alarmCountText, 1f * AppSettings.getCountTextSize() * 5 / 6);
        ViewUtils.applyBadgeStyle(alarmCountText, getMainActivity());

        alarmCountText.setText("0");

        // Both strips start hidden, and the refreshes run from onResume decide their visibility.
        alarmsLayout.setVisibility(View.GONE);

        notificationsLayout = (LinearLayout) rootView.findViewById(R.id.contactlistTalvovanNotificationsLayout);
        notificationsImage = (ImageView) rootView.findViewById(R.id.contactlistTalvovanNotificationsImage);
        notificationsCaption = (TextView) rootView.findViewById(R.id.contactlistTalvovanNotificationsCaption);

        notificationsAnimationLayout = (RelativeLayout) rootView.findViewById(R.id.contactlistTalvovanNotificationsAnimationLayout);
        notificationsCountText = (TextView) rootView.findViewById(R.id.contactlistTalvovanNotificationsCountText);

        ViewUtils.applyFont(notificationsCaption, getMainActivity());
        notificationsCaption.setIncludeFontPadding(false);
        // Notification captions are three quarters of the caption size; for example, 16 gives 12.
        ViewUtils.setTextSize(notificationsCaption, 0.75f * AppSettings.getCaptionTextSize());

        ViewUtils.applyFont(notificationsCountText, getMainActivity());
        notificationsCountText.setIncludeFontPadding(false);
        ViewUtils.setTextSize(notificationsCountText, 1f * AppSettings.getCountTextSize() * 5 / 6);
        ViewUtils.applyBadgeStyle(notificationsCountText, getMainActivity());

        notificationsCountText.setText("0");

        notificationsLayout.setVisibility(View.GONE);

        // The test button is optional in the layout; when it is present, this fragment's onClick
        // handles it.
        Button testButton = (Button) rootView.findViewById(R.id.contactlistButtonTest);
        if(testButton != null)
            testButton.setOnClickListener(this);

        ((ContactsMainMenuActivity) getActivity()).onTabEvent(tabName, "contactListActivity_create");

        // This is set last, so if anything above throws, the flag stays false and initViews can
        // run again.
        viewsCreated = true;
    }

    /**
     * Each time the fragment comes back it reloads the list while keeping the scroll position,
     * re-applies group expansion, redraws the visible rows and refreshes both strips.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshContacts(true, "CLA.onResume");
        ((ContactsMainMenuActivity) getActivity()).onTabEvent(tabName, "contactListActivity_resume");
        restoreExpandedGroups();
        refreshItemsMatching(false, null);
        refreshAlarms();
        refreshTalvovanNotifications();
    }

    /**
     * Re-applies the expansion state that saveExpandedGroups stored. Group 0 is always expanded
     * first. Groups with id -1000 are left as they are. Every other group is expanded unless its
     * stored entry reads false.
     */
    private void restoreExpandedGroups() {
        String savedValue = PreferenceStore.getString("ini_section_contacts", "ini_expanded_groups_value", "", true);
        Logger.debug("CLA", "restore:expand>" + savedValue);
        if (contactsList == null || contactsAdapter == null) {
            Logger.debug("CLA", "restore:!!!no lv or adapter");
            return;
        }
        int groupCount = contactsAdapter.getGroupCount();
        Logger.debug("CLA", "restore:expand>count=" + groupCount);
        if (groupCount > 0) contactsList.expandGroup(0);
        for (int i = 0; i < groupCount; ++i) {
            ContactItem group = (ContactItem) contactsAdapter.getGroup(i);
            if (group == null) continue;
            int id = group.getId();
            if (id == -1000) continue;
            // With the saved value "|5=false||8=true|", group 5 collapses, group 8 expands, and a
            // group with no entry expands; an empty value expands everything. The pipes on both
            // sides keep id 5 from matching "|15=false|".
            boolean shouldExpand = (!(savedValue.length() > 0 && savedValue.contains(String.format("|%d=%s|", id, String.valueOf(false)))));
            if (shouldExpand) {
                Logger.debug("CLA", "restore:expand>group_" + i);
                contactsList.expandGroup(i);
            } else {
                Logger.debug("CLA", "restore:collapse>group_" + i);
                contactsList.collapseGroup(i);
            }
        }
    }

    /**
     * Shows the user's public note in a dialog and returns true. It returns false without a dialog
     * when the id is not positive, the user has no info, or the note text or formatted time is
     * empty. Any earlier note dialog is dismissed first, even when no new one is shown.
     */
    private boolean showNoteToast(int userId) {
        BaseActivity.dismissDialog(noteToastDialog);
        noteToastDialog = null;

        if (userId <= 0) return false;
        BlacklistUserItem user = (BlacklistUserItem) ElementFactory.create(userId, 2);
        if (user == null || !user.hasInfo()) return false;

        String text = user.info.text;
        String time = StringUtils.formatDate(user.info.time);
        if (text == null || text.length() <= 0 || time.length() <= 0) return false;

        BaseActivity activity = getMainActivity();
        LinearLayout dialogLayout = (LinearLayout) BaseActivity.getInflater(activity).inflate(R.layout.livemsg_toast_layout, null);
        noteToastDialog = DialogFactory.create(activity, dialogLayout);
        noteToastDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background leaves the nine-patch frames set below as the dialog's
        // visible shape.
        noteToastDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        LinearLayout topLayout = (LinearLayout) dialogLayout.findViewById(R.id.liveMsgToastTopLayout);
        DrawableHelper.setBackground(topLayout, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top));

        // 15 dp of bottom padding under the caption, converted to pixels for this screen's
        // density; the middle part gets 10 dp the same way.
        int topCaptionLayoutHeight = ViewUtils.dpToPx(15f, activity);
        LinearLayout topCaptionLayout = (LinearLayout) dialogLayout.findViewById(R.id.liveMsgToastTopCaptionLayout);
        DrawableHelper.setBackground(topCaptionLayout, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top_content));
        topCaptionLayout.setPadding(0,0,0,topCaptionLayoutHeight);

        int pad = ViewUtils.dpToPx(10f, activity);
        LinearLayout middlePartLayout = (LinearLayout) dialogLayout.findViewById(R.id.liveMsgToastMiddlePartLayout);
        DrawableHelper.setBackground(middlePartLayout, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom_content));
        middlePartLayout.setPadding(pad,0,pad,pad);

        LinearLayout bottomLayout = (LinearLayout) dialogLayout.findViewById(R.id.liveMsgToastBottomLayout);
        DrawableHelper.setBackground(bottomLayout, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom));

        TextView toastCaptionText = (TextView) dialogLayout.findViewById(R.id.liveMsgToastCaptionText);
        ViewUtils.applyTextStyle(toastCaptionText, activity);
        toastCaptionText.setText("Публичная заметка");

        TextView toastSubCaptionText = (TextView) dialogLayout.findViewById(R.id.liveMsgToastDateText);
        ViewUtils.applyTextStyle(toastSubCaptionText, activity);
        toastSubCaptionText.setText(time);

        ImageView toastImageView = (ImageView) dialogLayout.findViewById(R.id.liveMsgToastImg);
        // A new, mutated copy of the icon, so changes to it stay out of the shared drawable state.
        toastImageView.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_live").getConstantState().newDrawable().mutate());

        TextView toastText = (TextView) dialogLayout.findViewById(R.id.liveMsgToastText);
        ViewUtils.applyTextStyle(toastText, activity);
        toastText.setText(text);
        // Lets a long note scroll inside the text view.
        toastText.setMovementMethod(new ScrollingMovementMethod());

        View.OnClickListener onFormButtonClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.dismissDialog(noteToastDialog);
                noteToastDialog = null;
            }
        };

        ImageButton okButton = (ImageButton) dialogLayout.findViewById(R.id.liveMsgToastBtnOk);
        okButton.setOnClickListener(onFormButtonClick);

        ImageButton captionCloseButton = (ImageButton) dialogLayout.findViewById(R.id.liveMsgToastCaptionBtnClose);
        captionCloseButton.setOnClickListener(onFormButtonClick);

        LinearLayout toastBtnsLayout = (LinearLayout) dialogLayout.findViewById(R.id.liveMsgToastBtnsLayout);
        toastBtnsLayout.setVisibility(View.GONE);

        // The static field is cleared only if the dismissed dialog is still the current one, so
        // closing an older dialog cannot clear a newer one.
        noteToastDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if (noteToastDialog == dialog) {
                    BaseActivity.dismissDialog(noteToastDialog);
                    noteToastDialog = null;
                }
            }
        });

        noteToastDialog.show();

        return true;
    }

    /**
     * Stores one |id=true| or |id=false| entry for each group after the first, skipping id -1000.
     * For example, group 5 collapsed and group 8 expanded give "|5=false||8=true|". Without a list
     * or adapter an empty string is stored, and that restores as all groups expanded.
     */
    private void saveExpandedGroups() {
        StringBuilder expandedGroups = new StringBuilder();
        if (contactsList != null && contactsAdapter != null) {
            int groupCount = contactsAdapter.getGroupCount();
            for (int i = 1; i < groupCount; ++i) { // group 0 is not stored, it is always expanded on restore
                ContactItem group = (ContactItem) contactsAdapter.getGroup(i);
                if (group == null) continue;
                int id = group.getId();
                if (id == -1000) continue;
                boolean isExpanded = contactsList.isGroupExpanded(i);
                String groupExpanded = String.format("|%d=%s|", id, String.valueOf(isExpanded));
                expandedGroups.append(groupExpanded);
            }
        }
        String expandedGroupsValue = expandedGroups.toString();
        Logger.debug("CLA", "store:expand>" + expandedGroupsValue);
        PreferenceStore.putString("ini_section_contacts", "ini_expanded_groups_value", expandedGroupsValue, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The new value is the opposite of the current check mark. The preference is written only
        // when the adapter exists, but the check mark flips either way.
        if (item.getItemId() == R.id.action_hide_offline) {
            boolean hideOffline = !item.isChecked();
            if (contactsAdapter != null) {
                contactsAdapter.setHideOffline(hideOffline);
                PreferenceStore.putBoolean("contact_list_settings", "hide_offline_contacts", hideOffline, true);
            }
            item.setChecked(hideOffline);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved here as well as in onStop; both write the same string built from the current list.
        saveExpandedGroups();
    }

    @Override
    public void onStart() {
        super.onStart();

        ((ContactsMainMenuActivity) getActivity()).onTabEvent(tabName, "contactListActivity_start");
        // Re-applied on start, again in onResume, and after each refresh that keeps the scroll
        // position.
        restoreExpandedGroups();
    }

    @Override
    public void onStop() {
        super.onStop();

        saveExpandedGroups();
    }

    /**
     * Opens the notifications screen with the important type when the table has at least one row;
     * an empty table launches nothing.
     */
    public void openTalvovanNotifications() {
        Intent intent = null;
        Cursor unread = null;
        int talvovanNotificationsFound = 0;
        int first = -1;
        int found = 0;
        try {
            unread = Database.query(DbContract.Notifications.getUri());
            if (unread != null) {
                if (unread.getCount() > 0) {
                    if (unread.moveToFirst()) {
                        // the id is passed only when there is exactly one notification
                        do {
                            if (talvovanNotificationsFound == 0) {
                                first = unread.getInt(0);
                                ++talvovanNotificationsFound;
                                found = 1;
                            } else {
                                // With a second or later row the counter stays at 1 while the id
                                // is cleared; for example, three rows end with first = -1 and
                                // found = 0, so the intent carries no id.
                                first = -1;
                                found = 0;
                            }
                        } while (unread.moveToNext());
                    }
                }
            }
        } finally {
            if (unread != null) {
                unread.close();
            }
        }
        if (talvovanNotificationsFound >= 1) {
            intent = new Intent(getMainActivity(), TalvovanNotificationsActivity.class);
            BundleUtils.putString(intent, "talvovan_notification_type", "Важные");
            if (found != 0 && first >= 0) {
                BundleUtils.putIntExtra(intent, "talvovan_notification_id", first);
            }
        }
        if (intent != null) {
            // The tracking label includes first, which is -1 when no id was attached.
            BaseActivity.startTrackedActivity(this, intent, "cla:talvovan_notifications id=" + first);
        }
    }

    /**
     * Builds and shows the popup menu for a group header, anchored on the given view. It returns
     * false with no menu when the anchor is null, the id is -1000, or the item is not in
     * contactItems. Entries come in this order: links for a meaningful parent, a move submenu if
     * any move is possible, rename, add contact, delete, new group and, when enabled, the
     * catalogue.
     */
    private boolean showGroupContextMenu(final ContactItem item, View tabletContextMenuView) {
        if (tabletContextMenuView == null) return false;
        if (item.getId() == -1000)
            return false;
        int pos = contactItems.indexOf(item);
        if (pos < 0) return false;

        // Position 0 is never editable, and moving to the top or up needs pos > 1, so position 1
        // can only move down or to the end as far as ListPositions allows.
        boolean canEdit = pos != 0;
        boolean canEditTop = pos > 1;
        boolean canEditUp = pos > 1;
        boolean canEditDown = ListPositions.canMoveDown(pos, contactItems.size());
        boolean canEditBottom = ListPositions.canMoveToEnd(pos, contactItems.size());

        // The move submenu is added only if at least one direction is possible.
        canEdit = canEdit && (canEditTop || canEditUp || canEditDown || canEditBottom);

        boolean menuItemsAdded = false;
        ArrayList<ContextMenuItem> contextMenuItems = new ArrayList<>();

        ContactItem currentParent = null;
        if(item instanceof ContactItem.ContactGroup) {
            currentParent = ((ContactItem.ContactGroup)item).parent;
            // A parent with a counter of zero or less and an id of zero or less counts as no
            // parent, so no parent entries are added.
            if(currentParent != null && currentParent.getCounter() <= 0 && currentParent.getId() <= 0)
                currentParent = null;
        }

        if (currentParent != null) {
            String parentName = ContactNames.getDisplayName(currentParent);
            final ContactItem parent = currentParent;
            contextMenuItems.add(new ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_info", String.format("Информация о %s",parentName), new View.OnClickListener() {
                public void onClick(View v) {
                    if (parent == null) return;
                    BaseActivity.openInfo((ContactsMainMenuActivity) getActivity(), parent);
                }
            }));
            contextMenuItems.add(new ContextMenuItem("@drawable;vmg_empty;vmg_forums_white", String.format("Канал %s",parentName), new View.OnClickListener() {
                public void onClick(View v) {
                    if (parent == null) return;
                    BaseActivity.openForum((ContactsMainMenuActivity) getActivity(), parent);
                }
            }));
            contextMenuItems.add(new ContextMenuItem("@drawable;vmg_empty;vmg_main_menu_item_marks_group", String.format("Пометки к %s",parentName), new View.OnClickListener() {
                public void onClick(View v) {
                    if (parent == null) return;
                    BaseActivity.openMarkList((ContactsMainMenuActivity) getActivity(), parent, false);
                }
            }));
            if (CommonFiles.isEnabled()) {
                ContextMenuItem filesItem = new ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_common_files_lowered", String.format("Файлы %s", parentName), new View.OnClickListener() {
                    public void onClick(View v) {
                        if (parent == null) return;
                        BaseActivity.openFiles((ContactsMainMenuActivity) getActivity(), parent, 1, null, null);
                    }
                });
                filesItem.separatorAfter = true;
                filesItem.separatorBefore = false;
                contextMenuItems.add(filesItem);
            }
            menuItemsAdded = true;
        }

        // usePreviousSeparator decides which side gets a separator. With parent entries and a move
        // entry, the move entry has a separator after it and rename has one before it. With
        // neither, rename has one before it.
        boolean usePreviousSeparator = !menuItemsAdded;
        if (canEdit) {
            ArrayList<ContextMenuItem> moveGroupMenuItems = new ArrayList<>();

            // The two booleans of moveItem pick the direction and whether to go all the way:
            // (true, true) to start, (true, false) up, (false, false) down, (false, true) to end.
            // A returned action is kept so handleMessage can report a failure.
            if (canEditTop)
                moveGroupMenuItems.add(new ContextMenuItem("@drawable;vmg_empty", StringUtils.getResString(R.string.action_move_item_to_list_start), new View.OnClickListener() {
                    public void onClick(View v) {
                        if (item == null) return;
                        if (!canEditTop) return;
                        PendingContactAction pendingAction = ContactOperations.moveItem(item, true, true, getMainHandler(), null);
                        if (pendingAction != null) {
                            lastFailedGroupMove = new SoftReference<>(pendingAction);
                        }
                    }
                }));
            if (canEditUp)
                moveGroupMenuItems.add(new ContextMenuItem("@drawable;vmg_empty", StringUtils.getResString(R.string.action_move_item_in_list_higher), new View.OnClickListener() {
                    public void onClick(View v) {
                        if (item == null) return;
                        if (!canEditUp) return;
                        PendingContactAction pendingAction = ContactOperations.moveItem(item, true, false, getMainHandler(), null);
                        if (pendingAction != null) {
                            lastFailedGroupMove = new SoftReference<>(pendingAction);
                        }
                    }
                }));
            if (canEditDown)
                moveGroupMenuItems.add(new ContextMenuItem("@drawable;vmg_empty", StringUtils.getResString(R.string.action_move_item_in_list_lower), new View.OnClickListener() {
                    public void onClick(View v) {
                        if (item == null) return;
                        if (!canEditDown) return;
                        PendingContactAction pendingAction = ContactOperations.moveItem(item, false, false, getMainHandler(), null);
                        if (pendingAction != null) {
                            lastFailedGroupMove = new SoftReference<>(pendingAction);
                        }
                    }
                }));
            if (canEditBottom)
                moveGroupMenuItems.add(new ContextMenuItem("@drawable;vmg_empty", StringUtils.getResString(R.string.action_move_item_to_list_end), new View.OnClickListener() {
                    public void onClick(View v) {
                        if (item == null) return;
                        if (!canEditBottom) return;
                        PendingContactAction pendingAction = ContactOperations.moveItem(item, false, true, getMainHandler(), null);
                        if (pendingAction != null) {
                            lastFailedGroupMove = new SoftReference<>(pendingAction);
                        }
                    }
                }));

            // Opens the collected move entries as a nested menu anchored on the entry's whole row
            // layout; if the tap landed on a child view, its parent is used instead.
            ContextMenuItem moveGroupItem = new ContextMenuItem("@drawable;vmg_empty", StringUtils.getResString(R.string.action_move_contacts_group_in_list), false, false, true, false, false, false, new View.OnClickListener() {
                public void onClick(View v) {
                    if (item == null) return;
                    if (v == null) return;
                    Object c = v;
                    if (v.getId() != R.id.contextMenuItemLayoutTotalLayout)
                        c = v.getParent();
                    BaseActivity a = getMainActivity();
                    Point screenSize = a.getScreenSize();
                    int w = screenSize.x;
                    int h = screenSize.y;
                    ContextMenus.show(moveGroupMenuItems, a, (LinearLayout) c, w, h, a.getMenuWidth(), a.getMenuHeight(), true);
                }
            });

            moveGroupItem.separatorAfter = !usePreviousSeparator;
            moveGroupItem.separatorBefore = usePreviousSeparator;
            usePreviousSeparator = true;

            contextMenuItems.add(moveGroupItem);
        }

        ContextMenuItem renameGroupItem = new ContextMenuItem("@drawable;vmg_empty", StringUtils.getResString(R.string.action_rename_contact_group_name), new View.OnClickListener() {
            public void onClick(View v) {
                if (item == null) return;
                GroupRenameDialog.show(getMainActivity(), item, null);
            }
        });

        renameGroupItem.separatorBefore = usePreviousSeparator;
        renameGroupItem.separatorAfter = !usePreviousSeparator;
        contextMenuItems.add(renameGroupItem);

        ContextMenuItem addContactToGroupItem = new ContextMenuItem("@drawable;vmg_empty", StringUtils.getResString(R.string.action_add_user_contact_to_group_name), new View.OnClickListener() {
            public void onClick(View v) {
                if (item == null) return;
                BaseActivity activity = getMainActivity();
                if (!BaseActivity.canEditGroups(activity)) return;
                if (activity instanceof ContactsMainMenuActivity)
                    ((ContactsMainMenuActivity) activity).addContactToGroup(false, item);
            }
        });
        addContactToGroupItem.separatorBefore = true;
        addContactToGroupItem.separatorAfter = false;

        contextMenuItems.add(addContactToGroupItem);

        // Deletion goes through DeleteGroupListener, which asks for confirmation first.
        ContextMenuItem deleteContactsGroupItem = new ContextMenuItem("@drawable;vmg_empty;vmg_context_menu_delete", StringUtils.getResString(R.string.action_delete_contacts_group_name), new DeleteGroupListener(this, item));
        deleteContactsGroupItem.separatorBefore = true;
        deleteContactsGroupItem.separatorAfter = false;

        contextMenuItems.add(deleteContactsGroupItem);

        ContextMenuItem addGroup = new ContextMenuItem("@drawable;vmg_empty;vmg_plus_white", "Новая группа контактов", new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        addGroup.separatorBefore = true;
        addGroup.separatorAfter = false;
        contextMenuItems.add(addGroup);

        // This is the same catalogue launch as CatalogClickListener, including the
        // isCatalogBlocked check at click time.
        if(FeatureFlags.isCatalogEnabled()) {
            ContextMenuItem catalogButton = new ContextMenuItem("@drawable;vmg_empty;vmg_com_app_icon_inverted", "Справочник и добавление контактов", new View.OnClickListener() {
                public void onClick(View v) {
                    if(FeatureFlags.isCatalogBlocked()) return;
                    Intent intent = new Intent(((ContactsMainMenuActivity) getActivity()), UsersCatalogActivity.class);
                    BaseActivity.startTrackedActivity(((ContactsMainMenuActivity) getActivity()), intent, "cmma:userCatalogueMenuItemClick>app_catalogue");
                }
            });
            catalogButton.separatorBefore = false;
            catalogButton.separatorAfter = true;
            contextMenuItems.add(catalogButton);
        }

        BaseActivity a = getMainActivity();
        Point screenSize = a.getScreenSize();
        int w = screenSize.x;
        int h = screenSize.y;
        // Anchored on the tapped header view, with the screen and menu sizes that the activity
        // reports.
        ContextMenus.show(contextMenuItems, a, tabletContextMenuView, w, h, a.getMenuWidth(), a.getMenuHeight(), false);
        return true;
    }

    /**
     * Stores the tab name under "tab_name", or an empty string when it is null; an exception while
     * writing is caught and ignored.
     */
    @Override
    public void saveState(Bundle outState) {
        if (outState == null) return;
        try {
            String tabId = StringUtils.orDefault(tabName, "");
            BundleUtils.putString(outState, "tab_name", tabId);
        } catch (Exception e) {
        }
    }

    @Override
    protected void restoreStateFrom(Bundle savedState) {
        super.restoreStateFrom(savedState);
        // The current tab name is kept unless the bundle actually contains the key.
        if (savedState == null) return;
        BundleUtils.BundleValue val = BundleUtils.readString(savedState, "tab_name", tabName);
        if (val != null && val.found) {
            this.tabName = val.value;
        }
    }

    @Override
    public String getFragmentId() {
        return getTabTag();
    }

    @Override
    public String getScreenName() {
        return "ContactListActivity";
    }

    @Override
    public String describe() {
        return "Актуализация данных";
    }

    /**
     * The base class handles the message first, and a true from it ends handling here. Most codes
     * handled below trigger a refresh and return false. Only the operation result code returns
     * true, and only when the event matches a remembered pending action.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) return true;

        switch (msg.what) {
            case 1: // catalogs loaded
                if (msg.obj == null || !(msg.obj instanceof int[])) return false;
                int[] catalogIds = (int[]) msg.obj;
                // Only a catalog id of -1 in the loaded list triggers a full reload; other ids
                // leave the list alone.
                for (int catId : catalogIds) {
                    if (catId == -1) {
                        refreshContacts(true, "CLA.RM_CATALOGS_LOADED");
                        return false;
                    }
                }
                break;

            case 3:
                refreshItemsMatching(false, msg.obj);
                break;

            case 9: // user status changed
                System.out.println("RM_USER_STATUS_CHANGED");
                Log.warn("STATUSES","RM_USER_STATUS_CHANGED");
                // Redraws only if the changed item is visible, then hands the object to the
                // adapter's status update and notifies it again.
                refreshItemsMatching(true, msg.obj);
                if(contactsAdapter != null) {
                    contactsAdapter.updateStatus(msg.obj);
                    contactsAdapter.notifyDataSetChanged();
                }
                break;

            case 15: // result of a contact or group operation
                Object eObj = msg.obj;
                if (!(eObj instanceof ContactEvent))
                    return false;
                // Events are ignored unless their handler id is this fragment's main handler, the
                // one passed to every ContactOperations call in this package.
                if (((ContactEvent) eObj).getHandlerId() != getMainHandler())
                    return false;
                ContactEvent event = (ContactEvent) msg.obj;
                // A failureCode of 0 means success. A matched successful action is consumed
                // silently, and a matched failure shows a toast.
                boolean success = event.failureCode == 0;
                String itemips = success ? "перемещен" : "не перемещен";
                String itemipsg = success ? "перемещена" : "не перемещена";
                String itemd = success ? "удален" : "не удален";
                String itemdg = success ? "удалена" : "не удалена";
                // The four remembered actions are checked in a fixed order with equals; a
                // reference already cleared by the collector never matches.
                if (lastFailedMove != null && lastFailedMove.get() != null && lastFailedMove.get().equals(event)) {
                    if(!success) {
                        Toast.makeText(ContactListFragment.this.getActivity(), String.format("Контакт %s", itemips), Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
                if (lastFailedDelete != null && lastFailedDelete.get() != null && lastFailedDelete.get().equals(event)) {
                    if(!success) {
                        Toast.makeText(ContactListFragment.this.getActivity(), String.format("Контакт %s", itemd), Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
                if (lastFailedGroupMove != null && lastFailedGroupMove.get() != null && lastFailedGroupMove.get().equals(event)) {
                    if(!success) {
                        Toast.makeText(ContactListFragment.this.getActivity(), String.format("Группа %s", itemipsg), Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
                if (lastFailedGroupDelete != null && lastFailedGroupDelete.get() != null && lastFailedGroupDelete.get().equals(event)) {
                    if(!success) {
                        Toast.makeText(ContactListFragment.this.getActivity(), String.format("Группа %s", itemdg), Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
                return false;

            case 56:
            case 64:
            case 67:
                refreshItemsMatching(false, null);
                if (msg.what == 64)
                    refreshAlarms();
                break;

            case 60:
                refreshAlarms();
                break;

            case 63: // contact list changed
                System.out.println("contactlist changed");
                refreshContacts(true,"CLA.RM_CONTACTLIST_CHANGED");
                break;

            case 65:
                refreshItemsMatching(false, null);
                refreshAlarms();
                break;

            case 66:
                // Only arg1 values 36 and 37 lead to a redraw; other values are left unhandled.
                if (msg.arg1 != 36 && msg.arg1 != 37)
                    return false;
                refreshItemsMatching(false, null);
                break;

            case 78:
                refreshTalvovanNotifications();
                break;

            case 86:
                refreshItemsMatching(false, msg.obj);
                break;

            default:
                return false;
        }

        return false;
    }

    private LinearLayout preloaderLayout;
    private ImageView preloaderImage;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        long startedMillis = Logger.trace("CLA.onActivityCreated>", 0L);
        Logger.trace("CLA.onActivityCreated<", startedMillis);
    }

    /**
     * Test hook: posts a change event on the event bus carrying one group and one user item built
     * through ElementFactory, each marked as changed first.
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.contactlistButtonTest) {
            List<ContactItem> embedded = new ArrayList<>();

            ContactItem group = ElementFactory.create(0,-1);
            group.notifyChanged("gr 0 changed", "", 0);
            ContactItem user = ElementFactory.create(7,2);
            user.notifyChanged("user 7 changed", "", 0);

            embedded.add(group);
            embedded.add(user);

            EventBus.post(9,0,2,embedded);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to run and add the hide-offline item.
        setHasOptionsMenu(true);
    }

    /**
     * Shows or hides the loading strip and starts or stops its animation; does nothing before
     * initViews has found the views.
     */
    @Override
    public void onRefreshRequested(boolean shouldRefresh) {
        if ((preloaderLayout != null) && (preloaderImage != null)) {
            if(shouldRefresh)
                TagAnimator.updateTarget(444, preloaderImage, true, "cla.load->show", this);
            else
                TagAnimator.updateTarget(444, preloaderImage, false, "cla.load->hide", this);
            preloaderLayout.setVisibility(!shouldRefresh ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.contact_list_menu, menu);
        // The check state mirrors the stored preference, so onOptionsItemSelected toggles from the
        // right value.
        menu.findItem(R.id.action_hide_offline).setChecked(PreferenceStore.getBoolean("contact_list_settings", "hide_offline_contacts", false, true));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroupContainer, Bundle savedInstanceState) {
        // Inflates and builds only when no cached view is held; viewsCreated is reset so initViews
        // runs for the new layout.
        if (getCachedView() == null) {
            View layout = inflater.inflate(R.layout.activity_contactlist, viewGroupContainer, false);
            viewsCreated = false;
            setCachedView(layout);
            initViews(layout, savedInstanceState);
        } else {
            removeCachedView();
        }
        return getCachedView();
    }

}
