/*
 * Shows another user's content as a tabbed pager of messages, forum or feed, public files, marks
 * and info, and answers app-wide questions about what that screen currently displays. onCreate
 * reads the launch extras or restored bundle, loads the user item, builds one argument object per
 * pager slot plus the list of tabs actually shown, picks the starting tab from the user-activity
 * caption and hands all of this, with callbacks back into the activity, to an
 * ElementTabsController. Lifecycle calls reload the user and pause or resume the controller, and
 * saveState writes back the user key and return flags. Most other methods delegate to the
 * controller or test the type of its current fragment to suppress notifications, adjust unread
 * counts, route search and back presses and build a grouped options menu.
 */
package ru.talvovan.app_288000005793;

import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import app.marks.BaseMarksFragment;
import fragments.OneElementInfoFragment;
import marks.MarksPage;
import fragments.MessagesFragment;
import app.marks.OtherUserMarksFragment;
import app.marks.OtherUserPublicFilesFragment;

import app.contacts.BlacklistUserItem;
import contacts.ContactItem;
import elements.ElementFactory;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.tabs.TabLayout;

import app.element.tabs.AppSettings;
import app.element.tabs.ElementTabsController;

import app.adapters.ElementArgsHolder;

import feeds.ReadReceiptSettings;
import app.forums.UnreadCounter;

import strings.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

import config.FeatureFlags;
import app.animation.Log;
import app.animation.BundleUtils;
import helpers.PermissionHelper;
import helpers.ContextMenuItem;
import app.animation.ViewUtils;
import app.animation.ResourceUtils;

import app.core.Session;
import logging.Logger;
import core.MessageCodes;

import ru.talvovan.app_288000005793.utils.VerticalViewPager;

public class OtherUserActivity extends BaseActivity implements View.OnClickListener {
   /**
    * -1 before any extras are read, 0 when the parsed element position is not of type 2, otherwise
    * the parsed id; loadUser only looks a user up for positive values, and the needNotify*
    * methods, isMenuChecked and saveState all compare against or write this value.
    */
   public int userId;

   /**
    * Replaced on every loadUser call, which onCreate, onStart and onResume make; when it is still
    * null at the end of onCreate the controller is never built and the activity finishes.
    */
   private BlacklistUserItem userItem = null;

   /**
    * Built only in onCreate and only when userItem was found, so every method that reaches it
    * checks for null; most of them log through Logger.logNullReference and fall back to a default
    * when it is missing.
    */
   public ElementTabsController tabsController;

   /**
    * Filled lazily by the FragmentManagerProvider passed to the controller, which caches
    * getSupportFragmentManager() here on first request.
    */
   FragmentManager fragmentManager = null;
   /**
    * Decide where onBackIconClick goes: set from explicit extras or, when no return flag was
    * given, inferred from the user-activity caption in onCreate; saveState writes both back.
    */
   private boolean goBackToMessages = false;
   private boolean goBackToForums = false;

   /**
    * When set, onCreate skips inferring the return flags from the user-activity caption.
    */
   private boolean fromDefault = false;
   /**
    * Forces onBackIconClick to simply finish even when a return flag is set.
    */
   private boolean goBackByDefaultOnly = false;
   /**
    * Handed unchanged to the tabs controller as its history string.
    */
   private String onePagerHistory = "";

   // Пейджер вкладок
   private ViewPager2 pager = null;

   /**
    * Used only by requestLocation, which calls into the settings and location clients and passes
    * both request objects, so all four must be assigned before it runs.
    */
   private FusedLocationProviderClient fusedLocationClient;
   private SettingsClient settingsClient;
   private LocationRequest locationRequest;
   private LocationSettingsRequest locationSettingsRequest;
   private Location lastLocation = null;
   /**
    * Set when the location settings check fails with SETTINGS_CHANGE_UNAVAILABLE; reported by
    * isLocationDenied and never cleared in this class.
    */
   private boolean locationPermissionDenied = false;

   /**
    * Only a positive userId triggers a lookup through ElementFactory.forCategory(2); 0 and -1
    * leave userItem null. The result is cast to BlacklistUserItem, so the element returned for
    * that category must be of that type.
    */
   private void loadUser() {
      userItem = (userId>0)?(BlacklistUserItem)ElementFactory.forCategory(2).getElement(userId):null;
   }

   /**
    * The three get*Arg helpers tolerate a null bundle and return the same default they pass to
    * BundleUtils: false here, -1 for ints and "" for strings, so callers never see a missing
    * value.
    */
   private boolean getBooleanArg(Bundle bundle, String name) {
      boolean res = false;
      if (bundle!=null) {
         res = BundleUtils.getBoolean(bundle, name, false);
      }
      return res;
   }

   /**
    * -1 is also what the ElementArgs constructors in onCreate receive for unused ids, so a missing
    * extra reads the same as "not set".
    */
   private int getIntArg(Bundle bundle, String name) {
      int res = -1;
      if (bundle!=null) {
         res = BundleUtils.getInt(bundle, name, -1);
      }
      return res;
   }

   private String getStringArg(Bundle bundle, String name) {
      String res = "";
      if (bundle!=null) {
         res = BundleUtils.getString(bundle, name, "");
      }
      return res;
   }

   /**
    * Builds the whole screen in a fixed order: parse extras, resolve userId and load the user,
    * build per-tab arguments, then create the tabs controller and launch the first fragment. The
    * user must be loaded before the tab lists are built because feedEnabled decides whether the
    * feed tab exists, and a null user ends the activity before any views are wired.
    */
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      // Start time for the trace that the "OUA.create<" call at the end of the success branch
      // reports against.
      long debugTime = Logger.trace("OUA.create>", 0);
      super.onCreate(savedInstanceState);

      setContentView(R.layout.activity_other_user_pager);
      HashMap<String, String> extraArgs = new HashMap<>();

      // Reset before parsing so that, when restoreBundle yields null, userId stays -1, userItem
      // stays null and the activity finishes.
      userId = -1;
      goBackToMessages = false;
      goBackToForums = false;
      fromDefault = false;
      goBackByDefaultOnly = false;

      // Replaced by first_launch_tag when the bundle has it; saveState writes false there, so a
      // recreated activity passes false to launchFragment.
      boolean firstLaunch = true;
      boolean publicFilesIsEnabled = FeatureFlags.isPublicFilesEnabled();
      boolean feedEnabled = false;

      // Remain null when there are no extras; that path also leaves userItem null, so the
      // controller never receives them.
      ArrayList<String> pagerTabs = null;
      ArrayList<String> tabTitleKeys = null;
      HashMap<Integer, ElementArgsHolder.ElementArgs> pagerArgs = null;

      // Localized action captions; userActivity is matched against them to pick both the return
      // target and the initial tab. In the no-extras branch they are all set to "".
      String msgs;
      String forums;
      String pubfiles;
      String marks;
      String info;

      String userKey = "";
      String userActivity = "";

      // Several keys read below, such as first_launch_tag, from_default, bundle_param_element and
      // the two return flags, are the ones saveState writes, so a bundle produced there can drive
      // this parse.
      Bundle extras = restoreBundle(savedInstanceState);
      if (extras!=null) {
         info = StringUtils.getString(this, R.string.action_other_user_info);

         msgs = StringUtils.getString(this, R.string.action_messages_with_user);
         forums = StringUtils.getString(this, R.string.action_forum_with_user);
         pubfiles = StringUtils.getString(this, R.string.action_public_files_with_user);
         marks = StringUtils.getString(this, R.string.action_marks_with_user);

         firstLaunch = BundleUtils.getBoolean(extras, "first_launch_tag", true);
         fromDefault = BundleUtils.getBoolean(extras, "from_default", false);
         goBackToMessages = BundleUtils.getBoolean(extras, "go_back_to_messages_tag", false);
         goBackToForums = BundleUtils.getBoolean(extras, "go_back_to_forums_tag", false);
         // Read with an upper-case key, unlike the other return flags, and not written by
         // saveState.
         goBackByDefaultOnly = BundleUtils.getBoolean(extras, "GO_BACK_BY_DEFAULT_ONLY_TAG", false);
         onePagerHistory = BundleUtils.getString(extras, "USER_PAGER_HISTORY_TAG", "");

         // Defaults to 0; forwarded as a string in extraArgs and as folderMode on the public files
         // arguments.
         int userFoldersMode = BundleUtils.getInt(extras, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", 0);
         // Получение контакта/пользователя, чьи данные отображаются
         String sval = BundleUtils.getString(extras, "bundle_param_element", "");
         // Example: a key whose parsed position has type 2 and id 57 gives userId 57; any other
         // type gives 0, which makes loadUser leave userItem null and the activity finish.
         Logger.ElementPosition cpos = ContactItem.parsePosition(sval);
         userId = (cpos.type==2)?cpos.id:0;
         // The element key is re-encoded with makeKey only for a positive id, so the fragment
         // launched from onCreate never receives a key for id 0 or below.
         if (userId>0) {
            extraArgs.put("bundle_param_element", ContactItem.makeKey(2, userId));
         }
         // Normalizes the push flag: "TRUE" or "true" become "true", while a missing extra or any
         // other text becomes "false".
         extraArgs.put("bundle_param_from_push",
                 String.valueOf(BundleUtils.getString(extras, "bundle_param_from_push", "").toLowerCase().equals("true"))
         );
         // Получаем пользователя
         loadUser();
         // feedEnabled stays false without a user, which hides the feed tab and shifts the
         // initial-tab arithmetic below.
         if (userItem != null) {
            feedEnabled = userItem.isFeedEnabled();
         }

         // Параметры, необходимые для вкладки Общие файлы
         extraArgs.put("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(userFoldersMode));

         // A root element is created only when both parsed type and id are positive; otherwise
         // webdavElemRoot stays null, the key is left out of extraArgs and the public files tab
         // gets no element info.
         Logger.ElementPosition webdavElemInfoPos = ContactItem.parsePosition(BundleUtils.getString(extras, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO",null));
         ContactItem webdavElemRoot = null;
         if (webdavElemInfoPos!=null && webdavElemInfoPos.type>0 && webdavElemInfoPos.id>0) {
            webdavElemRoot = ElementFactory.create(webdavElemInfoPos.id, webdavElemInfoPos.type);
            extraArgs.put("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", ContactItem.toKey(webdavElemRoot));
         }

         // A localized caption such as the messages or marks action title; it selects the return
         // target, the initial tab and the fragment launched at the end.
         userActivity = BundleUtils.getString(extras, "user_activity", "");

         // Если нет явных указаний, куда вернуться, нужно разобрать строку действия пользователя
         if (!fromDefault && !goBackToMessages && !goBackToForums && userActivity.length()>0) {
            // Example: userActivity equal to the forum caption with no return flag set turns on
            // goBackToForums, so the back icon later starts the main menu activity with the forum
            // start tab tag.
            if (userActivity.equals(msgs)) {
               goBackToMessages = true;
            } else if (userActivity.equals(forums)) {
               goBackToForums = true;
            }
         }
         // Built even when userId is 0; every tab argument object below carries this key.
         userKey = ContactItem.makeKey(2, userId);
         // Разбор аргументов для вкладок
         pagerArgs = new HashMap<>();
         // pagerArgs is keyed by fixed slots 0 to 4 (messages, forum/feed, public files, marks,
         // info) and always gets all five entries, while pagerTabs and tabTitleKeys list only the
         // tabs actually shown, in display order.
         pagerTabs = new ArrayList<>();
         tabTitleKeys = new ArrayList<>();

         // Вкладка сообщений
         ElementArgsHolder.ElementArgs msgArgs = new ElementArgsHolder.ElementArgs(
               false, userKey, userActivity,
               "",     // marksTryReminder
               "",     // marksSearch
               -1,     // marksFolderId
               -1,     // forumMessageId
               -1,     // forumMessageNum
               -1,     // forumMessageRootId
               -1,     // forumMessageRootNum
               "");    // forumSearch
         // Search text and scroll flags go onto the messages arguments and are also mirrored into
         // extraArgs as strings below.
         msgArgs.messagesSearchString = BundleUtils.getString(extras, "messages_start_search_string",""); // заполнение строки поиска
         msgArgs.needToScrollTypeMsg = BundleUtils.getBoolean(extras, "need_to_scroll_type_msg",false);
         msgArgs.scrollToMsgFromMark = BundleUtils.getBoolean(extras, "scroll_to_msg_from_mark", false);
         // The scroll target is passed on raw and also parsed: its number goes to msgNumId and its
         // type to msgSerId, but only when at least one of them is positive; otherwise msgNumId
         // and msgSerId are not touched here.
         String scrollMsgRefTypeAndNumber = BundleUtils.getString(extras, "msg_to_scroll_to_on_start", "");
         if (scrollMsgRefTypeAndNumber.length()>0) {
            extraArgs.put("msg_to_scroll_to_on_start", scrollMsgRefTypeAndNumber);
            ContactItem.CountPair msgRef = ContactItem.parseKey(scrollMsgRefTypeAndNumber);
            if (msgRef.number>0 || msgRef.type>0) {
               msgArgs.msgNumId = msgRef.number;
               msgArgs.msgSerId = msgRef.type;
            }
         }
         // extraArgs repeats each tab setting as a string because launchFragment takes a string
         // map, not the ElementArgs objects.
         extraArgs.put("scroll_to_msg_from_mark", String.valueOf(msgArgs.scrollToMsgFromMark));
         // Matches the entry added to pagerTabs so slot 0 and its tab key agree.
         msgArgs.tabKey = "messages_tab";  // идентификатор закладки
         pagerArgs.put(0, msgArgs);
         pagerTabs.add("messages_tab");
         tabTitleKeys.add("messages_tab");

         extraArgs.put("messages_start_search_string", msgArgs.messagesSearchString);
         extraArgs.put("need_to_scroll_type_msg", String.valueOf(msgArgs.needToScrollTypeMsg));

         // Вкладка форума
         int forumMessageId = getIntArg(extras, "forum_msg_ser_id");
         // Each forum id falls back to -1 when its extra is absent.
         int forumMessageNum = getIntArg(extras, "forum_msg_num_id");
         int forumMessageRootId = getIntArg(extras, "forum_msg_root_ser_id");
         int forumMessageRootNum = getIntArg(extras, "forum_msg_root_num_id");
         String forumSearch = getStringArg(extras, "forums_start_search_string");
         // The forum arguments sit in slot 1 under the "feed_tab" key, so the forum caption and
         // the feed tab share one slot and one argument object.
         ElementArgsHolder.ElementArgs forumArgs = new ElementArgsHolder.ElementArgs(
               false, userKey, userActivity, "", "", -1,
               forumMessageId, forumMessageNum, forumMessageRootId, forumMessageRootNum,
               forumSearch
         );
         forumArgs.tabKey = "feed_tab";
         // Read from a different key than the messages tab's scroll_to_msg_from_mark.
         forumArgs.scrollToMsgFromMark = getBooleanArg(extras, "scroll_to_msg_from_corresponding_mark");
         pagerArgs.put(1, forumArgs);

         // Values are read back from the forumArgs fields rather than the local variables, so
         // extraArgs carries whatever the argument object holds.
         extraArgs.put("forum_msg_ser_id", String.valueOf(forumArgs.forumMsgSerId));
         extraArgs.put("forum_msg_num_id", String.valueOf(forumArgs.forumMsgNumId));
         extraArgs.put("forum_msg_root_ser_id", String.valueOf(forumArgs.forumMsgRootSerId));
         extraArgs.put("forum_msg_root_num_id", String.valueOf(forumArgs.forumMsgRootNumId));
         extraArgs.put("forums_start_search_string", forumArgs.forumsSearchString);

         // The feed tab needs both full mode and a user with the feed enabled. The tab-index
         // calculation below uses the same condition.
         if (!Logger.isLimitedMode() && feedEnabled) {
            pagerTabs.add("feed_tab");
            tabTitleKeys.add("feed_tab");
         }

         //"Паблик файлы" со свойственными для этой вкладки аргументами
         ElementArgsHolder.ElementArgs publicFilesArgs = new ElementArgsHolder.ElementArgs(
               false, userKey, "", "", "", -1, -1, -1, -1, -1, ""
         );
         // Public files arguments get an empty activity string, unlike the other tabs.
         publicFilesArgs.folderMode = userFoldersMode;
         publicFilesArgs.elementInfo = webdavElemRoot;
         // These URLs default to null and are stored in extraArgs as null values when absent.
         publicFilesArgs.startUrl = BundleUtils.getString(extras, "WEBDAV_USER_PUBLIC_FILES_START_URL",null);
         publicFilesArgs.currentUrl = BundleUtils.getString(extras, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL",null);
         publicFilesArgs.topParentUrl = BundleUtils.getString(extras, "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL",null);

         extraArgs.put("WEBDAV_USER_PUBLIC_FILES_START_URL", publicFilesArgs.startUrl);
         extraArgs.put("WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", publicFilesArgs.currentUrl);
         extraArgs.put("WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", publicFilesArgs.topParentUrl);

         //"Метки" со свойственными для этой вкладки аргументами
         String marksTryOpenReminder = getStringArg(extras, "marks_try_open_reminder");
         // A missing folder id reads as -1 and the other marks strings as "".
         String marksStartSearchString = getStringArg(extras, "marks_search_string");
         int startedFolderId = getIntArg(extras, "marks_folder_id");
         ElementArgsHolder.ElementArgs marksArgs = new ElementArgsHolder.ElementArgs(
               false, userKey, userActivity, marksTryOpenReminder,
               marksStartSearchString, startedFolderId, -1, -1, -1, -1,
               ""
         );
         // Start mark ids also default to -1 when their extras are absent.
         marksArgs.startMarkIncrementId = getIntArg(extras, "start_mark_increment_id");
         marksArgs.startMarkSerId = getIntArg(extras, "start_mark_ser_id");
         marksArgs.startMarkNumId = getIntArg(extras, "start_mark_num_id");

         extraArgs.put("marks_try_open_reminder", marksArgs.marksTryOpenReminder);
         extraArgs.put("marks_search_string", marksArgs.marksSearchString);
         extraArgs.put("marks_folder_id", String.valueOf(marksArgs.marksFolderId));
         extraArgs.put("start_mark_increment_id", String.valueOf(marksArgs.startMarkIncrementId));
         extraArgs.put("start_mark_ser_id", String.valueOf(marksArgs.startMarkSerId));
         extraArgs.put("start_mark_num_id", String.valueOf(marksArgs.startMarkNumId));

         // Info tab arguments carry only the user key and activity caption.
         ElementArgsHolder.ElementArgs infoArgs = new ElementArgsHolder.ElementArgs(
               false, userKey, userActivity, "","",-1,-1,-1,-1,-1,""
         );

         // The public files arguments are stored in slot 2 whether or not the tab is shown; the
         // tab itself appears only in full mode with the public files feature flag on.
         publicFilesArgs.tabKey = "public_files_tab";
         pagerArgs.put(2, publicFilesArgs);
         if (!Logger.isLimitedMode() && publicFilesIsEnabled) {
            pagerTabs.add("public_files_tab");
            tabTitleKeys.add("public_files_tab");
         }

         // Marks is always a pager tab but gets a title only in full mode, so in limited mode the
         // lists differ: pagerTabs is messages_tab, marks_tab, info_tab while tabTitleKeys is
         // messages_tab, info_tab.
         marksArgs.tabKey = "marks_tab";
         pagerArgs.put(3, marksArgs);
         pagerTabs.add("marks_tab");
         if (!Logger.isLimitedMode()) {
            tabTitleKeys.add("marks_tab");
         }

         infoArgs.tabKey = "info_tab";
         pagerArgs.put(4, infoArgs);
         pagerTabs.add("info_tab");
         tabTitleKeys.add("info_tab");
      } else {
         marks = "";
         info = "";
         pubfiles = "";
         msgs = "";
         forums = "";
      }

      // Everything below needs a user; without one the extras are logged and the activity closes.
      if (userItem!=null) {
         Logger.trace(userItem);

         // Debug label passed to the controller; a user with element type 2 and id 57 gives "
         // e->2:57".
         String userInfo = String.format(" e->%d:%d", userItem.getElementType(), userItem.getElementId());

         pager = null;
         pager = findViewById(R.id.activityOtherUserPagerViewPager);
         VerticalViewPager.configure(pager);
         TabLayout tabLayout = findViewById(R.id.activityOtherUserPagerTabLayout);

         // Поиск начальной вкладки: индекс смещается, если вкладки ленты или общих файлов отключены
         int initialTabIndex = -1;
         // Same two conditions used when pagerTabs was built, so the index computed below lines up
         // with the shown tabs.
         boolean feedTabShown = !Logger.isLimitedMode() && feedEnabled;
         boolean publicFilesTabShown = !Logger.isLimitedMode() && publicFilesIsEnabled;
         // Worked cases: full mode, feed on and public files off gives pagerTabs messages, feed,
         // marks, info, so marks resolves to 3-1=2 and info to 4-1=3; limited mode drops both, so
         // marks becomes 1 and info 2. A caption that matches nothing, or the forum caption with
         // the feed tab hidden, leaves -1.
         if (userActivity.equals(msgs)) {
            initialTabIndex = 0;
         } else {
            if (userActivity.equals(forums)) {
               if (feedTabShown) {
                  initialTabIndex = 1;
               }
            } else {
               if (userActivity.equals(pubfiles)) {
                  // Public files opens at 2 after messages and feed, or at 1 when the feed tab is
                  // absent. Only the feed tab is checked here.
                  initialTabIndex = (!feedTabShown)? 1 : 2;
               } else {
                  if (userActivity.equals(marks)) {
                     initialTabIndex = 3;
                     if (!publicFilesTabShown) {initialTabIndex--;}
                     if (!feedTabShown) {initialTabIndex--;}
                  } else {
                     if (userActivity.equals(info)) {
                        initialTabIndex = 4;
                        if (!publicFilesTabShown) {initialTabIndex--;}
                        if (!feedTabShown) {initialTabIndex--;}
                     }
                  }
               }
            }
         }

         // Popup editor views from the layout, handed to the controller for message input.
         LinearLayout messagePopupEditTextLayout = findViewById(R.id.oneUserMessagePopupEditTextLayout);
         EditText messagePopupEditText = findViewById(R.id.oneUserMessagePopupEditText);
         LinearLayout messagePopupEditTextBottomLayout = findViewById(R.id.oneUserMessagePopupEditTextBottomLayout);
         // Click handler passed into the controller: the back button runs onBackIconClick and the
         // header name or its layouts open the info caption.
         View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               if (view != null) {
                  switch (view.getId()) {
                     case R.id.AppBarBackBtn: {
                        OtherUserActivity.this.onBackIconClick();
                        break;
                     }
                     case R.id.AppBarUserName:
                     case R.id.AppBarUserClickableLayout:
                     case R.id.AppBarUserLeftLayout:
                     case R.id.AppBarUserRightLayout: {
                        // Как будто нажали на кнопку подробной информации
                        if (!OtherUserActivity.this.isFeedShown()) {
                           // The info caption is launched only when a OneElementInfoFragment is
                           // not already current, so repeated header taps do not relaunch it.
                           OtherUserActivity.this.tabsController.launchFragment(
                                 StringUtils.getString(
                                       OtherUserActivity.this,
                                       R.string.action_other_user_info
                                 ), null, false
                           );
                        }
                        break;
                     }
                     default:
                        break;
                  }
               }
            }
         };
         // Caches the support fragment manager in the field on first request and returns the
         // cached one afterwards.
         ElementTabsController.FragmentManagerProvider manager = new ElementTabsController.FragmentManagerProvider() {
            @Override
            public FragmentManager getFragmentManager() {
               if (OtherUserActivity.this.fragmentManager==null) {
                  fragmentManager = getSupportFragmentManager();
               }
               return OtherUserActivity.this.fragmentManager;
            }
         };
         // Reports the current screen width in pixels; it is re-read on each call, so it follows
         // rotations.
         ElementTabsController.WidthProvider width = new ElementTabsController.WidthProvider() {
            @Override
            public int getWidth() {
               return getScreenSize().x;
            }
         };
         ElementTabsController.Availability marksContentPredicate = new ElementTabsController.Availability() {
            @Override
            public boolean isAvailable() {
               return isMarksContentShown();
            }
         };
         // Rejects slot 1 while the loaded user has the feed disabled; every other index, or any
         // index when userItem is null, is accepted. userItem is read at call time, so a reload in
         // onStart or onResume changes the answer.
         ElementTabsController.TabActionFilter actionFilter = new ElementTabsController.TabActionFilter() {
            @Override
            public boolean accept(int tabIndex) {
               if (userItem!=null) {
                  if (tabIndex==1) {
                     return userItem.isFeedEnabled();
                  }
               }
               return true;
            }
         };
         // Each predicate below re-checks the current fragment on every call instead of caching a
         // state.
         ElementTabsController.Availability unreadMarksPredicate = new ElementTabsController.Availability() {
            @Override
            public boolean isAvailable() {
               return hasUnreadMarks();
            }
         };
         ElementTabsController.Availability messagesPredicate = new ElementTabsController.Availability() {
            @Override
            public boolean isAvailable() {
               return isMessagesShown();
            }
         };
         ElementTabsController.Availability userMarksPredicate = new ElementTabsController.Availability() {
            @Override
            public boolean isAvailable() {
               return isMarksShownOnly();
            }
         };
         ElementTabsController.Availability feedPredicate = new ElementTabsController.Availability() {
            @Override
            public boolean isAvailable() {
               return isFeedShown();
            }
         };
         String historyString = onePagerHistory;

         // Receives the argument map keyed by slot, the two tab lists in display order and an
         // initial index that may be -1 when no caption matched.
         tabsController = new ElementTabsController(
                 this, null, userItem, userInfo, R.id.otherUserFragmentContent,
                 null, null, null, null, onClick, manager, width, marksContentPredicate,
                 actionFilter, unreadMarksPredicate, messagesPredicate, userMarksPredicate,
                 feedPredicate, this, pager, tabLayout, initialTabIndex, pagerArgs,
                 pagerTabs, tabTitleKeys, historyString, publicFilesIsEnabled, feedEnabled,
                 messagePopupEditTextLayout, messagePopupEditText,
                 messagePopupEditTextBottomLayout
         );
         // Tabs are set up before the first fragment is launched.
         tabsController.setupTabs(null, -1);
         // Launches the requested caption, or the messages caption when none was given, with the
         // string mirror of all tab arguments and the first-launch flag.
         tabsController.launchFragment(
                     (userActivity.length()>0)?
                     userActivity :
                     StringUtils.getString(
                             OtherUserActivity.this, R.string.action_messages_with_user
                     ),
                     extraArgs,
                     firstLaunch);

         Logger.trace("OUA.create<", debugTime);
      } else {
         // Logs the full extras bundle so the launch that lacked a valid user can be traced.
         Log.warn("OUA", "!!!user==null!!! intent=" + BundleUtils.dump(extras));
         finish();
      }
   }

   /**
    * Swaps the default action bar content for a user header: builds it from
    * msg_form_action_bar_layout, styles name and status text, routes header clicks to the tabs
    * controller and hands all header views to it. The controller is refreshed inside that path and
    * again afterwards on every call.
    */
   @Override
   public void invalidateActionBarForActivity() {
      super.invalidateActionBarForActivity();
      if (!hasCustomActionBar()) {
         // The header is built only when no custom bar is set and all three base views exist; the
         // refresh and relayout below run in every case.
         if (actionBarDefaultView != null && actionBarContainer != null && actionBarContent != null) {
            actionBarDefaultView.setVisibility(View.GONE);
            actionBarContainer.removeAllViews();
            View view = getInflater(this).inflate(R.layout.msg_form_action_bar_layout, null);
            LinearLayout clickableLayout = view.findViewById(R.id.AppBarUserClickableLayout);
            LinearLayout leftLayout = view.findViewById(R.id.AppBarUserLeftLayout);
            LinearLayout rightLayout = view.findViewById(R.id.AppBarUserRightLayout);
            ImageButton backButton = view.findViewById(R.id.AppBarBackBtn);
            // The back button is hidden here even though it gets an icon, so only the name and
            // header layouts take clicks.
            backButton.setVisibility(View.GONE);
            backButton.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_menu_dots_icon"));
            ImageView photoView = view.findViewById(R.id.AppBarUserPhoto);
            ImageView statusView = view.findViewById(R.id.AppBarUserStatus);
            ImageView draftView = view.findViewById(R.id.AppBarUserDraftImg);
            ImageView alarmView = view.findViewById(R.id.AppBarUserAlarmAnimation);
            ImageView typingView = view.findViewById(R.id.AppBarUserTypingAnimation);
            TextView nameView = view.findViewById(R.id.AppBarUserName);
            ViewUtils.applyTextStyle(nameView, this);
            ViewUtils.setTextColor(nameView, AppSettings.getTitleColor());
            nameView.setTypeface(nameView.getTypeface(), Typeface.BOLD);
            // The controller itself is the click listener for the name and the three header
            // layouts, not this activity's own onClick.
            nameView.setOnClickListener(tabsController);
            TextView exStatusView = view.findViewById(R.id.AppBarUserExStatus);
            ViewUtils.applyTextStyle(exStatusView, this);
            ViewUtils.setTextColor(exStatusView, AppSettings.getSubtitleColor());
            // 5 dp padding on both sides of the content; the container gets only the left padding.
            int leftPadding = ViewUtils.dpToPx(5.0F, this);
            int rightPadding = ViewUtils.dpToPx(5.0F, this);
            actionBarContent.setPadding(leftPadding, 0, rightPadding, 0);
            if (clickableLayout != null) {
               clickableLayout.setOnClickListener(tabsController);
            }
            if (leftLayout != null) {
               leftLayout.setOnClickListener(tabsController);
            }
            if (rightLayout != null) {
               rightLayout.setOnClickListener(tabsController);
            }
            actionBarContainer.addView(view);
            actionBarContainer.setVisibility(View.VISIBLE);
            actionBarContainer.setGravity(Gravity.CENTER_VERTICAL);
            actionBarContainer.setPadding(leftPadding, 0, 0, 0);
            // Header views are handed over before setReady(true) and the refresh, so the
            // controller has them when it first redraws the header.
            if (tabsController != null) {
               tabsController.setHeaderViews(null, photoView, statusView, draftView, alarmView, typingView,
                     clickableLayout, leftLayout, rightLayout, nameView, exStatusView);
               tabsController.setReady(true);
               tabsController.refreshAll();
            } else {
               Logger.logNullReference("userRepresentationController", "user.invalidateActionBarForActivity - init");
            }
         }
         showActionBar(true);
      }
      if (tabsController != null) {
         tabsController.refreshAll();
      } else {
         Logger.logNullReference("userRepresentationController", "user.invalidateActionBarForActivity - invalidate");
      }
      // Forces a new layout and redraw after the header children were swapped.
      if (actionBarContainer != null) {
         actionBarContainer.requestLayout();
         actionBarContainer.invalidate();
      }
   }

   /**
    * Only a messages fragment or a marks page can clear a search; any other current fragment, or
    * none, returns false so the caller can fall back.
    */
   @Override
   public boolean clearSearch() {
      boolean clearSearchPerformed = false;
      Fragment currentFragment = currentFragment();
      if (currentFragment!=null) {
         if (currentFragment instanceof MessagesFragment) {
            ((MessagesFragment)currentFragment).clearSearch();
            clearSearchPerformed = true;
         } else if (currentFragment instanceof MarksPage) {
            ((MarksPage)currentFragment).clearSearch();
            clearSearchPerformed = true;
         }
      }
      return clearSearchPerformed;
   }

   /**
    * The user is reloaded before super.onStart, and the controller is resumed here as well as in
    * onResume, so a normal start calls its onResume twice; onStop and onPause likewise both pause
    * it.
    */
   @Override
   public void onStart() {
      long debugTime = Logger.trace("OUA.start>", 0);
      loadUser();
      super.onStart();
      if (tabsController !=null) {
         tabsController.onResume();
      }
      Logger.trace("OUA.start<", debugTime);
   }

   @Override
   public void onStop() {
      super.onStop();
      if (tabsController!=null) {
         tabsController.onPause();
      }
   }

   @Override
   public void onResume() {
      long debugTime = Logger.trace("OUA.resume>", 0);
      loadUser();
      super.onResume();
      if (tabsController!=null) {
         tabsController.onResume();
      }
      Logger.trace("OUA.end<", debugTime);
   }

   @Override
   protected void onPause() {
      super.onPause();
      if (tabsController!=null) {
         tabsController.onPause();
      }
   }

   /**
    * Writes the return flags and the user key so a restored onCreate finds the same user; the
    * controller then adds its own state. Any exception from these writes is caught and dropped,
    * leaving outState partly filled.
    */
   @Override
   public void saveState(Bundle outState) {
      if (outState==null) {return;}
      try {
         // Written as false so that a recreated activity, which reads this bundle through
         // restoreBundle, is not treated as a first launch.
         BundleUtils.putBoolean(outState, "first_launch_tag", false);
         BundleUtils.putBoolean(outState, "from_default", fromDefault);
         // Same encoding onCreate puts into extraArgs for this key, with type 2 and the current
         // userId.
         BundleUtils.putString(outState, "bundle_param_element", ContactItem.makeKey(2, userId));
         BundleUtils.putBoolean(outState, "go_back_to_messages_tag", goBackToMessages);
         BundleUtils.putBoolean(outState, "go_back_to_forums_tag", goBackToForums);

         if (tabsController!=null) {
            tabsController.saveState(outState, true);
         }
      } catch (Exception e) {

      }
   }

   /**
    * Applies a new launch request to the running screen: it collects the tab settings from the
    * intent into a string map and either scrolls the open messages fragment or launches the
    * requested caption.
    */
   @Override
   protected void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      if (intent!=null) {
         HashMap<String, String> args = new HashMap<>();

         BundleUtils.getBooleanExtra(intent, "from_default", false);

         String sval = BundleUtils.getStringExtra(intent, "bundle_param_element", "");
         ContactItem.parsePosition(sval);

         String userActivity = BundleUtils.getStringExtra(intent, "user_activity", "");
         String markReminder = BundleUtils.getStringExtra(intent, "marks_try_open_reminder", "");
         boolean scrollToFirstUnread = BundleUtils.getBooleanExtra(intent, "need_to_scroll_to_first_unread", false);
         boolean scrollToTypedMsg = BundleUtils.getBooleanExtra(intent, "need_to_scroll_type_msg", false);
         // The reminder is always added, even as "", while the search strings and scroll target
         // below are added only when non-empty.
         args.put("marks_try_open_reminder", markReminder);
         String msgSearchString = BundleUtils.getStringExtra(intent, "messages_start_search_string", "");
         if (msgSearchString.length()>0) {
            args.put("messages_start_search_string", msgSearchString);
         }
         if (scrollToTypedMsg) {
            args.put("need_to_scroll_type_msg", String.valueOf(true));
         }

         String markSearchString = BundleUtils.getStringExtra(intent, "marks_search_string", "");
         if (markSearchString.length()>0) {
            args.put("marks_search_string", markSearchString);
         }
         String msgToStartScroll = BundleUtils.getStringExtra(intent, "msg_to_scroll_to_on_start", "");
         if (msgToStartScroll.length()>0) {
            args.put("msg_to_scroll_to_on_start", msgToStartScroll);
         }
         // The element key and forum positions are handed to BundleUtils.copyExtra by key so they
         // reach args unchanged.
         BundleUtils.copyExtra(intent, args, "bundle_param_element");
         BundleUtils.copyExtra(intent, args, "marks_folder_id");
         BundleUtils.copyExtra(intent, args, "forum_msg_ser_id");
         BundleUtils.copyExtra(intent, args, "forum_msg_num_id");
         BundleUtils.copyExtra(intent, args, "forum_msg_root_ser_id");
         BundleUtils.copyExtra(intent, args, "forum_msg_root_num_id");
         BundleUtils.copyExtra(intent, args, "forums_start_search_string");
         // Проверка на скроллинг до первого непрочитанного
         boolean needToScroll = true;
         // The in-place scroll happens only when the intent asks for it, names the messages
         // caption and the messages fragment is already current; then no fragment is launched.
         if (scrollToFirstUnread && userActivity!=null && userActivity.length()>0 && userActivity.equals(StringUtils.getString(this, R.string.action_messages_with_user))) {
            Fragment currentFragment = currentFragment();
            if (currentFragment != null && currentFragment instanceof MessagesFragment) {
               ((MessagesFragment)currentFragment).scrollToFirstUnread();
               needToScroll = false;
            }
         }
         // Если не удалось проскроллить в открытом фрагменте сообщений, переключаем закладку
         if (needToScroll) {
            // Otherwise the requested caption, or the messages caption for an empty one, is
            // launched with the new arguments and firstLaunch true.
            if (tabsController != null) {
               if (userActivity != null && userActivity.length() > 0) {
                     tabsController.launchFragment(userActivity, args, true);
               } else {
                  tabsController.launchFragment(StringUtils.getString(this, R.string.action_messages_with_user), args, true);
               }
            } else {
               Logger.logNullReference("userRepresentationController", "user.onNewIntent");
            }
         }
      }
   }

   /**
    * Tab widths depend on the screen width, so they are recomputed after a configuration change.
    */
   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      if (tabsController!=null) {
         tabsController.updateTabWidths();
      } else {
         Logger.logNullReference("userRepresentationController", "user.onConfigurationChanged");
      }
   }

   /**
    * Every user interaction is forwarded to the messages fragment or marks page, tagged with the
    * callback name.
    */
   @Override
   public void onUserInteraction() {
      super.onUserInteraction();
      Fragment currentFragment = currentFragment();
      if (currentFragment!=null) {
         if (currentFragment instanceof MessagesFragment) {
            ((MessagesFragment)currentFragment).notifyUserInteraction("onUserInteraction");
         } else if (currentFragment instanceof MarksPage) {
            ((MarksPage)currentFragment).notifyUserInteraction("onUserInteraction");
         }
      }
   }

   /**
    * Slot numbers follow dismissFragment: 0 for messages, 1 for marks.
    */
   public boolean dismissMessagesContent() {
      return dismissFragment(0);
   }

   public boolean dismissMarksContent() {
      return dismissFragment(1);
   }

   // index: 0 - for messages, 1 - for marks
   public boolean dismissFragment(int index) {
      // Returns true only when the current fragment matches the requested kind and was dismissed;
      // any other index, a mismatch or an exception gives false.
      try {
         Fragment currentFragment = currentFragment();
         if (currentFragment != null) {
            if (index == 1) {
               if (currentFragment instanceof MarksPage) {
                  ((MarksPage) currentFragment).dismiss();
                  return true;
               }
            } else {
               if (index == 0) {
                  if (currentFragment instanceof MessagesFragment) {
                     ((MessagesFragment) currentFragment).dismiss();
                     return true;
                  }
               }
            }
         }
      } catch (Exception e) {
      }
      return false;
   }

    /**
     * Checks the device location settings first; on success it asks the fused client for updates
     * on the calling thread's looper. On failure a resolvable error opens the system dialog with
     * request code 1, and an unavailable settings change shows a toast and sets
     * locationPermissionDenied; other status codes are ignored.
     */
    public void requestLocation() {
        settingsClient.checkLocationSettings(locationSettingsRequest)
                .addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        fusedLocationClient.requestLocationUpdates(locationRequest, (LocationCallback) null, Looper.myLooper());
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // The failure is treated as an ApiException to read its status code.
                        int statusCode = ((ApiException) e).getStatusCode();

                        switch (statusCode) {
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                try {
                                    ResolvableApiException rae = (ResolvableApiException) e;
                                    rae.startResolutionForResult(OtherUserActivity.this, 1);
                                } catch (IntentSender.SendIntentException ignored) {

                                }
                                break;
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:

                                Toast.makeText(OtherUserActivity.this,
                                        "Не удается получить доступ к геолокации, измените разрешения в Настройках", Toast.LENGTH_LONG)
                                        .show();
                                locationPermissionDenied = true;
                                break;
                        }
                    }
                });
    }

   /**
    * Two request codes are handled. 3113 with RESULT_OK carries an increment id that, when
    * positive, refilters the marks list if it is current. 118 is passed to PermissionHelper
    * together with the public files presenter when that fragment is current, whatever the result
    * code.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      if (requestCode == 3113 && resultCode == RESULT_OK) {
         int incrementId = BundleUtils.getIntExtra(data, "mark_edit_increment_id_param", -1);
         Logger.debug("MARKINCRID", "onActivityResult id="+String.valueOf(incrementId));
         if (incrementId>0) {
            final Fragment currentFragment = currentFragment();
            if (currentFragment != null && currentFragment instanceof OtherUserMarksFragment) {
               ((OtherUserMarksFragment)currentFragment).changeFilters(incrementId);

            }
         }
      } else {
         // A 3113 result that is not RESULT_OK also lands here and matches nothing.
         if (requestCode == 118) {
            final Fragment currentFragment = currentFragment();
            if (currentFragment != null && currentFragment instanceof OtherUserPublicFilesFragment) {
               PermissionHelper.handleActivityResult(requestCode, resultCode, data, ((OtherUserPublicFilesFragment)currentFragment).presenter);
            }

         }
      }
   }

   /**
    * An open popup is closed first and consumes the press; otherwise the controller may consume
    * it, and only an unconsumed press, or one with no controller, reaches the default back
    * handling.
    */
   @Override
   public void onBackPressed() {
      boolean performBaseImp = true;
      if (popupView !=null && popupView.getVisibility()== View.VISIBLE) {
         closePopup();
         performBaseImp = false;
      } else {
         if (tabsController !=null) {performBaseImp = !tabsController.onBackPressed();}
      }
      if (performBaseImp) {
         super.onBackPressed();
      }
   }

   /**
    * Debug name combines the class name with a description of the current fragment.
    */
   @Override
   public String getDebugName() {
      return String.format("OtherUserActivity>%s", BaseMarksFragment.describeFragment(currentFragment()));
   }

   /**
    * With goBackByDefaultOnly or no return flag the activity simply finishes. Otherwise it starts
    * the main menu activity in a new task with the remembered start tab, forum winning over
    * messages when both are set, using a custom transition; this activity itself is not finished
    * here.
    */
   @Override
   public void onBackIconClick() {
      // Вернуться туда, откуда стартовали
      if (goBackByDefaultOnly || (!goBackToMessages && !goBackToForums)) {
         finish();
      } else {
         Intent intent;
         intent = new Intent(this, ContactsMainMenuActivity.class);

         String tabTag = "";
         if (goBackToForums) {
            tabTag = "forums_last_fragment";
            BundleUtils.putString(intent, "start_tab_activity", ContactsMainMenuActivity.getStartTab(tabTag));
         } else if (goBackToMessages) {
            tabTag = "messages_last_fragment";
            BundleUtils.putString(intent, "start_tab_activity", ContactsMainMenuActivity.getStartTab(tabTag));
         }

         intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         startTrackedActivity(this, intent, "oua:onBackIconClick");
         overridePendingTransition (ru.talvovan.app_288000005793.R.anim.back_icon_show, ru.talvovan.app_288000005793.R.anim.back_icon_hide);
      }
   }

   /**
    * While the controller's header is visible, a press or release outside its bounds closes the
    * popup and swallows the event. The bounds are compared with raw screen coordinates, so
    * getHeaderBounds must return screen-space values.
    */
   @Override
   public boolean dispatchTouchEvent(MotionEvent event) {
      if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
         if (tabsController !=null && tabsController.isHeaderVisible()) {
            Rect place = tabsController.getHeaderBounds();
            if (place != null) {
               if (!place.contains((int) event.getRawX(),
                     (int) event.getRawY())) {
                  closePopup();
                  return true;
               }
            }
         }
      }
      return super.dispatchTouchEvent(event);
   }

   @Override
   public void onClick(View view) {

   }

   /**
    * The is*Shown checks test the controller's current fragment type and return false when there
    * is none or no controller.
    */
   public boolean isMessagesShown() {
      Fragment currentFragment = currentFragment();
      if (currentFragment!=null) {
         return (currentFragment instanceof MessagesFragment);
      }
      return false;
   }

   /**
    * True when the current fragment is a OneElementInfoFragment; the header click handler uses
    * this to avoid relaunching it.
    */
   public boolean isFeedShown() {
      Fragment currentFragment = currentFragment();
      if (currentFragment!=null) {
         return (currentFragment instanceof OneElementInfoFragment);
      }
      return false;
   }

   /**
    * Unlike the other checks this asks the controller's findFragment(true) instead of the current
    * fragment.
    */
   public boolean isPublicFilesShown() {
      Fragment currentFragment = getFragment(true);
      if (currentFragment!=null) {
         return (currentFragment instanceof OtherUserPublicFilesFragment);
      }
      return false;
   }

   /**
    * True for any MarksPage, while isMarksShownOnly below narrows it to OtherUserMarksFragment.
    */
   public boolean isMarksContentShown() {
      Fragment currentFragment = currentFragment();
      if (currentFragment!=null) {
         return (currentFragment instanceof MarksPage);

      }
      return false;
   }

   public boolean isMarksShownOnly() {
      Fragment currentFragment = currentFragment();
      if (currentFragment!=null) {
         return (currentFragment instanceof OtherUserMarksFragment);
      }
      return false;
   }

   @Override
   public boolean needNotifyUserMark(int contactId, int userFoldersMode, int markStatus) {
      // For this user's marks in folder mode 2, a notification is needed only if no marks list is
      // shown or it shows another folder than the new one.
      if (contactId==userId && userFoldersMode == 2) {
         final OtherUserMarksFragment fragment = currentUserMarksFragment();
         // Example: the marks list shows folder 5; a mark with status 5 is not notified, one with
         // status 7 is.
         return (fragment == null) || fragment.getCurrentFolderId()!=markStatus;
      }
      return true;
   }

   /**
    * The feed notification is suppressed only when the feed fragment is current, arg1 equals
    * userId and arg2 is 2.
    */
   @Override
   public boolean needNotifyFeed(int arg1, int arg2) {
      if (isFeedShown()) {
         boolean sameTab = userId == arg1 && arg2 == 2;
         if (sameTab) {
            return false;
         }
      }
      return true;
   }

   /**
    * Same rule for marks, with any MarksPage counting as shown.
    */
   @Override
   public boolean needNotifyMarks(int arg1, int arg2) {
      if (isMarksContentShown()) {
         boolean sameTab = userId == arg1 && arg2 == 2;
         if (sameTab) {
            return false;
         }
      }
      return true;
   }

   /**
    * A message notification is suppressed only when the messages fragment is current and arg1
    * equals userId.
    */
   @Override
   public boolean needNotifyMessage(int arg1) {
      if (isMessagesShown()) {
         boolean sameTab = userId == arg1;
         if (sameTab) {
            return false;
         }
      }
      return true;
   }

   @Override
   public ContactItem getSelectedElement() {
      return null;
   }

   @Override
   public ContactItem getCurrentElement() {
      return null;
   }

   /**
    * Moves the pager one page back and forth without animation to force a refresh. Example: at
    * page 3 it goes to 2 then 3 and pops the controller history twice; at page 0 both moves target
    * 0 and nothing is popped.
    */
   @Override
   public void refreshPager() {
      // Перещёлкиваем пейджер на предыдущую страницу и обратно
      if (pager != null) {
         int currentItem = pager.getCurrentItem();
         int newItem = currentItem-1;
         if (newItem < 0) {newItem=0;}
         pager.setCurrentItem(newItem, false);
         pager.setCurrentItem(currentItem, false);
         if (tabsController!= null && newItem!=currentItem) {
            tabsController.popHistory();
            tabsController.popHistory();
         }
      }
   }

   /**
    * While this user's messages are on screen their unread messages are subtracted from the global
    * count. Example: 10 unread in total, 4 from this user, gives 6; the result is clamped at 0.
    */
   @Override
   public int getUnreadMessagesCount() {
      int count = super.getUnreadMessagesCount();
      if (isMessagesShown() && userItem!=null && BlacklistUserItem.unreadCounts!=null) {
         int userUnread = MessageCodes.orDefault(BlacklistUserItem.unreadCounts.get(userItem),0);
         if (userUnread>0) {
            count-=userUnread;
         }
         if (count<0) {count=0;}
      }
      return count;
   }

   /**
    * This user counts as one contact, so the contact count drops by one when the user has any
    * unread message and the messages are on screen; 3 becomes 2, and 0 stays 0 after clamping.
    */
   @Override
   public int getUnreadContactsCount() {
      int count = super.getUnreadContactsCount();
      if (isMessagesShown() && userItem!=null && BlacklistUserItem.unreadCounts!=null) {
         if (MessageCodes.orDefault(BlacklistUserItem.unreadCounts.get(userItem),0)>0) {
            count--;
         }
         if (count<0) {count=0;}
      }
      return count;
   }

   // Сколько непрочитанных меток без учёта текущего пользователя
   @Override
   public int getUnreadMarksCount() {
      // Same rule for marks: with any MarksPage on screen and at least one unread mark for this
      // user, one is taken off, never going below 0.
      int count = super.getUnreadMarksCount();
      if (isMarksContentShown() && userItem!=null && UnreadCounter.unreadMarks!=null) {
         if (MessageCodes.orDefault(UnreadCounter.unreadMarks.get(userItem),0)>0) {
            count--;
         }
         if (count<0) {count=0;}
      }
      return count;
   }

   /**
    * True only when a MarksPage is current, has an element and UnreadCounter reports unread marks
    * for it.
    */
   public boolean hasUnreadMarks() {
      Fragment currentFragment = currentFragment();
      if (currentFragment!=null && currentFragment instanceof MarksPage) {
         ContactItem contactItem = ((MarksPage) currentFragment).getElement();
         return (contactItem!=null) && (UnreadCounter.getUnreadCount(contactItem, true) > 0);
      }
      return false;
   }

   /**
    * Returns 3 while the user's marks list is current; otherwise, or without a controller, the
    * base type is used.
    */
   @Override
   public int getGlobalSearchType() {
      if (tabsController!=null) {
         if (isMarksShownOnly()) {
            return 3;
         }
      } else {
         Logger.logNullReference("userRepresentationController", "user.getGlobalSearchType");
      }
      return super.getGlobalSearchType();
   }

   /**
    * Only messages and marks fragments can describe an element; otherwise null is returned.
    */
   @Override
   public String describeElement(Logger.ElementPosition elementPosition) {
      String para = null;
      Fragment currentFragment = currentFragment();
      if (currentFragment!=null) {
         if (currentFragment instanceof MessagesFragment) {
            para = ((MessagesFragment) currentFragment).describeElement(elementPosition);
         } else if (currentFragment instanceof MarksPage) {
            para = ((MarksPage) currentFragment).describeElement(elementPosition);
         }
      }
      return para;
   }

   /**
    * Empty when the controller is missing.
    */
   @Override
   public String getCurrentObjectLink() {
      String curr = "";
      if (tabsController !=null) {
         curr = tabsController.getSearchTitle();
      } else {
         Logger.logNullReference("userRepresentationController", "user.getCurrentObjectLink");
      }
      return curr;
   }

   /**
    * The controller is asked first and the base class only when it says no, so an option is
    * visible if either side shows it. The menu grouping methods below call this repeatedly, so
    * each answer reflects the current fragment.
    */
   @Override
   public boolean isOptionVisible(int opt) {
      boolean ret;
      if (tabsController !=null) {
         ret = tabsController.canPerformAction(opt);
      } else {
         Logger.logNullReference("userRepresentationController", "user.isOptionVisible");
         ret = false;
      }
      if (!ret) {ret = super.isOptionVisible(opt);}
      return ret;
   }

   // Методы для работы с глобальным меню
   public void switchToForumsTab() {
      // Both tab switches launch by caption with no extra arguments and firstLaunch false.
      if (tabsController !=null) {
         tabsController.launchFragment(StringUtils.getString(this, R.string.action_forum_with_user), null, false);
      } else {
         Logger.logNullReference("userRepresentationController", "user.switchToForumsTab");
      }
   }

   public void switchToMessagesTab() {
      if (tabsController !=null) {
         tabsController.launchFragment(StringUtils.getString(this, R.string.action_messages_with_user), null, false);
      } else {
         Logger.logNullReference("userRepresentationController", "user.switchToMessagesTab");
      }
   }

   /**
    * Controller titles take precedence; a null title falls back to the base caption.
    */
   @Override
   public String getOptionCaptionById(int actionId) {
      String res = null;
      if (tabsController !=null) {
         res = tabsController.getActionTitle(actionId);
      } else {
         Logger.logNullReference("userRepresentationController", "user.getOptionCaptionById");
      }
      if (res == null) {res = super.getOptionCaptionById(actionId);}
      return res;
   }

   public boolean isLocationDenied() {
      return locationPermissionDenied;
   }

   /**
    * The controller handles the click first; the base class gets it only if the controller does
    * not.
    */
   @Override
   public boolean processOptionClick(int opt) {
      boolean ret;
      if (tabsController !=null) {
         ret = tabsController.isOnMenuAction(opt);
      } else {
         Logger.logNullReference("userRepresentationController", "user.processOptionClick");
         ret = false;
      }
      if (!ret) {ret = super.processOptionClick(opt);}
      return ret;
   }

   /**
    * Messages the base class handles never reach the controller.
    */
   @Override
   public boolean handleMessage(Message msg) {
      if (super.handleMessage(msg)) {
         return true;
      }
      if (tabsController != null) {
         return tabsController.handleMessage(msg);
      }
      Logger.logNullReference("userRepresentationController", "user.handleMessage");
      return false;
   }

   /**
    * Most fragment checks in this class go through here and see null until the controller exists.
    */
   public Fragment currentFragment() {
      return (tabsController !=null)?tabsController.currentFragment():null;
   }

   /**
    * Null unless the user's marks list is the current fragment.
    */
   public OtherUserMarksFragment currentUserMarksFragment() {
      Fragment currentFragment = currentFragment();
      OtherUserMarksFragment fragment = null;
      if (currentFragment!=null && currentFragment instanceof OtherUserMarksFragment) {
         fragment = (OtherUserMarksFragment)currentFragment;
      }
      return fragment;
   }

   public Fragment getFragment(boolean needInfo) {
      return (tabsController !=null)?tabsController.findFragment(needInfo):null;
   }

   @Override
   public void notifyCurrentTab(boolean prepareToShow) {
      if (tabsController !=null) {
         tabsController.notifyCurrentTab(prepareToShow);
      }
   }

   @Override
   public void onCreateFolder() {
      Fragment currentFragment = currentFragment();
      if (currentFragment!=null && currentFragment instanceof OtherUserMarksFragment) {
         ((OtherUserMarksFragment)currentFragment).showCreateFolderDialog();
      }
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
   }

   /**
    * Hidden options produce null. The listed codes are built here with state from the menu helpers
    * below, and all other codes go to the base class. A ticked option shows a tick icon, but codes
    * 10007, 10020 and 10021 get their own icons instead; 10022 additionally gets a submenu.
    */
   @Override
   public BaseActivity.OptionItem createOptionItem(int optCode) {
      if (!isOptionVisible(optCode)) {
         return null;
      }
      switch (optCode) {
         case 10007:
         case 10010:
         case 10011:
         case 10012:
         case 10013:
         case 10014:
         case 10015:
         case 10016:
         case 10017:
         case 10018:
         case 10019:
         case 10020:
         case 10021:
         case 10022:
            boolean isEnabled = isMenuEnabled(optCode);
            boolean isChecked = isMenuChecked(optCode);
            boolean needHide = isMenuDisabled(optCode);
            boolean isGroup = isMenuAlternate(optCode);

            // For 10007 the icon depends on whether the user is already a contact; without a
            // loaded user the tick-or-null choice stays.
            String leftIconName = isChecked?"vmg_menu_tick":null;
            if (optCode==10007) {
               if (userItem!=null) {
                  leftIconName = userItem.isContact() ? "vmg_context_menu_delete" : "vmg_plus_white";
               }
            } else if (optCode==10020) {
               leftIconName = "vmg_context_menu_complaint";
            } else if (optCode==10021) {
               leftIconName = "vmg_context_menu_black_list";
            }
            ArrayList<ContextMenuItem> items = null;
            boolean withBringToFront = false;
            // The submenu order is fixed: 10014, 10015, then 10016 and 10017 only when visible,
            // then 10018 and 10019; each entry is ticked from isMenuChecked.
            if (optCode==10022) {
               String tick1 = isMenuChecked(10014) ? "vmg_menu_tick" : null;
               String tick2 = isMenuChecked(10015) ? "vmg_menu_tick" : null;
               String tick3 = isMenuChecked(10018) ? "vmg_menu_tick" : null;
               String tick4 = isMenuChecked(10019) ? "vmg_menu_tick" : null;
               ContextMenuItem item1 = new ContextMenuItem(10014, false, false, true, tick1, null, false, true);
               ContextMenuItem item2 = new ContextMenuItem(10015, false, true, true, tick2, null, false, true);
               ContextMenuItem item3 = new ContextMenuItem(10018, false, true, true, tick3, null, false, true);
               ContextMenuItem item4 = new ContextMenuItem(10019, false, true, false, tick4, null, false, true);
               items = new ArrayList<>();
               items.add(item1);
               items.add(item2);
               if (isOptionVisible(10016)) {
                  String tick = isMenuChecked(10016) ? "vmg_menu_tick" : null;
                  items.add(new ContextMenuItem(10016, false, true, true, tick, null, false, true));
               }
               if (isOptionVisible(10017)) {
                  String tick = isMenuChecked(10017) ? "vmg_menu_tick" : null;
                  items.add(new ContextMenuItem(10017, false, true, true, tick, null, false, true));
               }
               items.add(item3);
               items.add(item4);
               withBringToFront = true;
            }

            return buildOptionItem(optCode, isEnabled, needHide, isGroup, leftIconName, items, false, false, withBringToFront);
      }
      return super.createOptionItem(optCode);
   }

   /**
    * Top-level option order for this screen; 10014 to 10019 are not added here and appear in the
    * 10022 submenu built in createOptionItem. A null list is ignored.
    */
   @Override
   public void collectOptionIds(ArrayList<Integer> opts) {
      if (opts==null) {return;}
      opts.add(10022);
      opts.add(10007);
      opts.add(10020);
      opts.add(10021);
      opts.add(10010);
      opts.add(10011);
      opts.add(10012);
      opts.add(10013);
   }

   /**
    * Returns false for any code not listed. 10022 is always ticked; the others follow the current
    * fragment, and 10016 and 10017 split the public files case by whether userId equals
    * Session.getMyUserType().
    */
   public boolean isMenuChecked(int opt) {
      boolean checked = false;
      switch (opt) {
         case 10011:
            // Ticked while the reads of this user's feed are tracked.
            checked = ReadReceiptSettings.isTrackingReads(2, userId);
            break;

         case 10022:
            checked = true;
            break;

         case 10014:
            checked = isMessagesShown();
            break;

         case 10015:
            checked = isMarksContentShown();
            break;

         case 10016:
            checked = userId>0 && userId!=Session.getMyUserType() && isPublicFilesShown();
            break;

         case 10017:
            checked = userId>0 && userId == Session.getMyUserType() && isPublicFilesShown();
            break;

         case 10018:
            checked = isMarksShownOnly();
            break;

         case 10019:
            checked = isFeedShown();
            break;
      }
      return checked;
   }

   // Пункт скрывает разделитель, если перед ним в группе есть видимый пункт
   public boolean isMenuDisabled(int opt) {
      // Two groups are ordered 10007, 10020, 10021, 10010 to 10013 and 10014 to 10019. Example:
      // 10007 hidden and 10020 visible gives 10021 true, while 10010 checks only 10007 and gives
      // false.
      boolean disable = false;
      switch (opt) {
         case 10008:
            // 10008 and 10009 are not added in collectOptionIds, but their rules still take part in the
            // grouping checks.
            disable = isOptionVisible(10007)||isOptionVisible(10020)||isOptionVisible(10021);
            break;

         case 10009:
            disable = isOptionVisible(10007)||isOptionVisible(10020)||isOptionVisible(10021)||
                  isOptionVisible(10008);
            break;

         case 10010:
            disable = isOptionVisible(10007);
            break;

         case 10011:
            disable = isOptionVisible(10010)||isOptionVisible(10007);
            break;

         case 10012:
            disable = isOptionVisible(10011)||isOptionVisible(10010)||isOptionVisible(10007);
            break;

         case 10013:
            disable = isOptionVisible(10012)||isOptionVisible(10011)||isOptionVisible(10010)||
                  isOptionVisible(10007);
            break;

         case 10015:
            disable = isOptionVisible(10014);
            break;

         case 10016:
            disable = isOptionVisible(10015)||isOptionVisible(10014);
            break;

         case 10017:
            disable = isOptionVisible(10016)||isOptionVisible(10015)||isOptionVisible(10014);
            break;

         case 10018:
            disable = isOptionVisible(10017)||isOptionVisible(10016)||isOptionVisible(10015)||
                  isOptionVisible(10014);
            break;

         case 10019:
            disable = isOptionVisible(10018)||isOptionVisible(10017)||isOptionVisible(10016)||
                  isOptionVisible(10015)||isOptionVisible(10014);
            break;

         case 10020:
            disable = isOptionVisible(10007);
            break;

         case 10021:
            disable = isOptionVisible(10007)||isOptionVisible(10020);
            break;
      }

      return disable;
   }

   // Пункт отмечается, если после него в группе есть видимый пункт
   public boolean isMenuAlternate(int opt) {
      // Example: with 10012 visible and 10013 hidden, 10012 gets false and 10011 gets true.
      boolean applyChangeColor = false;
      switch (opt) {
         case 10007:
            applyChangeColor = isOptionVisible(10010)||isOptionVisible(10011)||isOptionVisible(10012)||isOptionVisible(10013);
            break;

         case 10008:
            applyChangeColor = isOptionVisible(10009);
            break;

         case 10010:
            applyChangeColor = isOptionVisible(10011)||isOptionVisible(10012)||isOptionVisible(10013);
            break;

         case 10011:
            applyChangeColor = isOptionVisible(10012)||isOptionVisible(10013);
            break;

         case 10012:
            applyChangeColor = isOptionVisible(10013);
            break;

         case 10014:
            applyChangeColor = isOptionVisible(10015)||isOptionVisible(10016)||isOptionVisible(10017)||
                  isOptionVisible(10018)||isOptionVisible(10019);
            break;

         case 10015:
            applyChangeColor = isOptionVisible(10016)||isOptionVisible(10017)||isOptionVisible(10018)||
                  isOptionVisible(10019);
            break;

         case 10016:
            applyChangeColor = isOptionVisible(10017)||isOptionVisible(10018)||isOptionVisible(10019);
            break;

         case 10017:
            applyChangeColor = isOptionVisible(10018)||isOptionVisible(10019);
            break;

         case 10018:
            applyChangeColor = isOptionVisible(10019);
            break;
      }

      return applyChangeColor;
   }

   /**
    * True only for filter id 2 and this activity's user.
    */
   public boolean isMarksTabFor(int filterId, int contactId) {
      return filterId == 2 && userId==contactId;
   }

   // true, если пункт видим и перед ним в группе нет видимых пунктов
   public boolean isMenuEnabled(int optCode) {
      // Example: with 10007 hidden and 10020 visible, 10020 is enabled but 10021 and 10010 are
      // not; 10007, 10014 and 10022 are enabled whenever visible, and unknown codes never are.
      if (!isOptionVisible(optCode)) {return false;}

      switch (optCode) {
         case 10007:
            return true;
         case 10010:
            return !isOptionVisible(10007) && !isOptionVisible(10020) && !isOptionVisible(10021);
         case 10011:
            return !isOptionVisible(10007) && !isOptionVisible(10020) && !isOptionVisible(10021) &&
                  !isOptionVisible(10010);
         case 10012:
            return !isOptionVisible(10007) && !isOptionVisible(10020) && !isOptionVisible(10021) &&
                  !isOptionVisible(10010) && !isOptionVisible(10011);
         case 10013:
            return !isOptionVisible(10007) && !isOptionVisible(10020) && !isOptionVisible(10021) &&
                  !isOptionVisible(10010) && !isOptionVisible(10011) && !isOptionVisible(10012);
         case 10014:
            return true;
         case 10015:
            return !isOptionVisible(10014);
         case 10016:
            return !isOptionVisible(10014) && !isOptionVisible(10015);
         case 10017:
            return !isOptionVisible(10014) && !isOptionVisible(10015) && !isOptionVisible(10016);
         case 10018:
            return !isOptionVisible(10014) && !isOptionVisible(10015) && !isOptionVisible(10016) &&
                  !isOptionVisible(10017);
         case 10019:
            return !isOptionVisible(10014) && !isOptionVisible(10015) && !isOptionVisible(10016) &&
                  !isOptionVisible(10017) && !isOptionVisible(10018);
         case 10020:
            return !isOptionVisible(10007);
         case 10021:
            return !isOptionVisible(10007) && !isOptionVisible(10020);
         case 10022:
            return true;
         default:
            return false;
      }
   }

   /**
    * The controller's header content is cleared before the base popup closes.
    */
   @Override
   public void closePopup() {
      if (tabsController !=null) {
         tabsController.setHeaderContent(null, false, null, null);
      }
      super.closePopup();
   }
}
