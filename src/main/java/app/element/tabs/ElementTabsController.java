package app.element.tabs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import app.adapters.BadgeTarget;
import app.adapters.ElementArgsHolder;
import adapters.ListItems;

import config.AppMode;

import core.MessageCodes;
import logging.Logger;
import app.core.Session;

import app.forums.ForumAccess;

import feeds.ReadReceiptSettings;
import app.forums.UnreadCounter;

import app.marks.BaseMarksFragment;
import fragments.ChannelSubscriptions;
import marks.MarksPage;
import fragments.OneElementInfoFragment;
import app.marks.OneElementMarksFragment;
import app.marks.OneElementMessagesFragment;
import fragments.MessagesFragment;

import app.marks.OtherUserMarksFragment;
import app.marks.OtherUserMessagesFragment;
import app.marks.OtherUserPublicFilesFragment;

import app.animation.AddToContactsDialog;
import app.animation.BundleUtils;
import app.animation.ContactNames;
import app.animation.MoveFromContactsDialog;
import app.animation.DrawableHelper;
import app.animation.EventBus;
import helpers.Experiments;
import helpers.FilterChips;
import app.animation.Log;
import helpers.MainThread;
import app.animation.PreferenceStore;
import app.animation.ResourceUtils;
import app.animation.SearchTitles;
import app.animation.ServiceRequests;
import app.animation.TagAnimator;
import app.animation.ViewUtils;

import app.contacts.BlacklistUserItem;
import contacts.ContactItem;
import contacts.ContactOperations;
import elements.ElementFactory;
import app.model.FileAccess;

import strings.StringUtils;

import widgets.TabIndicatorFactory;

import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.DialogActivity;
import ru.talvovan.app_288000005793.OneElementActivity;
import ru.talvovan.app_288000005793.OtherUserActivity;
import ru.talvovan.app_288000005793.R;
import ru.talvovan.app_288000005793.utils.BlacklistHelper;
import ru.talvovan.app_288000005793.utils.ConfirmDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Manages tabs and header content for an element screen.
 * Supports both legacy TabHost and ViewPager2 based modes.
 */
public class ElementTabsController implements View.OnClickListener 
{
	/**
	 * Host-supplied check for whether a given tab is currently showing; the is...TabActive methods
	 * fall back to these when not in pager mode.
	 */
	public interface Availability 
	{
		boolean isAvailable();
	}

	/**
	 * Host-supplied predicate used by isActionAllowed for the tab-switch action codes; with no
	 * filter set, those actions are refused.
	 */
	public interface TabActionFilter
	{
		boolean accept(int actionId);
	}

	/**
	 * Supplies the width that updateTabWidths spreads across TabHost tabs, through getScreenWidth;
	 * without one the activity's screen width is used.
	 */
	public interface WidthProvider
	{
		int getWidth();
	}

	/**
	 * Consulted by resolveFragmentManager only while no fragment manager is cached yet.
	 */
	public interface FragmentManagerProvider
	{
		FragmentManager getFragmentManager();
	}



	private BaseActivity activity = null;
	private TabHost tabHost = null;
	private SearchTabsController tabsController = null;
	private ContactItem element = null;
	/**
	 * Appended to action strings to form fragment tags in the non-pager path, matched as a suffix
	 * by findTabByName, and used as a log prefix.
	 */
	private String elementKey = null;
	/**
	 * Chooses SearchTabsController over TabHost in the non-pager path; getTabView, selectTabByName
	 * and updateTabWidths branch on it.
	 */
	private boolean useSearchTabs = true;
	/**
	 * Cached by resolveFragmentManager and reused by launchFragment and findFragment.
	 */
	FragmentManager fragmentManager = null;
	/**
	 * Id of the container view where the non-pager launchFragment detaches the old fragment and
	 * adds new ones.
	 */
	private int elementTypeId = 0;
	private LinearLayout contentLayout = null;
	private HorizontalScrollView contentScroll = null;
	private LinearLayout moreContainer = null;
	private TextView moreButton = null;
	private View.OnClickListener clickListener = null;
	private FragmentManagerProvider fragmentManagerProvider = null;
	/**
	 * Despite its name this is a WidthProvider; getScreenWidth prefers it over the activity's
	 * screen width.
	 */
	private WidthProvider refreshInfoFragment = null;
	private Availability chatAvailability = null;
	private TabActionFilter actionFilter = null;
	private Availability infoAvailability = null;
	private Availability messagesAvailability = null;
	private Availability marksAvailability = null;
	private Availability publicFilesAvailability = null;
	/**
	 * Pager position before the current page change; starts at -1 so the first selection pushes
	 * nothing onto pageHistory.
	 */
	private int lastPage = -1;
	/**
	 * Previously visited pager positions, most recent on top; popped by onBackPressed and encoded
	 * into the bundle by saveState.
	 */
	private Stack<Integer> pageHistory = null;
	/**
	 * When false, the next page change is not recorded in pageHistory; launchFragment (with
	 * moving) and onBackPressed clear it before switching pages.
	 */
	private boolean skipPush;
	/**
	 * Pager adapter, created by the first pager-mode setupTabs call; pager-mode launchFragment and
	 * findFragment do nothing useful while it is null.
	 */
	private ElementArgsHolder tabsAdapter = null;
	/**
	 * Tab titles in the order they were added to the TabHost or SearchTabsController, so an index
	 * here is also the tab's index in the strip.
	 */
	private ArrayList<String> indicatorKeys = new ArrayList<>();
	/**
	 * Set by selectTabByName just before it changes the TabHost tab, so the change listener skips
	 * one launchFragment call and then clears the flag.
	 */
	private boolean ignoreTabChange = false;
	/**
	 * Guards the one-time styling and listener setup in setupHeaderButtons.
	 */
	private boolean headerButtonsReady = false;
	/**
	 * Badge targets hold the tab badge views handed to TagAnimator; they are refreshed from the
	 * current tab views on every badge update.
	 */
	private BadgeTarget messagesTabInfo = null;
	private RelativeLayout messagesBadgeLayout = null;
	private TextView messagesBadgeText = null;
	private BadgeTarget forumTabInfo = null;
	private RelativeLayout forumBadgeLayout = null;
	private TextView forumBadgeText = null;
	/**
	 * Selects the ViewPager2/TabLayout path over the TabHost/search-tabs path in every method that
	 * branches on it.
	 */
	private boolean pagerMode = true;

	private LinearLayout headerContainer = null;
	private EditText headerTitle = null;
	private LinearLayout headerExtra = null;

	/**
	 * Chooser popup for public-files folders; the dismiss listener sets it back to null.
	 */
	private PopupWindow popupWindow = null;
	/**
	 * Folder mode last applied to the public-files tab icon; -1 until updatePublicFilesIcon
	 * records one, after which launchFragment reuses it as the default mode.
	 */
	private int publicFilesFolderMode = -1;
	/**
	 * Element the public-files tab last targeted; launchFragment falls back to element when this
	 * is null.
	 */
	private ContactItem publicFilesElement = null;
	/**
	 * Runnable posted by scheduleRefresh; refreshActive gates its body, while refreshScheduled and
	 * refreshTime stop repeated posting for the same status time.
	 */
	Runnable refreshRunnable = null;
	boolean refreshActive = true;
	boolean refreshScheduled = false;
	int refreshTime = 0;

	/**
	 * Header views below are filled by setHeaderViews; updateHeaderViews returns early while any
	 * of them it needs is null.
	 */
	private ImageView statusView;

	private LinearLayout placeholder;
	private ImageView avatarView;
	private TextView titleView;

	private TextView statusText;
	private LinearLayout titleLayout;
	private LinearLayout infoLayout;

	private ImageView badgeView;
	private LinearLayout extraLayout;
	private ImageView alarmView;
	private ImageView typingIcon;

	/**
	 * Passed through to TagAnimator.updateTarget as its state argument for header and tab badge
	 * animations.
	 */
	private Object extraState;
	/**
	 * refreshAll does nothing until setReady(true) sets this.
	 */
	private boolean ready;

	private ViewPager2 pager;
	private TabLayout tabLayout;
	private int offscreenLimit;

	/**
	 * Per-tab arguments handed to the ElementArgsHolder adapter when it is created.
	 */
	private HashMap<Integer, ElementArgsHolder.ElementArgs> tabArgsMap;
	/**
	 * Every tab key shown in the TabLayout, in strip order; a TabLayout tab index is an index into
	 * this list.
	 */
	private ArrayList<String> tabKeys;
	/**
	 * Keys of the tabs that have pager pages; a pager position indexes this list, not tabKeys.
	 * refreshAll removes and inserts "feed_tab" in place, so the adapter and click listeners see
	 * the change.
	 */
	private ArrayList<String> tabKeysVisible;

	/**
	 * Encoded page history, decoded into pageHistory by the first pager-mode setupTabs call.
	 */
	private String savedHistory;
	private boolean publicFilesEnabled;
	private boolean feedEnabled;

	/**
	 * Only stores references and sets ready to false; no views are touched here, so tabs appear
	 * only after setupTabs and refreshes only after setReady(true).
	 */
	public ElementTabsController(BaseActivity activity,
	                             TabHost tabHost,
	                             ContactItem element,
	                             String elementKey,
	                             int elementTypeId,
	                             LinearLayout contentLayout,
	                             HorizontalScrollView contentScroll,
	                             LinearLayout moreContainer,
	                             TextView moreButton,
	                             View.OnClickListener clickListener,
	                             FragmentManagerProvider fragmentManagerProvider,
	                             WidthProvider refreshInfoFragment,
	                             Availability chatAvailability,
	                             TabActionFilter actionFilter,
	                             Availability publicFilesAvailability,
	                             Availability messagesAvailability,
	                             Availability marksAvailability,
	                             Availability infoAvailability,
	                             Object extraState,
	                             ViewPager2 pager,
	                             TabLayout tabLayout,
	                             int offscreenLimit,
	                             HashMap<Integer, ElementArgsHolder.ElementArgs> tabArgsMap,
	                             ArrayList<String> tabKeys,
	                             ArrayList<String> tabKeysVisible,
	                             String savedHistory,
	                             boolean publicFilesEnabled,
	                             boolean feedEnabled,
	                             LinearLayout headerContainer,
	                             EditText headerTitle,
	                             LinearLayout headerExtra)
	{
		this.activity = activity;
		this.tabHost = tabHost;
		this.element = element;
		this.elementKey = elementKey;
		this.elementTypeId = elementTypeId;
		this.contentLayout = contentLayout;
		this.contentScroll = contentScroll;
		this.moreContainer = moreContainer;
		this.moreButton = moreButton;
		this.clickListener = clickListener;
		this.fragmentManagerProvider = fragmentManagerProvider;
		this.refreshInfoFragment = refreshInfoFragment;
		this.chatAvailability = chatAvailability;
		this.actionFilter = actionFilter;
		this.publicFilesAvailability = publicFilesAvailability;
		this.messagesAvailability = messagesAvailability;
		this.marksAvailability = marksAvailability;
		this.infoAvailability = infoAvailability;
		this.ready = false;
		this.extraState = extraState;
		this.pager = pager;
		this.tabLayout = tabLayout;
		this.offscreenLimit = offscreenLimit;
		this.tabArgsMap = tabArgsMap;
		this.tabKeys = tabKeys;
		this.tabKeysVisible = tabKeysVisible;
		this.savedHistory = savedHistory;
		this.publicFilesEnabled = publicFilesEnabled;
		this.feedEnabled = feedEnabled;
		this.headerContainer = headerContainer;
		this.headerTitle = headerTitle;
		this.headerExtra = headerExtra;
	}

	/**
	 * Adds a full-opacity TabHost tab; addTabWithIndicator with false dims the image to 30%.
	 */
	private void addTabWithIcon(String uniqueTabIndicatorString, String tabIndicatorString)
	{
		addTabWithIndicator(uniqueTabIndicatorString, tabIndicatorString, true);
	}

	/**
	 * Kind 2 marks a user, and callers cast to BlacklistUserItem after this check; null gives
	 * false. isUserElement instead tests the instance type.
	 */
	public static boolean isUserKind(ContactItem element)
	{
		if(null == element)
		{
			return false;
		}
		boolean isUser = element.getKind() == 2;
		return isUser;
	}

	/**
	 * Builds a TabHost tab from custom_tab_indicator with its text hidden and its image sized to
	 * half of ResourceUtils' screen size, then records the tab key in indicatorKeys so titles and
	 * widget indexes stay aligned. Without a TabHost it only logs.
	 */
	private void addTabWithIndicator(String uniqueTabIndicatorString, String tabIndicatorString, boolean fixVmg)
	{
		if (tabHost != null)
		{
			TabHost.TabSpec s = tabHost.newTabSpec(uniqueTabIndicatorString);
			// A mutated copy of the drawable, so this tab's instance does not share mutable state
			// with other users of the same resource.
			final Drawable drawable = ResourceUtils.getDrawable(tabIndicatorString).getConstantState().newDrawable().mutate();
			
			final LayoutInflater inflater = BaseActivity.getInflater(activity);
			View cusTabIndicatorView = inflater.inflate(R.layout.custom_tab_indicator, null, false);
		    
			View cusTabIndicatorText = cusTabIndicatorView.findViewById(R.id.tabIndicatorText);
			if(cusTabIndicatorText != null)
			{
				cusTabIndicatorText.setVisibility(View.GONE);
			}
			ImageView cusTabIndicatorImg = (ImageView) cusTabIndicatorView.findViewById(R.id.tabIndicatorImg);

			int needW = (int)((float)ResourceUtils.getScreenSize().width*0.5f);
			int needH = (int)((float)ResourceUtils.getScreenSize().height*0.5f);
		    
			ViewUtils.setSize(cusTabIndicatorImg, needW, needH);

			cusTabIndicatorImg.setScaleType(ImageView.ScaleType.FIT_XY);

			// fixVmg selects full opacity; false gives 0.30 alpha.
			cusTabIndicatorImg.setAlpha(fixVmg ? 1.f : 0.30f);

			cusTabIndicatorImg.setImageDrawable(drawable);

			s.setIndicator(cusTabIndicatorView);

		    s.setContent(android.R.id.tabcontent);

			tabHost.addTab(s);

			indicatorKeys.add(uniqueTabIndicatorString);

			// The tab just added is the last child of the tab widget.
			final int tabIdx = tabHost.getTabWidget().getTabCount() - 1;
			tabHost.getTabWidget().getChildAt(tabIdx).setBackgroundResource(R.drawable.tab_background);

			tabHost.getTabWidget().getChildAt(tabIdx).setEnabled(true);
		}
		else
		{
			Log.warn("OERC", elementKey+"addTab !!! no tab host !!!");
		}
	}

	/**
	 * Static header layout shared by updateHeaderViews. The returned size starts from the avatar's
	 * measured w0 and h0 and grows in each dimension to the status icon's measured size; avatar,
	 * status and badge are then resized to it. Example: avatar 48x48 and status 64x40 give 64x48.
	 * Alarm and typing icons are shown or hidden by element state, with TagAnimator deciding
	 * through its returned mode.
	 */
	public static Point layoutBadges(
		ContactItem element,
		ImageView typingIcon,
		ImageView statusView,
		ImageView badgeView,
		ImageView avatarView,
		ImageView alarmView,
		int w0,
		int h0,
		Object extraState)
	{
		// Non-users hide the typing icon at once; the typing branch below also hides it for them.
		boolean userElement = isUserKind(element);
		if (!userElement)
		{
			typingIcon.setVisibility(View.GONE);
		}
		// Only an online user shows the badge view.
		boolean status = userElement && ((BlacklistUserItem) element).isOnline();
		// Users take the photo key, other elements the avatar key; the key's string form is the
		// drawable descriptor.
		Object key = userElement ? ((BlacklistUserItem) element).getPhotoKey() : element.getAvatarKey();
		statusView.setImageDrawable(ResourceUtils.getDrawable(key.toString()));
		// Unconstrained measure so getMeasured... below report the icon's natural size.
		statusView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		if (status)
		{
			badgeView.setImageDrawable(ResourceUtils.getDrawable("$user_image;@drawable;vmg_empty;vmg_draft_subimage"));
			badgeView.setVisibility(View.VISIBLE);
		}
		else
		{
			badgeView.setVisibility(View.GONE);
		}
		
		int hh = statusView.getMeasuredHeight();
		int ww = statusView.getMeasuredWidth();
		if (hh > h0)
		{
			h0 = hh;
		}
		if (ww > w0)
		{
			w0 = ww;
		}
		
		// The product is zero when either dimension is zero, which skips resizing.
		if (h0 * w0 != 0)
		{
			ResourceUtils.resize(avatarView, w0, h0);
			ResourceUtils.resize(statusView, w0, h0);
			ResourceUtils.resize(badgeView, w0, h0);
		}
		statusView.setVisibility(View.VISIBLE);

		// A positive counter in slot 3 turns the alarm icon on.
		boolean showAlarm = element.getCounter(3) > 0;
		if (showAlarm)
		{
			int mode = TagAnimator.updateTarget(111, alarmView, true, "oneElementAppBarAlarm", extraState);
			// Negative mode leaves the view as it was; zero restarts the animation and shows the
			// icon; positive also reloads the icon at a third of the scaled size first.
			if (mode >= 0)
			{
				if (mode > 0)
				{
					alarmView.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_alarm"));
					int h = (int) ResourceUtils.getScaled(0.33333334f, false);
					int w = (int) ResourceUtils.getScaled(0.33333334f, true);
					if (h * w != 0)
					{
						ResourceUtils.resize(alarmView, w, h);
					}
				}
				BaseActivity.startAlarmAnimation(alarmView);
				alarmView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			// With the alarm off, mode 0 resets pivot and rotation to zero before the view is
			// hidden.
			int mode = TagAnimator.updateTarget(111, alarmView, false, "oneElementAppBarAlarm", extraState);
			if (mode == 0)
			{
				alarmView.setPivotX(0.0f);
				alarmView.setPivotY(0.0f);
				alarmView.setRotation(0.0f);
			}
			alarmView.setVisibility(View.GONE);
		}

		// From here userElement means a user who is currently typing.
		userElement = userElement && (((BlacklistUserItem) element).isTyping());
		if (userElement)
		{
			int mode = TagAnimator.updateTarget(222, typingIcon, true, "oneElementAppBarTyping", extraState);
			// Only a positive mode loads, sizes and shows the typing icon; mode 0 or below leaves
			// its visibility unchanged.
			if (mode >= 0 && mode > 0)
			{
				typingIcon.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_pencil"));
				int h = (int) ResourceUtils.getScaled(0.33333334f, false);
				int w = (int) ResourceUtils.getScaled(0.33333334f, true);
				if (h * w != 0)
				{
					ResourceUtils.resize(typingIcon, w, h);
				}
				typingIcon.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			// With typing off, mode 0 resets the horizontal translation before the icon is hidden.
			int mode = TagAnimator.updateTarget(222, typingIcon, false, "oneElementAppBarTyping", extraState);
			if (mode == 0)
			{
				typingIcon.setTranslationX(0.0f);
			}
			typingIcon.setVisibility(View.GONE);
		}
		// Callers use x as the width of the title layout.
		return new Point(w0, h0);
	}

	/**
	 * Instance test, unlike isUserKind's kind test; the casts in this class rely on one or the
	 * other.
	 */
	private boolean isUserElement()
	{
		if(null == element)
		{
			return false;
		}
		boolean result = element instanceof BlacklistUserItem;
		return result;
	}

	/**
	 * False when no filter was supplied.
	 */
	private boolean isActionAllowed(int action)
	{
		boolean result = false;
		if(actionFilter != null)
		{
			result = actionFilter.accept(action);
		}
		return result;
	}

	/**
	 * enabled=false cancels any pending post and clears all refresh state. enabled=true creates
	 * the runnable once and, for a non-zero queryTime, posts it at the window from getTimeRange
	 * unless a post for the same time is already pending. The runnable posts EventBus event 9 with
	 * the element while refreshActive stays true. updateHeaderViews calls this with isBlocked()
	 * and the status time; reset and onDestroy pass false.
	 */
	private void scheduleRefresh(boolean enabled, int queryTime)
	{
		refreshActive = enabled;
		if(enabled)
		{
			if(refreshRunnable == null)
			{
				refreshScheduled = false;
				refreshRunnable = new Runnable()
				{
					@Override
					public void run()
					{
						if(!refreshActive)
						{
							return;
						}
						if(element != null)
						{
							// Cleared before posting so the refresh this triggers can schedule the
							// next run.
							refreshScheduled = false;
							EventBus.post(9, 0, 1, element);
						}
					}
				};
			}
			if(queryTime != 0)
			{
				// Skips reposting when a run for the same queryTime is still pending.
				if(!refreshScheduled || queryTime != refreshTime)
				{
					Point pp = getTimeRange(queryTime);
					int fromTime = pp.x;
					int toTime = pp.y;
					refreshScheduled = true;
					refreshTime = queryTime;
					// Arguments go as (end, start) of the window.
					MainThread.postAt(refreshRunnable, toTime, fromTime);
				}
			}
		}
		else
		{
			if(refreshRunnable != null)
			{
				MainThread.cancel(refreshRunnable);
			}
			refreshRunnable = null;
			refreshScheduled = false;
			refreshTime = 0;
		}
	}

	/**
	 * Null gives empty text and time 0. For users, an empty status comes back only when pending
	 * info is null or empty and the session is disconnected; otherwise the user's own status info
	 * is used. Non-users get their display name with time 0, so scheduleRefresh posts nothing for
	 * them.
	 */
	public static BlacklistUserItem.StatusInfo getStatusInfo(ContactItem element)
	{
		if (null == element)
		{
			return new BlacklistUserItem.StatusInfo("", 0);
		}
		if (isUserKind(element))
		{
			BlacklistUserItem blUser = (BlacklistUserItem) element;
			BlacklistUserItem.PendingInfo pendingInfo = blUser.pendingInfo;
			boolean pending = pendingInfo == null || pendingInfo.isEmpty();
			// With pending true this tests !isConnected(); with pending false the condition is
			// false.
			if (pending ? !Session.isConnected() : pending)
			{
				return new BlacklistUserItem.StatusInfo("", 0);
			}
			return blUser.getStatusInfo();
		}
		return new BlacklistUserItem.StatusInfo(ContactNames.getDisplayName(element), 0);
	}

    /**
     * Users use their own display name, other elements ContactNames; null gives "".
     */
    public static String getElementTitle(ContactItem element)
    {
        String result = "";
        if(null == element)
        {
            return result;
        }
        if(isUserKind(element))
        {
            result = element.getDisplayName();
        }
        else
        {
            result = ContactNames.getDisplayName(element);
        }
        return result;
    }

	/**
	 * Prefers the WidthProvider; otherwise the activity's screen width.
	 */
	private int getScreenWidth()
	{
		if(refreshInfoFragment != null)
		{
			return refreshInfoFragment.getWidth();
		}
		else
		{
			return activity.getScreenSize().x;
		}
	}

	// The end of the range falls on the same second of a minute as elementTime.
    private Point getTimeRange(int elementTime)
    {
        // Example: now 1000 s (second 40), elementTime 125 (second 5): diff = 5-40+60 = 25, range
        // (1000, 1026). With elementTime 110 (second 50): diff = 10, range (1000, 1011).
        int currentTime = (int)(System.currentTimeMillis()/1000L);
        // A non-positive time gives a one-second window starting now.
        if(elementTime <= 0)
        {
            return new Point(currentTime, currentTime + 1);
        }
        int currentSecond = currentTime % 60;
        int elementSecond = elementTime % 60;
        int diff = elementSecond > currentSecond ? elementSecond - currentSecond : elementSecond - currentSecond + 60;
        return new Point(currentTime, currentTime + 1 + diff);
    }

	/**
	 * Builds one row of the public-files chooser; returns null when type's conditions fail,
	 * detected by an empty display name. Types 0 and 1 need a user other than the signed-in one; 2
	 * uses that user's department parent; 3 the signed-in user's department parent; 4 the root
	 * element; 5 the signed-in user. The item keeps type, which the popup's click handler turns
	 * into folder mode type+2, and the target element.
	 */
	public static ListItems.Item buildAttachmentItem(int type, BlacklistUserItem user)
	{
		String displayName = "";
		boolean useCommon = false;
		ContactItem targetElement = null;
		switch (type)
		{
			case 0:
			{
				// A matching type identifies the signed-in user's own entry, which gets no
				// shared-files row.
				if (user != null && user.getType() != Session.getMyUserType())
				{
					targetElement = user;
					displayName = String.format("Общие файлы с \"%s\"", getElementTitle(user));
					useCommon = true;
				}
				break;
			}
			case 1:
			{
				if (user != null && user.getType() != Session.getMyUserType())
				{
					targetElement = user;
					displayName = String.format("Файлы \"%s\"", getElementTitle(user));
				}
				break;
			}
			case 2:
			{
				if (user != null && user.getType() != Session.getMyUserType())
				{
					// Only a parent that isDepartmentElement yields a department row.
					if (user.parent != null && BaseActivity.isDepartmentElement(user.parent.getType(), user.parent.getKind()))
					{
						targetElement = user.parent;
						displayName = String.format("Файлы отдела \"%s\"", targetElement.getDisplayName());
					}
				}
				break;
			}
			case 3:
			{
				BlacklistUserItem myUser = Session.getMyUser();
				if (myUser != null)
				{
					if (myUser.parent != null && BaseActivity.isDepartmentElement(myUser.parent.getType(), myUser.parent.getKind()))
					{
						targetElement = myUser.parent;
						displayName = String.format("Файлы отдела \"%s\"", targetElement.getDisplayName());
					}
				}
				break;
			}
			case 4:
			{
				ContactItem rootElem = FileAccess.getRootElement();
				if (rootElem != null)
				{
					targetElement = rootElem;
					// Business and community modes name the root a community; otherwise an
					// organization.
					String article = (AppMode.isBusinessMode() || AppMode.isCommunityMode()) ? "сообщества" : "организации";
					displayName = String.format("Файлы %s \"%s\"", article, rootElem.getDisplayName());
				}
				break;
			}
			case 5:
			{
				// Last case, so no break is needed.
				targetElement = Session.getMyUser();
				if (targetElement != null)
				{
					displayName = "Мои файлы";
				}
			}
		}
		if (displayName.length() == 0)
		{
			return null;
		}
		String iconKey = "vmg_public_files_icon_yellow";
		// Only type 0, the shared-files row, uses the common-files icon.
		if (useCommon)
		{
			iconKey = "vmg_public_files_common_icon_yellow";
		}
		String attachmentIcon = String.format("%s%s", "$user_image;@drawable;vmg_empty_scale=2f;", iconKey);

		ListItems.Item attachmentItem = new ListItems.Item(displayName, type, false, attachmentIcon);
		attachmentItem.element = (targetElement);
		return attachmentItem;
	}

	/**
	 * Builds the marks-tab icon descriptor: checkmark, star (enabled when bookmarked), an optional
	 * clock and a flag. The clock appears for counter <= 0: coloured at 0, empty when negative; a
	 * positive counter adds none. Example: counter 0 gives the coloured clock, -1 the empty one, 3
	 * no clock. colorPosition > 0 picks a coloured flag from ElementMarksController, otherwise the
	 * plain tab flag.
	 */
	static public String buildBadgeSpec(boolean bookmarked, int counter, int colorPosition)
	{
		// %s on a float prints its decimal form, so "%sf" yields text like "0.64f"; "%%" later
		// yields a literal percent sign.
		StringBuilder spec = new StringBuilder(String.format("$user_image;@drawable;vmg_empty_scaleXY=%sf|%sf", 0.64f, 1.0f));
		spec.append(";");
		spec.append(String.format("@drawable;vmg_marks_checkmark*scaleXY=%sf|%sf*ALIGN=BR", 1.55f, 0.9919999f));
		String starIcon = String.format("vmg_marks_favorite_star%s", bookmarked ? "_enabled" : "");
		spec.append(";");
		spec.append(String.format("@drawable;%s*scaleXY=%sf|%sf*ALIGN=TL|offsetx=110%%|offsety=-12%%", starIcon, 3.2f, 2.048f));
		boolean withAlarm = counter >= 0;
		boolean withTimer = counter <= 0;
		if (withTimer)
		{
			String timerIcon = withAlarm ? "vmg_clock_color" : "vmg_clock_empty";
			spec.append(";");
			spec.append(String.format("@drawable;%s*scaleXY=%sf|%sf*ALIGN=BL|offsetx=10%%|offsety=-5%%", timerIcon, 3.0f, 1.92f));
		}
		String flagIcon = colorPosition > 0 ? ElementMarksController.flagIconName(colorPosition, false) : "vmg_tabs_flag";

		String flagSpec = "@drawable;" + flagIcon + String.format("*scaleXY=%sf|%sf*ALIGN=TL|offsetx=30%%", 4.0f, 2.56f);
		return spec.append(";").append(flagSpec).toString();
	}

	/**
	 * Returns the first indicator key that equals name, or whose value followed by elementKey
	 * equals name, as in launchFragment's fragment tags; "" for null, empty or unmatched names.
	 * Example: key "Messages", elementKey "5_7", name "Messages5_7" returns "Messages".
	 */
	private String findTabByName(String name)
	{
		String result = "";
		if(name != null)
		{
			if(name.length() > 0)
			{
				final int cc = indicatorKeys.size();
				for(int i=0; i<cc; i++)
				{
					String tici = indicatorKeys.get(i);
					boolean equals = name.equals(tici);
					if(!equals && name.startsWith(tici))
					{
						String oer = name.substring(tici.length());
						if(oer.equals(elementKey))
						{
							equals = true;
						}
					}
					if(equals)
					{
						result = tici;
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Search tabs answer through the controller; TabHost lookups return null when no host exists
	 * or the lookup throws.
	 */
	private View getTabView(int tabIdx)
	{
		if(useSearchTabs)
		{
			if(tabsController != null)
			{
				View tab=tabsController.getTabView(tabIdx);
				return tab;
			}
			else
			{
				return null;
			}
		}
		else
		{
			if(tabHost == null)
			{
				return null;
			}
			else
			{
				try
				{
					View tab = tabHost.getTabWidget().getChildAt(tabIdx);
					return tab;
				}
				catch(Exception e)
				{
					return null;
				}
			}
		}
	}

	/**
	 * Called on every page selection so the page's fragment learns it is loaded.
	 */
	private void notifyFragmentLoaded()
	{
		Fragment fragment = currentFragment();
		if (fragment instanceof BaseMarksFragment)
		{
			((BaseMarksFragment) fragment).onLoadComplete();
		}
	}

	/**
	 * Redraws the info tab icon: a base info image, plus a live overlay for live users and a green
	 * plus for users not in contacts, or for channel-like elements ForumAccess cannot open. The
	 * tab view comes from the TabLayout by "info_tab" in pager mode, or by the info title in
	 * indicatorKeys otherwise.
	 */
	private void updateInfoTab()
	{
		View tabView = null;
		if (pagerMode)
		{
			if (tabLayout != null)
			{
				int infoIdx = tabKeys.indexOf("info_tab");
				// TabLayout.getTabAt returns null for an out-of-range index, including -1 from
				// indexOf.
				TabLayout.Tab tab = tabLayout.getTabAt(infoIdx);
				if (tab != null)
				{
					tabView = tab.getCustomView();
				}
			}
		}
		else
		{
			if(tabHost != null)
			{
				int infoTitleRes = R.string.action_element_info;
				if(isUserKind(element))
				{
					infoTitleRes = R.string.action_other_user_info;
				}
				String infoTitle = activity.getResources().getString(infoTitleRes);

				// TabHost lookups go through titles because indicatorKeys holds titles, not tab
				// keys.
				tabView = getTabView(indicatorKeys.indexOf(infoTitle));
			}
			else
			{
				Log.warn("OERC", "invalidateInfoTab !!! no tab host !!!");
			}
		}
		if (tabView != null)
		{
			// Only tab views built from the with-number layout are redrawn.
			RelativeLayout tlt = (RelativeLayout) tabView.findViewById(R.id.tabWithNumberLayout);
			if (tlt != null)
			{
				ImageView tabIcon = (ImageView) tabView.findViewById(R.id.tabWithNumberIndicatorImg);
				int off = ViewUtils.dpToPx(5.0f, activity);
				int screenH = ResourceUtils.getScreenSize().height;
				if (tabIcon != null)
				{
					final float dpp = 1.1f;
					float hpp = 1.32f;
					final String scaleBarExpr = String.format("scaleXY=%sf|%sf", String.valueOf(hpp), String.valueOf(dpp));

					float spp = 0.8333333f;
					StringBuilder descriptor = new StringBuilder(String.format("$user_image;@drawable;vmg_empty_scaleXY=%sf|1f;vmg_new_info*%s",
								String.valueOf(spp), scaleBarExpr));

					if(isUserKind(element))
					{
						ContactItem user = element;
						if(user != null)
						{
							if (((BlacklistUserItem) user).isLive())
							{
								descriptor.append(";").append(String.format("vmg_live*scaleXY=%sf|2f*ALIGN=TR", String.valueOf(2.4f)));
							}
							if (!((BlacklistUserItem) user).isInContacts())
							{
								descriptor.append(";").append(String.format("vmg_greeen_plus*scaleXY=%sf|2f*ALIGN=BR", String.valueOf(2.4f)));
							}
						}
					}
					else if (ContactItem.isChannelLike(element) && !ForumAccess.canOpen(element))
					{
						descriptor.append(";").append(String.format("vmg_greeen_plus*scaleXY=%sf|2f*ALIGN=BR", String.valueOf(2.4f)));
					}
					
					// 0.6 of the screen width (0.5 * 1.2) by 0.5 of its height.
					int needW = (int)(((float)ResourceUtils.getScreenSize().width*0.5f) * 1.2f);
					int needH = (int)(((float)ResourceUtils.getScreenSize().height*0.5f) * 1.f);
				    
					ViewUtils.setSize(tabIcon, needW, needH);

					tabIcon.setScaleType(ImageView.ScaleType.FIT_XY);
					final Drawable drawable = ResourceUtils.getDrawable(descriptor.toString());
					tabIcon.setImageDrawable(drawable);
				}
			}
		}
	}

	private void emptyUpdate()
	{
	}

 	/**
 	 * Highlights the tab whose key equals the current page's key; tabs whose key is missing from
 	 * tabKeysVisible stay in the primary colour. Example: tabKeys [messages_tab, feed_tab,
 	 * marks_tab, info_tab], visible [messages_tab, marks_tab, info_tab], pager at 1 gives
 	 * "marks_tab", so strip tab 2 is highlighted.
 	 */
 	private void updateTabColors()
	{
		if(pager == null || tabLayout == null)
		{
			return;
		}

		final int tabItemCount = tabLayout.getTabCount();
		final ViewPager2 pager = this.pager;
		int currentPos = pager.getCurrentItem();
		// Assumes the pager position is a valid index into tabKeysVisible.
		String tabKey = tabKeysVisible.get(currentPos);
		for(int i=0; i<tabItemCount; i++)
		{
			String loopKey = tabKeys.get(i);
			final boolean selected = loopKey.equals(tabKey);
			TabLayout.Tab tab = tabLayout.getTabAt(i);
			if(tab != null)
			{
				View customView = tab.getCustomView();
				if(customView != null)
				{
					final boolean available = tabKeysVisible.contains(loopKey);
					int backgroundColorRes = R.color.colorPrimary;
					if (selected)
					{
						backgroundColorRes = R.color.colorTabSelected;
					}
					if(!available)
					{
						backgroundColorRes = R.color.colorPrimary;
					}
					int backgroundColor = ResourceUtils.getColor(activity, backgroundColorRes);
					customView.setBackgroundColor(backgroundColor);
				}
			}
		}
	}

	/**
	 * Tabs whose key is not in tabKeysVisible get no click listener. The public-files tab of a
	 * user, with public files enabled, gets the chooser listener; every other visible tab switches
	 * the pager to its key's current index.
	 */
	private void setupTabClick(final String tabKey, TabLayout.Tab tab)
	{
		final View customView = tab.getCustomView();
		if(customView == null)
		{
			return;
		}
		if((tabKey != null) && (tabKeysVisible != null) && tabKeysVisible.contains(tabKey))
		{
			boolean publicFilesSpecialTab = publicFilesEnabled && isUserElement() && tabKey.equals("public_files_tab");
			if(publicFilesSpecialTab)
			{
				customView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// With the new-UI experiment off, this listener does nothing.
						if(Experiments.isNewUiEnabled())
						{
							final String intentAction = StringUtils.getString(activity, R.string.action_public_files_with_user);
							BlacklistUserItem blElement = isUserElement() ? (BlacklistUserItem)element : null;
							boolean hasUser = (blElement != null);
							boolean isMyOwn = hasUser && (blElement.getType() == Session.getMyUserType());

							final String currentTabKey = getCurrentTabKey();
							// From another tab, the first click opens public files with the
							// remembered folder mode and target element, defaulting to mode 7 for
							// the signed-in user and 2 for others; the chooser popup opens only
							// when public files is already current.
							if((pager != null) && (currentTabKey != null) && !currentTabKey.equals("public_files_tab"))
							{
								HashMap<String, String> params = new HashMap<>();
								int mode = publicFilesFolderMode;
								if(mode < 0)
								{
									mode = isMyOwn ? 7 : 2;
								}
								ContactItem targetElement = publicFilesElement;
								if(targetElement == null)
								{
									targetElement = element;
								}
								String targetKey = ContactItem.toKey(targetElement);
								params.put("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(mode));
								params.put("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", targetKey);
								updatePublicFilesIcon(mode);
								publicFilesElement = targetElement;
								launchFragment(intentAction, params, false);
								return;
							}
							if(!hasUser)
							{
								return;
							}
							// Any chooser already open is closed before a new one is built.
							BaseActivity.dismissPopup(popupWindow);
							popupWindow = null;

							ScrollView sv = new ScrollView(activity);
							sv.setScrollbarFadingEnabled(false);
							sv.setFillViewport(true);

							final LinearLayout mainLayout = new LinearLayout(activity);
							mainLayout.setOrientation(LinearLayout.VERTICAL);

							// Row clicks map item type 0..5 to folder mode 2..7, update the tab
							// icon, remember the row's element and relaunch public files; the
							// popup is dismissed after any click.
							final View.OnClickListener clickable = new View.OnClickListener()
							{
								@Override
								public void onClick(View itemView)
								{
									if (itemView != null)
									{
										Object tag = itemView.getTag();
										if ((tag != null) && (tag instanceof ListItems.Item))
										{
											ListItems.Item item = (ListItems.Item) tag;
											int mode = -1;
											ContactItem elementAlt = item.element;
											int itemType = item.type;
											switch (itemType)
											{
												case 0:
												{
													mode = 2;
													break;
												}
												case 1:
												{
													mode = 3;
													break;
												}
												case 2:
												{
													mode = 4;
													break;
												}
												case 3:
												{
													mode = 5;
													break;
												}
												case 4:
												{
													mode = 6;
													break;
												}
												case 5:
												{
													mode = 7;
												}
											}
											if (mode >= 0)
											{
												HashMap<String, String> params = new HashMap<>();
												params.put("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(mode));
												if (elementAlt != null)
												{
													params.put("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", ContactItem.toKey(elementAlt));
												}
												updatePublicFilesIcon(mode);
												publicFilesElement = elementAlt;
												launchFragment(intentAction, params, false);
											}
										}
									}
									// Dismissing runs the dismiss listener, which clears
									// popupWindow.
									popupWindow.dismiss();
								}
							};
							// Width of the widest row measured so far; the popup and its scroll
							// view take this width.
							int maxWidth = 0;
							boolean commonPublicFilesAdded = false;

							ListItems.Item item;
							// The signed-in user's own row comes first when viewing oneself;
							// otherwise it is appended last.
							if (isMyOwn && (item = buildAttachmentItem(5, blElement)) != null)
							{
								maxWidth = addMeasuredTab(activity, mainLayout, item, clickable);
								if(maxWidth <= 0)
								{
									maxWidth = 0;
								}
								commonPublicFilesAdded = true;
							}

							item = buildAttachmentItem(0, blElement);
							if (item != null)
							{
								int itemWidth = addMeasuredTab(activity, mainLayout, item, clickable);
								if(itemWidth > maxWidth)
								{
									maxWidth = itemWidth;
								}
							}
							item = buildAttachmentItem(1, blElement);
							if (item != null)
							{
								int itemWidth = addMeasuredTab(activity, mainLayout, item, clickable);
								if(itemWidth > maxWidth)
								{
									maxWidth = itemWidth;
								}
							}

							ContactItem departmentElem = null;
							item = buildAttachmentItem(2, blElement);
							if (item != null)
							{
								departmentElem = item.element;
								int itemWidth = addMeasuredTab(activity, mainLayout, item, clickable);
								if(itemWidth > maxWidth)
								{
									maxWidth = itemWidth;
								}
							}
							item = buildAttachmentItem(3, blElement);
							if (item != null)
							{
								// The signed-in user's department is skipped when it equals the
								// viewed user's department, so no department appears twice.
								if ((departmentElem == null) || !departmentElem.equals(item.element))
								{
									int itemWidth = addMeasuredTab(activity, mainLayout, item, clickable);
									if(itemWidth > maxWidth)
									{
										maxWidth = itemWidth;
									}
								}
							}

							item = buildAttachmentItem(4, blElement);
							if (item != null)
							{
								int itemWidth = addMeasuredTab(activity, mainLayout, item, clickable);
								if(itemWidth > maxWidth)
								{
									maxWidth = itemWidth;
								}
							}

							if (!commonPublicFilesAdded)
							{
								item = buildAttachmentItem(5, blElement);
								if (item != null)
								{
									int itemWidth = addMeasuredTab(activity, mainLayout, item, clickable);
									if(itemWidth > maxWidth)
									{
										maxWidth = itemWidth;
									}
								}
							}

							sv.setLayoutParams(new LinearLayout.LayoutParams(maxWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
							mainLayout.setLayoutParams(new LinearLayoutCompat.LayoutParams(maxWidth, LinearLayout.LayoutParams.MATCH_PARENT));
							sv.addView(mainLayout);

							popupWindow = new PopupWindow(activity);
							popupWindow.setContentView(sv);
							popupWindow.setBackgroundDrawable(ResourceUtils.getDrawable(activity, R.color.colorPrimary));

							// Zero width, with no rows added, falls back to WRAP_CONTENT.
							popupWindow.setWidth(maxWidth > 0 ? maxWidth : ViewGroup.LayoutParams.WRAP_CONTENT);
							popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
							popupWindow.setFocusable(true);
							popupWindow.setClippingEnabled(false);
							popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
							{
								@Override
								public void onDismiss()
								{
									popupWindow = null;
								}
							});
							sv.forceLayout();
							Rect coords = new Rect();
							customView.getGlobalVisibleRect(coords);
							// Right-aligns the popup to the tab's right edge, just under the tab,
							// clamped at the left edge. Example: tab right 700, popup 500 gives x
							// 200; popup 800 gives x 0.
							int xOffset = coords.right - maxWidth;
							if(xOffset < 0)
							{
								xOffset = 0;
							}

							popupWindow.showAtLocation(customView, Gravity.TOP | Gravity.LEFT, xOffset, coords.bottom);
						}
					}
				});
				return;
			}

			customView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The index is looked up at click time, so it follows later edits to
					// tabKeysVisible.
					final int tabIdx = tabKeysVisible.indexOf(tabKey);
					if(tabIdx >= 0)
					{
						try
						{
							pager.setCurrentItem(tabIdx);
						}
						catch(Exception e)
						{

						}
					}
				}
			});
		}
		else
		{
			customView.setOnClickListener(null);
		}
	}

	/**
	 * Creates a list row, adds it to target and returns its unconstrained measured width; 0 for
	 * null inputs or when no view is created.
	 */
	static public int addMeasuredTab(Context context, LinearLayout target, ListItems.Item item, View.OnClickListener listener)
	{
		if ((target == null) || (item == null))
		{
			return 0;
		}
		int result = 0;
		View view = ListItems.createView(context, item, listener);
		if (view != null)
		{
			target.addView(view);
			view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			result = view.getMeasuredWidth();
		}
		return result;
	}

	public boolean isChannel()
	{
		if(null == element)
		{
			return false;
		}
		boolean result = ContactItem.isChannelLike(element);
		return result;
	}

	/**
	 * Decides whether an action code applies now; getActionTitle gives each code its text. 10007
	 * (contacts) needs another user with the messages or info tab current; 10022/10033 are always
	 * allowed; feed actions need the feed tab; 10012/10025 follow isPublicFilesVisible; tab-switch
	 * codes go through the action filter; 10016 needs another user and 10017 oneself, both only
	 * with public files enabled; 10020/10021 need another user; 10029 a department element.
	 * Unlisted codes give false.
	 */
	public boolean canPerformAction(int actionCode)
	{
		switch (actionCode)
		{
			case 10007:
			{
				if(!isUserElement())
				{
					return false;
				}
				if(element == null)
				{
					return false;
				}
				if (element.getType() == Session.getMyUserType())
				{
					return false;
				}
				return isMessagesTabActive() || isInfoTabActive();
			}
			case 10022:
			case 10033:
			{
				return true;
			}
			case 10010:
			case 10023:
			case 10011:
			case 10024:
			{
				return isFeedTabActive();
			}
			case 10012:
			case 10025:
			{
				return isPublicFilesVisible();
			}
			case 10013:
			case 10026:
			{
				return isMarksTabActive();
			}
			case 10014:
			case 10027:
			case 10015:
			case 10028:
			case 10018:
			case 10030:
			case 10019:
			case 10031:
			{
				return isActionAllowed(actionCode);
			}
			case 10016:
			{
				// isUserElement is false for null, so element is non-null past this test.
				if (isUserElement() && element.getType() != Session.getMyUserType())
				{
					return publicFilesEnabled;
				}
				return false;
			}
			case 10017:
			{
				if (isUserElement() && element.getType() == Session.getMyUserType())
				{
					return publicFilesEnabled;
				}
				return false;
			}
			case 10020:
			case 10021:
			{
				if (!isUserElement())
				{
					return false;
				}
				return element != null && element.getType() != Session.getMyUserType();
			}
			case 10029:
			{
				return element != null && BaseActivity.isDepartmentElement(element.getType(), element.getKind());
			}
			default:
			{
				break;
			}
		}
		return false;
	}

	/**
	 * Pager mode maps the action string to a tab key by element kind (forum actions give
	 * "feed_tab" only when the feed is enabled), ignores unknown actions and switches to that page
	 * without animation, passing a bundle of the element key plus params. Otherwise it swaps
	 * fragments in the elementTypeId container: the current one is detached and the fragment
	 * tagged intentAction+elementKey is attached, or a new one for the action is added. Exceptions
	 * in that path are logged.
	 */
	public synchronized void launchFragment(String intentAction, HashMap<String, String> params, boolean moving)
	{
		if (element == null)
		{
			Log.warn("OERC", elementKey + "launchFragment !!!element==null!!!");
			return;
		}
		final boolean userElement = isUserKind(element);
		final int serId = element.getType();
		final int numId = element.getKind();

		if (pagerMode)
		{
			String newTabKey = null;
			if (userElement)
			{
				if (intentAction.equals(StringUtils.getString(activity, R.string.action_messages_with_user)))
				{
					newTabKey = "messages_tab";
				}
				else if (intentAction.equals(StringUtils.getString(activity, R.string.action_forum_with_user)))
				{
					if (!feedEnabled)
					{
						newTabKey = null;
					}
					else
					{
						newTabKey = "feed_tab";
					}
				}
				else if (intentAction.equals(StringUtils.getString(activity, R.string.action_public_files_with_user)))
				{
					newTabKey = "public_files_tab";
				}
				else if (intentAction.equals(StringUtils.getString(activity, R.string.action_marks_with_user)))
				{
					newTabKey = "marks_tab";
				}
				else if (intentAction.equals(StringUtils.getString(activity, R.string.action_other_user_info)))
				{
					newTabKey = "info_tab";
				}
			}
			else
			{
				if (intentAction.equals(StringUtils.getString(activity, R.string.action_element_forums)))
				{
					if (!feedEnabled)
					{
						newTabKey = null;
					}
					else
					{
						newTabKey = "feed_tab";
					}
				}
				else if (intentAction.equals(StringUtils.getString(activity, R.string.action_element_public_files)))
				{
					newTabKey = "public_files_tab";
				}
				else if (intentAction.equals(StringUtils.getString(activity, R.string.action_element_marks)))
				{
					newTabKey = "marks_tab";
				}
				else if (intentAction.equals(StringUtils.getString(activity, R.string.action_element_info)))
				{
					newTabKey = "info_tab";
				}
			}
			if (newTabKey == null)
			{
				return;
			}
			// Nothing happens until setupTabs has created the adapter.
			if ((pager != null) && (tabsAdapter != null))
			{
				int folderMode = 1;
				Bundle args = new Bundle();
				// The element key is built from (kind, type).
				BundleUtils.putString(args, "bundle_param_element", ContactItem.makeKey(numId, serId));
				
				if (params != null)
				{
					for (Map.Entry<String, String> entry : params.entrySet())
					{
						BundleUtils.putString(args, entry.getKey(), entry.getValue());
					}
				}

				ContactItem publicFilesActual = null;
				ElementArgsHolder.ElementArgs tabState = buildTabState(newTabKey, args);
				// Folder mode precedence: a mode in params, then the remembered
				// publicFilesFolderMode, then 7 for the signed-in user or 2 for another user;
				// non-users start from 1. Example: another user, no params, nothing remembered
				// gives 2; params mode "3" gives 3.
				if (publicFilesEnabled && newTabKey.equals("public_files_tab"))
				{
					int defaultMode = 2;
					if (element != null && element.getKind() == 2 && element.getType() == Session.getMyUserType())
					{
						defaultMode = 7;
					}
					if (userElement)
					{
						folderMode = defaultMode;
					}

					int tabFolderMode = BundleUtils.getInt(args, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", -1);
					if(tabFolderMode >= 0)
					{
						folderMode = tabFolderMode;
					}
					else
					{
						if(publicFilesFolderMode >= 0)
						{
							folderMode = publicFilesFolderMode;
						}
					}

					// The target element comes from params when both parsed ids are positive, else
					// from the remembered element, else the screen's element.
					Logger.ElementIds userElementInfo = ContactItem.parsePosition(BundleUtils.getString(args, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", null));
					int intentKind = userElementInfo.kind;
					if(intentKind > 0)
					{
						int intentType = userElementInfo.type;
						if(intentType > 0)
						{
							publicFilesActual = ElementFactory.create(intentType, intentKind);
						}
					}
					if(publicFilesActual == null)
					{
						publicFilesActual = publicFilesElement == null ? element : publicFilesElement;
					}
					if(tabState != null)
					{
						tabState.folderMode = folderMode;
						tabState.elementInfo = publicFilesActual;
					}
					updatePublicFilesIcon(folderMode);
					publicFilesElement = publicFilesActual;
				}
				else
				{
					publicFilesActual = null;
					folderMode = -1;
				}
				int targetIdx = tabKeysVisible.indexOf(newTabKey);
				// A fragment already at the page gets the new folder state in place; otherwise the
				// args are registered and the fragment is created from them.
				BaseMarksFragment fragment = (BaseMarksFragment) tabsAdapter.getFragmentAt(targetIdx);
				if (fragment == null)
				{
					if (tabsAdapter != null)
					{
						tabsAdapter.addArgs(tabState);
					}
					fragment = (BaseMarksFragment) tabsAdapter.createFragment(targetIdx);
				}
				else
				{
					if (fragment instanceof OtherUserPublicFilesFragment)
					{
						((OtherUserPublicFilesFragment) fragment).applyPageState(folderMode, tabState.startUrl, tabState.currentUrl, tabState.topParentUrl, publicFilesActual);
					}
				}
				if (fragment != null)
				{
					fragment.setSavedState(args);
				}
				// Clearing skipPush with lastPage at the target makes the resulting page change
				// record no history.
				if (moving)
				{
					skipPush = false;
					lastPage = targetIdx;
				}
				pager.setCurrentItem(targetIdx, false);
			}
			return;
		}

		try
		{
			fragmentManager = resolveFragmentManager();
			if(fragmentManager == null)
			{
				Log.warn("OERC", elementKey+"launchFragment !!!fragmentManager==null!!!");
				return;
			}
			// The tag joins action and element, so each action keeps its own fragment instance per
			// element.
			String tag = intentAction+elementKey;

			Fragment oldFragment = fragmentManager.findFragmentById(elementTypeId);
			final boolean hadFragment = (oldFragment != null);

			Fragment fragment = fragmentManager.findFragmentByTag(tag);
			boolean existingFragment = (fragment != null);
			// New fragments are chosen by action string and element kind; an action with no match
			// leaves fragment null and nothing is committed.
			if(!existingFragment)
			{
				if (userElement)
				{
					if (intentAction.equals(StringUtils.getString(activity, R.string.action_messages_with_user)))
					{
						fragment = new MessagesFragment();
					}
					else if (intentAction.equals(StringUtils.getString(activity, R.string.action_forum_with_user)))
					{
						fragment = new MarksPage();
					}
					else if (intentAction.equals(StringUtils.getString(activity, R.string.action_other_user_info)))
					{
						fragment = new OneElementInfoFragment();
					}
					else if (intentAction.equals(StringUtils.getString(activity, R.string.action_reminders_with_user)))
					{
						fragment = new OtherUserMessagesFragment();
					}
					else if (intentAction.equals(StringUtils.getString(activity, R.string.action_marks_with_user)))
					{
						fragment = new OtherUserMarksFragment();
					}
					else if (intentAction.equals(StringUtils.getString(activity, R.string.action_public_files_with_user)))
					{
						fragment = new OtherUserPublicFilesFragment();
					}
				}
				else
				{
					if (intentAction.equals(StringUtils.getString(activity, R.string.action_element_forums)))
					{
						fragment = new MarksPage();
					}
					else if (intentAction.equals(StringUtils.getString(activity, R.string.action_element_public_files)))
					{
						fragment = new OtherUserPublicFilesFragment();
					}
					else if (intentAction.equals(StringUtils.getString(activity, R.string.action_element_marks)))
					{
						fragment = new OneElementMarksFragment();
					}
					else if (intentAction.equals(StringUtils.getString(activity, R.string.action_element_info)))
					{
						fragment = new OneElementInfoFragment();
					}
					else if (intentAction.equals(StringUtils.getString(activity, R.string.action_element_messages)))
					{
						fragment = new OneElementMessagesFragment();
					}
				}
			}

			if(fragment != null)
			{
				Bundle args = new Bundle();
				BundleUtils.putString(args, "bundle_param_element", ContactItem.makeKey(numId, serId));
				
				if(params != null)
				{
					for (Map.Entry<String, String> entry : params.entrySet())
					{
						BundleUtils.putString(args, entry.getKey(), entry.getValue());
					}
				}
				// Arguments are set on every launch, existing fragments included.
				fragment.setArguments(args);
			}

			if (fragment != null)
			{
				if (fragment instanceof BaseMarksFragment)
				{
					((BaseMarksFragment) fragment).setStringCallback(new BaseMarksFragment.StringCallback()
					{
						@Override
						public void onValue(String title)
						{
							selectTabByName(title);
						}
					});
					((BaseMarksFragment) fragment).setActionCallback(new BaseMarksFragment.ActionCallback()
					{
						@Override
						public void onAction()
						{
							refreshAll();
						}
					});
				}
			}
			if(fragment != null)
			{
				final FragmentTransaction transaction = fragmentManager.beginTransaction();
				if(hadFragment)
				{
					transaction.detach(oldFragment);
				}
				if(!existingFragment)
				{
					transaction.add(elementTypeId, fragment, tag);
					transaction.setTransition(4097);
				}
				else
				{
					transaction.attach(fragment);
				}
				transaction.setTransitionStyle(BaseActivity.getTransitionAnimation(tag, moving));
				transaction.commit();
				// Runs the commit at once so findFragment sees the new fragment immediately.
				fragmentManager.executePendingTransactions();
			}
		}
		catch (Exception e)
		{
			Log.exception(e);
			Log.warn("OERC", "launchFragment exception "+e.getMessage());
		}
	}

	// Actions
	public String getActionTitle(int actionCode)
	{
		if(null == element)
		{
			return null;
		}

		String result = null;
		switch(actionCode)
		{
			case 10007:
			{
				if(isUserElement())
				{
					BlacklistUserItem user = (BlacklistUserItem)element;
					result = user.isInContacts() ? "Удалить из контактов" : "Добавить в контакты";
				}
				break;
			}
			case 10008:
			{
				if(isUserElement())
				{
					BlacklistUserItem user = (BlacklistUserItem)element;
					result = user.isInContacts() ? "Удалить из контактов" : null;
				}
				break;
			}
			case 10009:
			{
				if(isUserElement())
				{
					BlacklistUserItem user = (BlacklistUserItem)element;
					result = user.isInContacts() ? "Добавить в другую группу" : null;
				}
				break;
			}
			case 10010:
			case 10023:
			{
				if(isChannel())
				{
					result = ForumAccess.canOpen(element) ? "Удалить сервис" : "Добавить сервис";
				}
				else
				{
					boolean subscribed = ChannelSubscriptions.isSubscribed(element);
					result = subscribed ? "Отписаться от канала" : "Подписаться на канал";
				}
				break;
			}
			case 10011:
			case 10024:
			{
				result = "Отслеживать прочтение";
				break;
			}
			case 10012:
			case 10025:
			{
				result = "Пометить все прочитанным";
				break;
			}
			case 10013:
			case 10026:
			{
				result = "Создать папку пометок";
				break;
			}
			case 10014:
			case 10027:
			{
				result = "Сообщения";
				break;
			}
			case 10015:
			case 10028:
			{
				result = "Канал";
				break;
			}
			case 10016:
			{
				if (isUserElement() && (element.getType() != Session.getMyUserType()))
				{
					result = "Общие файлы с пользователем";
				}
				break;
			}
			case 10017:
			{
				if (isUserElement() && (element.getType() == Session.getMyUserType()))
				{
					result = "Мои файлы";
				}
				break;
			}
			case 10018:
			case 10030:
			{
				result = "Пометки";
				break;
			}
			case 10019:
			case 10031:
			{
				result = "Информация";
				break;
			}
			case 10020:
			{
				if(isUserElement() && (element.getType() != Session.getMyUserType()))
				{
					result = "Пожаловаться";
				}
				break;
			}
			case 10021:
			{
				if (isUserElement() && (element.getType() != Session.getMyUserType()))
				{
					final boolean blocked = BlacklistHelper.isBlockedType(element.getType());
					result = blocked ? "Убрать из черного списка" : "Добавить в черный список";
				}
				break;
			}
			case 10022:
			case 10033:
			{
				if (isMessagesTabActive())
				{
					result = "Сообщения";
				}
				else if (isFeedTabActive())
				{
					result = "Канал";
				}
				else if (isMarksTabActive())
				{
					result = "Пометки";
				}
				else if (isPublicFilesTabActive())
				{
					if (isUserElement())
					{
						if (element.getType() == Session.getMyUserType())
						{
							result = "Мои файлы";
						}
						else
						{
							result = "Общие файлы с пользователем";
						}
					}
					else
					{
						if ((element != null) && BaseActivity.isDepartmentElement(element.getType(), element.getKind()))
						{
							// An organisation root reads as community files in business or
							// community mode and as organisation files otherwise; other
							// departments read as department files.
							result = FileAccess.isOrgRoot(element) ? ((AppMode.isBusinessMode() || AppMode.isCommunityMode()) ? "Файлы сообщества" : "Файлы организации") : "Файлы отдела";
						}
					}
				}
				else if (isInfoTabActive())
				{
					result = "Информация";
				}
				break;
			}
			case 10029:
			{
				if((element != null) && BaseActivity.isDepartmentElement(element.getType(), element.getKind()))
				{
					result = FileAccess.isOrgRoot(element) ? ((AppMode.isCommunityMode() || AppMode.isBusinessMode()) ? "Файлы сообщества" : "Файлы организации") : "Файлы отдела";
				}
				break;
			}
			default:
			{
				break;
			}
		}
		return result;
	}

	/**
	 * Filters incoming messages by what and refreshes only on those that concern this screen;
	 * returns false on every path. Code 3 matches when arg1 equals the element's kind or obj is
	 * the same element; 9 and 63 match only for users; 86 when obj equals the element; 66 by arg1,
	 * with non-user matches on SERVICES or 333 also re-running setupHeaderButtons.
	 */
	public boolean handleMessage(Message message)
	{
		switch(message.what)
		{
			case 3:
			{
				if(null == element)
				{
					return false;
				}
				if(message.arg1 != element.getKind())
				{
					Object objElement = message.obj;
					if(objElement == null || !ContactItem.isSameElement(objElement, element))
					{
						return false;
					}
				}
				break;
			}
			case 9:
			case 63:
			{
				if(!isUserKind(element))
				{
					return false;
				}
				break;
			}
			case 86:
			{
				Object objElement = message.obj;
				if(objElement == null || !objElement.equals(element))
				{
					return false;
				}
				break;
			}
			case 56:
			case 64:
			case 65:
			case 67:
			case 99:
			case 192:
			{
				break;
			}
			case 66:
			{
				int arg1 = message.arg1;
				boolean matched = arg1 == 113 || arg1 == 123;
				if(!matched)
				{
					if(isUserKind(element))
					{
						matched = arg1 == 36 || arg1 == 37;
					}
					else
					{
						matched = arg1 == MessageCodes.SERVICES || arg1 == 333;
						if(matched)
						{
							setupHeaderButtons();
						}
					}
				}
				if(!matched)
				{
					return false;
				}
				break;
			}
			default:
			{
				return false;
			}
		}
		refreshAll();
		return false;
	}

	public boolean isHeaderVisible()
	{
		return (headerContainer != null) && (headerContainer.getVisibility() == View.VISIBLE);
	}

	/**
	 * The current fragment can consume back first; then the top history page is shown with smooth
	 * scrolling. Example: history [0, 2] on page 3: 2 is popped, skipPush is cleared, the pager
	 * moves to 2, and the callback records nothing, leaving [0].
	 */
	public boolean onBackPressed()
	{
		if(shouldInterceptBack())
		{
			return true;
		}
		if (pagerMode && (pageHistory != null) && pageHistory.size() != 0)
		{
			if(pager == null)
			{
				return false;
			}
			skipPush = false;
			try
			{
				Integer pageIdx = pageHistory.pop();
				// Popping a negative entry sets skipPush back to true and returns false, so the
				// back press falls through to the caller.
				if(pageIdx != null && pageIdx >= 0)
				{
					pager.setCurrentItem(pageIdx, true);
					return true;
				}
				skipPush = true;
			}
			catch (Exception e)
			{

			}
		}
		return false;
	}

	/**
	 * Precondition: history not empty, since Stack.pop throws EmptyStackException otherwise.
	 */
	public void popHistory()
	{
		if(pageHistory != null)
		{
			pageHistory.pop();
		}
	}

	/**
	 * Stops status refresh, tells the current tab it is no longer visible and hides the header.
	 */
	public void reset()
	{
		scheduleRefresh(false, 0);
		notifyCurrentTab(false);
		setHeaderContent(null, false, null, null);
	}

	public void setReady(boolean ready)
	{
		this.ready = ready;
	}

	/**
	 * Resume and pause both redraw through refreshAll.
	 */
	public void onResume()
	{
		refreshAll();
	}

	/**
	 * Tab position is 1, plus one for users, minus one without a feed. Example: a user with a feed
	 * gives 2; a non-user without one gives 0. Modes 0 and 2 show the common-files icon; the mode
	 * is recorded only when the icon view is found. Failures such as a missing tab are ignored.
	 */
	public void updatePublicFilesIcon(int folderMode)
	{
		if(!publicFilesEnabled)
		{
			return;
		}
		try
		{
			int startIdx = 1;
			if(element instanceof BlacklistUserItem)
			{
				startIdx++;
			}
			if(!feedEnabled)
			{
				startIdx--;
			}
			TabLayout.Tab tab = tabLayout.getTabAt(startIdx);
			View customView = tab.getCustomView();
			if(customView != null)
			{
				ImageView icon = (ImageView)customView.findViewById(R.id.tabWithNumberIndicatorImg);
				if(icon != null)
				{
					boolean needCommon = (folderMode == 0) || (folderMode == 2);
					publicFilesFolderMode = folderMode;
					String iconKey = needCommon ? "vmg_public_files_common_icon_yellow_for_tab" : "vmg_public_files_icon_yellow_for_tab";
					Drawable iconDrawable = ResourceUtils.getDrawable("@drawable;vmg_empty;"+StringUtils.orDefault(iconKey, ""));
					icon.setImageDrawable(iconDrawable.getConstantState().newDrawable().mutate());
				}
			}

		}
		catch (Exception e)
		{

		}
	}

	public void onPause()
	{
		refreshAll();
	}

	public void onDestroy()
	{
		scheduleRefresh(false, 0);
		notifyCurrentTab(false);
		setHeaderContent(null, false, null, null);
	}

	/**
	 * The header shows only for a non-empty title with readOnly true; any other call hides it
	 * together with the activity overlay. Clicks on the container, the title's parent or the extra
	 * row call this with null, which hides it.
	 */
	public void setHeaderContent(String title, boolean readOnly, ArrayList<FilterChips.Item> items, FilterChips.Listener listener)
	{
		if (!BaseActivity.isActivityAlive(activity))
		{
			return;
		}
		if ((headerTitle == null) || (headerContainer == null))
		{
			return;
		}
		boolean visible = (title == null || title.length() == 0) ? false : readOnly;
		View.OnClickListener clickable = new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				setHeaderContent(null, false, null, null);
			}
		};
		headerContainer.setOnClickListener(clickable);
		View parent = (View) headerTitle.getParent();
		parent.setOnClickListener(clickable);
		if (!visible)
		{
			if(activity.overlayView != null)
			{
				activity.overlayView.setVisibility(View.GONE);
			}
			headerContainer.setVisibility(View.GONE);
			return;
		}
		View overlay = activity.overlayView;
		if(overlay != null)
		{
			overlay.setVisibility(View.VISIBLE);
		}
		FilterChips.bind(headerTitle, title, items, listener);
		if (headerExtra != null)
		{
			// The extra row takes the action bar's height.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.getActionBarHeight());
			headerExtra.setLayoutParams(lp);
			headerExtra.setOnClickListener(clickable);
		}
		headerContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns true when the code is consumed, including when a precondition fails and nothing
	 * happens; false for unknown codes and for 10020/10021 on non-users. Code 5 is consumed with
	 * no work.
	 */
	public boolean isOnMenuAction(int actionCode)
	{
		if(null == element)
		{
			return false;
		}

		switch(actionCode)
		{
			case 5:
			{
				return true;
			}
			case 10007:
			{
				if (!Session.isConnected())
				{
					return true;
				}
				if(!isUserElement())
				{
					return true;
				}
				if (!BaseActivity.isActivityAlive(activity))
				{
					return true;
				}
				final BlacklistUserItem user = (BlacklistUserItem) element;
				// Members get the move dialog (code 0 removes from the current group, code 1 moves
				// to a chosen group or to a new named group); others get the add dialog (code 0
				// adds to a chosen or new group while connected).
				if (user.isInContacts())
				{
					MoveFromContactsDialog.GroupChoiceListener listener = new MoveFromContactsDialog.GroupChoiceListener()
					{
						@Override
						public void onGroupChosen(int code, ContactItem.ContactGroup group, String groupName)
						{
							if(code == 0)
							{
								ContactOperations.removeUserFromGroup(element, ((BlacklistUserItem)element).getGroup(), ElementTabsController.this.activity.getSessionKey(), null);
							}
							else
								if(code == 1)
								{
									if(group != null)
									{
										ContactOperations.moveToGroup(element, ((BlacklistUserItem)element).getGroup(), group, ElementTabsController.this.activity.getSessionKey(), null);
									}
									else
									{
										if((groupName != null) && (groupName.length() > 0))
										{
											ContactOperations.moveToNewGroup(element, ((BlacklistUserItem)element).getGroup(), groupName, ElementTabsController.this.activity.getSessionKey(), null);
										}
									}
								}
						}
					};
					ContactItem myUser = user.parent;
					ContactItem.ContactGroup exclude = user.getGroup();
					MoveFromContactsDialog.showMoveFromContactsDialog(
							activity,
							element.getType(),
							myUser,
							exclude,
							listener);
				}
				else
				{
					AddToContactsDialog.AddToContactsListener listener = new AddToContactsDialog.AddToContactsListener()
					{
						@Override
						public void onGroupChosen(int code, ContactItem.ContactGroup group, String groupName)
						{
							if(code == 0)
							{
								if(!Session.isConnected())
								{
									return;
								}
								if(group != null)
								{
									ContactOperations.addToGroup(element, group, ElementTabsController.this.activity.getSessionKey(), null);
								}
								else
								{
									if((groupName != null) && (groupName.length() > 0))
									{
										ContactOperations.addToNewGroup(element, groupName, ElementTabsController.this.activity.getSessionKey(), null);
									}
								}
							}
						}
					};
					ContactItem myUser = user.parent;
					AddToContactsDialog.showDialog(
							activity,
							element.getType(),
							myUser,
							null,
							listener,
							0);
				}
				return true;
			}
			case 10010:
			case 10023:
			{
				if (isChannel())
				{
					// Flips the service to the opposite of whether ForumAccess can currently open
					// it.
					boolean enabled = !ForumAccess.canOpen(element);
					ServiceRequests.setServiceEnabled(element, activity, enabled, null, false);
				}
				else
				{
					boolean subscribed = ChannelSubscriptions.isSubscribed(element);
					ServiceRequests.requestSubscription(element, activity, null, subscribed, "Оформление подписки", null, false);
				}
				return true;
			}
			case 10011:
			case 10024:
			{
				if (!isFeedTabActive())
				{
					return true;
				}
				if (element == null)
				{
					return true;
				}
				// enabled is the toggled tracking state. Turning tracking on shows a confirmation
				// first while the stored preference (default true) allows it; the dialog's
				// preference group and key let it be turned off.
				final boolean enabled = !ReadReceiptSettings.isTrackingReads(element);
				if(enabled && PreferenceStore.getBoolean("element_settings", "show_complex_scheme_dialog", true, true))
				{
					String dialogText = "При включении отслеживания прочтения сообщений будет помечаться как прочтенное каждое отдельное сообщение, но при этом возможно замедление работы устройства.";

					ConfirmDialog confirmDialog = new ConfirmDialog("Канал", dialogText, 2, -1);

					confirmDialog.setButtonText(2, "Включить");
					confirmDialog.setButtonText(-1, "Отменить");

					confirmDialog.setCancelable(true);
					confirmDialog.setPreferenceGroup("element_settings");
					confirmDialog.setPreferenceKey("show_complex_scheme_dialog");

					DialogActivity.showDialog(
							activity,
							confirmDialog,
							new ConfirmDialog.ConfirmListener()
							{
								@Override
								public void onResult(ConfirmDialog dialog, int buttonCode)
								{
									if(buttonCode == 2)
									{
										ReadReceiptSettings.setTrackingReads(element, enabled);
									}
								}
							},
							false);
					return true;
				}
				ReadReceiptSettings.setTrackingReads(element, enabled);
				return true;
			}
			case 10012:
			case 10025:
			{
				if (!isFeedTabActive())
				{
					return true;
				}
				if (element == null)
				{
					return true;
				}
				ServiceRequests.markRead(element);
				return true;
			}
			case 10013:
			case 10026:
			{
				if (!isMarksTabActive())
				{
					return true;
				}
				if (element == null)
				{
					return true;
				}
				if (BaseActivity.isActivityAlive(activity))
				{
					activity.onCreateFolder();
				}
				return true;
			}
			case 10014:
			case 10027:
			{
				if (isMessagesTabActive())
				{
					return true;
				}
				if (!BaseActivity.isActivityAlive(activity))
				{
					return true;
				}
				launchFragment(StringUtils.getString(activity, isUserKind(element) ? R.string.action_messages_with_user : R.string.action_element_messages), null, false);
				return true;
			}
			case 10015:
			case 10028:
			{
				if (isFeedTabActive())
				{
					return true;
				}
				if (!BaseActivity.isActivityAlive(activity))
				{
					return true;
				}
				launchFragment(StringUtils.getString(activity, isUserKind(element) ? R.string.action_forum_with_user : R.string.action_element_forums), null, false);
				return true;
			}
			case 10016:
			case 10017:
			{
				if (actionCode == 10017 && element != null)
				{
					element.getType();
					Session.getMyUserType();
				}
				if (!isUserElement())
				{
					return true;
				}
				if (!BaseActivity.isActivityAlive(activity))
				{
					return true;
				}
				// Nothing launches when the activity already shows public files.
				if (activity instanceof OtherUserActivity)
				{
					if (((OtherUserActivity) activity).isPublicFilesShown())
					{
						return true;
					}
				}
				if (!publicFilesEnabled)
				{
					return true;
				}
				launchFragment(StringUtils.getString(activity, R.string.action_public_files_with_user), new HashMap<String, String>(), false);
				return true;
			}
			case 10018:
			case 10030:
			{
				if (isMarksTabActive())
				{
					return true;
				}
				if (!BaseActivity.isActivityAlive(activity))
				{
					return true;
				}
				launchFragment(StringUtils.getString(activity, isUserKind(element) ? R.string.action_marks_with_user : R.string.action_element_marks), null, false);
				return true;
			}
			case 10019:
			case 10031:
			{
				if (isInfoTabActive())
				{
					return true;
				}
				if(!BaseActivity.isActivityAlive(activity))
				{
					return true;
				}
				launchFragment(StringUtils.getString(activity, isUserKind(element) ? R.string.action_other_user_info : R.string.action_element_info), null, false);
				return true;
			}
			case 10020:
			{
				if(isUserElement())
				{
					BlacklistHelper.openComplaint(activity, element, true, null, "ms_user");
					return true;
				}
				return false;
			}
			case 10021:
			{
				if(isUserElement())
				{
					String message = null;

					final int elementType = element.getType();

					// State 0 asks to add and 1 to remove; any other state leaves message null, so
					// no dialog appears.
					int blacklistState = BlacklistHelper.getBlacklistState(elementType);
					final boolean add;

					switch(blacklistState)
					{
						case 0:
						{
							message = "Добавить пользователя в черный список?";
							add = true;
							break;
						}
						case 1:
						{
							message = "Убрать пользователя из черного списка?";
							add = false;
							break;
						}
						default:
						{
							add = true;
							break;
						}
					}
					if(message != null)
					{
						DialogActivity.showDialog(
								activity,
								new ConfirmDialog("Пользователь", message, 2, -3),
								new ConfirmDialog.ConfirmListener()
								{
									@Override
									public void onResult(ConfirmDialog dialog, int buttonCode)
									{
										if(buttonCode == 2)
										{
											BlacklistHelper.setBlacklistState(elementType, add);
										}
									}
								},
								false);
					}
					return true;
				}
				return false;
			}
			// Only non-user department elements open department files.
			case 10029:
			{
				if(!isUserElement() && (element != null))
				{
					if(!BaseActivity.isDepartmentElement(element.getType(), element.getKind()))
					{
						return true;
					}
					if (!BaseActivity.isActivityAlive(activity))
					{
						return true;
					}
					if (activity instanceof OneElementActivity)
					{
						if (((OneElementActivity) activity).isPublicFilesFragmentShown())
						{
							return true;
						}
					}
					launchFragment(StringUtils.getString(activity, R.string.action_element_public_files), new HashMap<String, String>(), false);
				}
				return true;
			}
			default:
			{
				return false;
			}
		}
	}

	/**
	 * Stores the current tab title under a key chosen by source; with public files current, the
	 * title is empty. Forum position, and in pager mode the back history, are saved only when the
	 * current fragment is a MarksPage.
	 */
	public void saveState(Bundle bundle, boolean source)
	{
		if(null == bundle)
		{
			return;
		}
		String currentRes = source ? "user_activity" : "one_element_start_fragment";
		BundleUtils.putString(bundle, currentRes, StringUtils.orDefault(getCurrentTabTitle(), ""));
		Fragment fragment = currentFragment();

		if((fragment != null) && (fragment instanceof MarksPage))
		{
			MarksPage forumFragment = (MarksPage) fragment;
			BundleUtils.putString(bundle, "bundle_param_element", ContactItem.makeKey(forumFragment.getElementSerId(), forumFragment.getElementNumId()));
			BundleUtils.putInt(bundle, "forum_msg_ser_id", forumFragment.getMsgSerId());
			BundleUtils.putInt(bundle, "forum_msg_num_id", forumFragment.getMsgNumId());
			BundleUtils.putInt(bundle, "forum_msg_root_ser_id", forumFragment.getRootMsgSerId());
			BundleUtils.putInt(bundle, "forum_msg_root_num_id", forumFragment.getRootMsgNumId());
			if (pagerMode)
			{
				// setupTabs decodes this back through savedHistory.
				BundleUtils.putString(bundle, source ? "USER_PAGER_HISTORY_TAG" : "ONE_ELEMENT_PAGER_HISTORY_TAG", StringUtils.encodeHistory(pageHistory));
			}
		}
	}

	/**
	 * Forwards visibility to the messages fragment when a user's messages tab is current,
	 * otherwise to the feed MarksPage when the feed tab is current.
	 */
	public void notifyCurrentTab(boolean visible)
	{
		if(isUserElement())
		{
			if(isMessagesTabActive())
			{
				Fragment fragment = currentFragment();
				if((fragment != null) && (fragment instanceof MessagesFragment))
				{
					((MessagesFragment)fragment).onRefreshRequested(visible);
				}
				return;
			}
		}
		if (isFeedTabActive())
		{
			Fragment fragment = currentFragment();
			if((fragment != null) && (fragment instanceof MarksPage))
			{
				((MarksPage)fragment).onRefreshRequested(visible);
			}
		}
	}

	public Fragment currentFragment()
	{
		Fragment fragment = findFragment(true);
		return fragment;
	}

	/**
	 * Pager mode with strict returns the fragment already at the current position and falls back
	 * to createFragment; non-strict goes straight to createFragment. Failures, including cast
	 * failures, give null. The non-pager path looks in the fixed oneElementFragmentContent
	 * container.
	 */
	public Fragment findFragment(boolean strict)
	{

		if (pagerMode && (pager != null) && (tabsAdapter != null))
		{
			try
			{
				BaseMarksFragment fragment = null;
				if (strict)
				{
					fragment = (BaseMarksFragment) tabsAdapter.getFragmentAt(pager.getCurrentItem());
				}
				if (fragment == null)
				{
					fragment = (BaseMarksFragment) tabsAdapter.createFragment(pager.getCurrentItem());
				}
				return fragment;
			}
			catch (Exception e)
			{
				return null;
			}
		}

		if(fragmentManager == null)
		{
			fragmentManager = resolveFragmentManager();
		}
		Fragment fragment = fragmentManager.findFragmentById(R.id.oneElementFragmentContent);
		return fragment;
	}

	/**
	 * Null when no activity is attached or the current tab is none of messages, feed, marks or
	 * info.
	 */
	public String getCurrentTabTitle()
	{
		BaseActivity activity = this.activity;

		String result = null;
		final boolean userElement = isUserKind(element);

		if(activity == null)
		{
			return result;
		}
		if(isMessagesTabActive())
		{
			result = StringUtils.getString(activity, userElement ? R.string.action_messages_with_user : R.string.action_element_messages);
		}
		else
			if(isFeedTabActive())
			{
				result = StringUtils.getString(activity, userElement ? R.string.action_forum_with_user : R.string.action_element_forums);
			}
			else
				if(isMarksTabActive())
				{
					result = StringUtils.getString(activity, userElement ? R.string.action_marks_with_user : R.string.action_element_marks);
				}
				else
					if(isInfoTabActive())
					{
						result = StringUtils.getString(activity, userElement ? R.string.action_other_user_info : R.string.action_element_info);
					}
		return result;
	}

	/**
	 * Messages give a dialog search title only for users; marks and public files give null.
	 */
	public String getSearchTitle()
	{
		if(null == element)
		{
			return null;
		}
		String result = null;

		if(isMessagesTabActive() && isUserElement())
		{
			result = SearchTitles.build(element, "dialog");
		}
		else
			if (isFeedTabActive())
			{
				result = SearchTitles.build(element, "feed");
			}
				else
					if (isInfoTabActive())
					{
						result = SearchTitles.build(element, "info");
					}
		return result;
	}

	/**
	 * Null when the pager position falls outside tabKeysVisible.
	 */
	public String getCurrentTabKey()
	{
		if (pager == null || tabKeysVisible == null)
		{
			return null;
		}
		int currentPos = pager.getCurrentItem();
		if(currentPos >= 0)
		{
			if (currentPos < tabKeysVisible.size())
			{
				return tabKeysVisible.get(currentPos);
			}
		}
		return null;
	}

	/**
	 * Turns bundle values into adapter arguments for one tab, reading each key with a default.
	 * Feed and public-files keys count only when their feature is enabled; unknown or disabled
	 * keys and a null element give null. For messages the scroll target is set only when either
	 * parsed id is positive. Public files default to folder mode 1 and take an alternate element,
	 * for users only, when both parsed ids are positive.
	 */
	public ElementArgsHolder.ElementArgs buildTabState(String tabKey, Bundle arguments)
	{
		if(element == null)
		{
			return null;
		}
		if(tabKey == null)
		{
			return null;
		}
		String elementKey = ContactItem.toKey(element);

		final boolean userElement = element instanceof BlacklistUserItem;
		final boolean messagesTab = tabKey.equals("messages_tab");
		final boolean feedTab = feedEnabled && tabKey.equals("feed_tab");
		final boolean publicFilesTab = publicFilesEnabled && tabKey.equals("public_files_tab");
		final boolean marksTab = tabKey.equals("marks_tab");
		final boolean infoTab = tabKey.equals("info_tab");

		ElementArgsHolder.ElementArgs args=null;
		if(messagesTab)
		{
			args = new ElementArgsHolder.ElementArgs();
			args.elementKey = elementKey;
			args.messagesSearchString = BundleUtils.getString(arguments, "messages_start_search_string", "");
			args.needToScrollTypeMsg = BundleUtils.getBoolean(arguments, "need_to_scroll_type_msg", false);
			String initSerialNumberCount = BundleUtils.getString(arguments, "msg_to_scroll_to_on_start", "");
			boolean fromPush = BundleUtils.getBoolean(arguments, "bundle_param_from_push", false);
			ContactItem.MessageIds tabElementData = ContactItem.parseCountPair(initSerialNumberCount);
			int scrollMessageIDNumber = tabElementData.numId;
			if(scrollMessageIDNumber > 0 || tabElementData.serId > 0)
			{
				args.msgNumId = scrollMessageIDNumber;
				args.msgSerId = tabElementData.serId;
			}
			args.scrollToMsgFromMark = BundleUtils.getBoolean(arguments, "scroll_to_msg_from_mark", false);
			args.tabKey = "messages_tab";
			args.fromPush = fromPush;
		}
		else if(feedTab)
		{

			args = new ElementArgsHolder.ElementArgs();
			args.elementKey = elementKey;
			args.forumMsgSerId = BundleUtils.getInt(arguments, "forum_msg_ser_id", -1);
			args.forumMsgNumId = BundleUtils.getInt(arguments, "forum_msg_num_id", -1);
			args.forumMsgRootSerId = BundleUtils.getInt(arguments, "forum_msg_root_ser_id", -1);
			args.forumMsgRootNumId = BundleUtils.getInt(arguments, "forum_msg_root_num_id", -1);
			args.forumsSearchString = BundleUtils.getString(arguments, "forums_start_search_string", "");
			args.scrollToMsgFromMark = BundleUtils.getBoolean(arguments, "scroll_to_msg_from_corresponding_mark", false);
			args.tabKey = "feed_tab";
			args.fromPush = BundleUtils.getBoolean(arguments, "bundle_param_from_push", false);
		}
		else if(marksTab)
		{
			args = new ElementArgsHolder.ElementArgs();
			args.elementKey = elementKey;
			args.marksTryOpenReminder = BundleUtils.getString(arguments, "marks_try_open_reminder", "");
			args.marksSearchString = BundleUtils.getString(arguments, "marks_search_string", "");
			args.marksFolderId = BundleUtils.getInt(arguments, "marks_folder_id", -1);
			args.startMarkIncrementId = BundleUtils.getInt(arguments, "start_mark_increment_id", -1);
			args.startMarkSerId = BundleUtils.getInt(arguments, "start_mark_ser_id", -1);
			args.startMarkNumId = BundleUtils.getInt(arguments, "start_mark_num_id", -1);
			args.tabKey = "marks_tab";
			args.fromPush = BundleUtils.getBoolean(arguments, "bundle_param_from_push", false);
		}
		else if(infoTab)
		{
			args = new ElementArgsHolder.ElementArgs();
			args.elementKey = elementKey;
			args.tabKey = "info_tab";
		}
		else if(publicFilesTab)
		{
			args = new ElementArgsHolder.ElementArgs();
			args.elementKey = elementKey;
			args.folderMode = BundleUtils.getInt(arguments, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", 1);
			if(userElement)
			{
				ContactItem elementAlt = null;
				Logger.ElementIds userElementInfo = ContactItem.parsePosition(BundleUtils.getString(arguments, "WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", null));
				if (userElementInfo != null)
				{
					int intentKind = userElementInfo.kind;
					if(intentKind > 0)
					{
						int intentType = userElementInfo.type;
						if(intentType > 0)
						{
							elementAlt = ElementFactory.create(intentType, intentKind);
						}
					}
				}
				args.elementInfo = elementAlt;
			}

			args.startUrl = BundleUtils.getString(arguments, "WEBDAV_USER_PUBLIC_FILES_START_URL", null);
			args.currentUrl = BundleUtils.getString(arguments, "WEBDAV_USER_PUBLIC_FILES_CURRENT_URL", null);
			args.topParentUrl = BundleUtils.getString(arguments, "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", null);
			args.tabKey = "public_files_tab";
		}
		return args;

	}

	/**
	 * The first manager obtained from the provider is cached for later calls.
	 */
	public FragmentManager resolveFragmentManager()
	{
		if(fragmentManager == null)
		{
			if(fragmentManagerProvider != null)
			{
				fragmentManager = fragmentManagerProvider.getFragmentManager();
			}
		}
		return fragmentManager;
	}

	/**
	 * Screen bounds of the header while it is visible, else null.
	 */
	public Rect getHeaderBounds()
	{
		if(isHeaderVisible())
		{
			Rect bounds = new Rect();
			headerContainer.getGlobalVisibleRect(bounds);
			return  bounds;
		}
		else
		{
			return null;
		}
	}

	public boolean shouldInterceptBack()
	{
		BaseMarksFragment fragment = (BaseMarksFragment) findFragment(true);
		if(fragment == null)
		{
			return false;
		}
		if(fragment instanceof OtherUserPublicFilesFragment)
		{
			return ((OtherUserPublicFilesFragment) fragment).shouldInterceptBack();
		}
		if(fragment instanceof OneElementMarksFragment)
		{
			return ((OneElementMarksFragment) fragment).shouldInterceptBack();
		}
		if(fragment instanceof OtherUserMarksFragment)
		{
			return ((OtherUserMarksFragment) fragment).shouldInterceptBack();
		}
		return false;
	}

	/**
	 * Parameter names differ from the fields they fill: statusView becomes avatarView, forumIcon
	 * statusView, onlineIcon badgeView, bitmapIndicatorImg alarmView and description statusText.
	 */
	public void setHeaderViews(LinearLayout placeholder, ImageView statusView, ImageView forumIcon, ImageView onlineIcon, ImageView bitmapIndicatorImg, ImageView userTypingIndicatorImg, LinearLayout titleLayout, LinearLayout infoLayout, LinearLayout cryptoLayout, TextView title, TextView description)
	{
		this.placeholder = placeholder;
		this.avatarView = statusView;
		this.statusView = forumIcon;
		this.badgeView = onlineIcon;
		this.alarmView = bitmapIndicatorImg;
		this.typingIcon = userTypingIndicatorImg;
		this.titleLayout = titleLayout;
		this.infoLayout = infoLayout;
		this.extraLayout = cryptoLayout;
		this.titleView = title;
		this.statusText = description;
	}

	/**
	 * In pager mode the first call builds the adapter, mediator, listeners and history and ignores
	 * startPage; later calls post to the UI thread, pass the new visible keys and feed flag to the
	 * adapter, rebuild the tab views and jump to startPage. Outside pager mode it builds search
	 * tabs or TabHost tabs once.
	 */
	public void setupTabs(final ArrayList<String> passedTabKeysVisible, final int startPage)
	{
		if(pagerMode)
		{
			if(pager == null || tabLayout == null)
			{
				return;
			}
			if(tabsAdapter == null)
			{
				// The adapter gets the tabKeysVisible list itself, so edits made in refreshAll
				// reach it.
				tabsAdapter = new ElementArgsHolder(activity.getSupportFragmentManager(), activity.getLifecycle(), activity, isUserElement(), publicFilesEnabled, feedEnabled, !Logger.isCompact(), tabArgsMap, tabKeysVisible);
				pager.setAdapter(tabsAdapter);
				TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, pager, new TabLayoutMediator.TabConfigurationStrategy()
				{
					@Override
					public void onConfigureTab(TabLayout.Tab tab, int position)
					{
						// Tabs get their custom views below.
					}
				});
				tabLayoutMediator.attach();

				tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
				{
					@Override
					public void onTabSelected(TabLayout.Tab tab)
					{
						updateTabColors();
					}

					@Override
					public void onTabUnselected(TabLayout.Tab tab)
					{
						updateTabColors();
					}

					@Override
					public void onTabReselected(TabLayout.Tab tab)
					{
						updateTabColors();
					}
				});

				this.pageHistory = StringUtils.decodeHistory(savedHistory);
				if ((pageHistory == null) || (pageHistory.size() == 0))
				{
					pageHistory = new Stack<>();
				}
				// When skipPush is true, each page change pushes the page being left. When it is
				// false, the change only sets skipPush back to true, so exactly one change goes
				// unrecorded. lastPage then follows the new page; its start value -1 (no page) is not pushed, so a
				// restored history stays on top.
				pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback()
				{
					@Override
					public void onPageSelected(int position)
					{
						if (skipPush && lastPage >= 0)
						{
							pageHistory.push(lastPage);
						}
						else
						{
							skipPush = true;
						}
						lastPage = position;
						notifyFragmentLoaded();
						updateTabColors();
						activity.setupActionBarItems();
					}
				});
				// Keeps every visible page alive: 4 visible keys give a limit of 3. Values below 1
				// are skipped because ViewPager2 rejects them.
				int offscreenaLimit = tabKeysVisible.size() - 1;
				if (passedTabKeysVisible != null)
				{
					offscreenaLimit = passedTabKeysVisible.size() - 1;
				}
				if (offscreenaLimit > 0)
				{
					pager.setOffscreenPageLimit(offscreenaLimit);
				}
				skipPush = true;
				boolean needElementStyle = !isUserElement();

				tabLayout.removeAllTabs();

				if (tabKeys != null && tabKeys.size() > 0)
				{
					// True once the element is a user other than the signed-in one; passed to each
					// tab indicator.
					boolean needBlackList = false;
					for (int i = 0; i < tabKeys.size(); i++)
					{
						TabLayout.Tab tab = tabLayout.newTab();
						if (element != null && element instanceof BlacklistUserItem)
						{
							if (element.getType() != Session.getMyUserType())
							{
								needBlackList = true;
							}
						}
						String tabKey = tabKeys.get(i);
						// Tabs without a page still get an indicator, marked unavailable, and
						// setupTabClick gives them no listener.
						boolean available = tabKey == null ? false : tabKeysVisible.contains(tabKey);
						tab.setCustomView(tabsAdapter.createTabIndicator(tabKey, needBlackList, available));
						setupTabClick(tabKey, tab);
						tabLayout.addTab(tab);
					}
				}


				LinearLayout.LayoutParams lp0 = (LinearLayout.LayoutParams) tabLayout.getLayoutParams();
				lp0.height = tabsAdapter.tabHeight;
				tabLayout.setLayoutParams(lp0);

				// Non-users get equal weights on all tab views, reached through the TabLayout's
				// first child.
				if (needElementStyle)
				{
					for (int i = 0; i < tabLayout.getTabCount(); i++)
					{
						View button = (LinearLayout) ((LinearLayout) tabLayout.getChildAt(0)).getChildAt(i);
						LinearLayout.LayoutParams buttonLayoutParams = (LinearLayout.LayoutParams) button.getLayoutParams();
						buttonLayoutParams.weight = 1.0f;
						button.setLayoutParams(buttonLayoutParams);
					}
				}
			}
			else
			{
				BaseActivity.runOnUi(activity, new Runnable()
				{
					@Override
					public void run()
					{
						tabsAdapter.setFeedEnabled(feedEnabled);
						tabsAdapter.setTabKeys(passedTabKeysVisible);
						tabsAdapter.notifyDataSetChanged();

						int offscreenaLimit = tabKeysVisible.size() - 1;
						if (passedTabKeysVisible != null)
						{
							offscreenaLimit = passedTabKeysVisible.size() - 1;
						}
						if (offscreenaLimit > 0)
						{
							pager.setOffscreenPageLimit(offscreenaLimit);
						}
						skipPush = true;
						boolean needElementStyle = !isUserElement();

						tabLayout.removeAllTabs();

						if (tabKeys != null && tabKeys.size() > 0)
						{
							boolean needBlackList = false;
							for (int i = 0; i < tabKeys.size(); i++)
							{
								TabLayout.Tab tab = tabLayout.newTab();
								if (element != null && element instanceof BlacklistUserItem)
								{
									if (element.getType() != Session.getMyUserType())
									{
										needBlackList = true;
									}
								}
								String tabKey = tabKeys.get(i);
								// Availability follows the passed list when one is given.
								boolean available = tabKey == null ? false : (passedTabKeysVisible == null ? tabKeysVisible.contains(tabKey) : passedTabKeysVisible.contains(tabKey));
								tab.setCustomView(tabsAdapter.createTabIndicator(tabKey, needBlackList, available));
								setupTabClick(tabKey, tab);
								tabLayout.addTab(tab);
							}
						}


						LinearLayout.LayoutParams lp0 = (LinearLayout.LayoutParams) tabLayout.getLayoutParams();
						lp0.height = tabsAdapter.tabHeight;
						tabLayout.setLayoutParams(lp0);

						if (needElementStyle)
						{
							for (int i = 0; i < tabLayout.getTabCount(); i++)
							{
								View button = (LinearLayout) ((LinearLayout) tabLayout.getChildAt(0)).getChildAt(i);
								LinearLayout.LayoutParams buttonLayoutParams = (LinearLayout.LayoutParams) button.getLayoutParams();
								buttonLayoutParams.weight = 1.0f;
								button.setLayoutParams(buttonLayoutParams);
							}
						}
						// The page jump comes after the tabs are rebuilt.
						tabsAdapter.notifyTabsChanged();

						pager.setCurrentItem(startPage);
					}
				});
			}
		}
		else
		{
			if (useSearchTabs)
			{
				if (contentLayout != null)
				{
					contentLayout.setVisibility(View.VISIBLE);
				}
				if (contentScroll != null)
				{
					contentScroll.setVisibility(View.VISIBLE);
				}
				tabsController = new SearchTabsController();
				int selectionColor = ResourceUtils.getColor(activity, R.color.colorTabSelected);
				int nonSelectionColor = ResourceUtils.getColor(activity, R.color.colorPrimary);
				// Selected and unselected colours match those used by updateTabColors.
				tabsController.init(StringUtils.orDefault(elementKey, "?") + "_tabs", activity, contentLayout, contentScroll, 1, selectionColor, nonSelectionColor);
				View.OnClickListener tabClickListener = new View.OnClickListener()
				{
					@Override
					public void onClick(View tabView)
					{
						if(tabView == null)
						{
							return;
						}
						final String tabAction = (String) tabView.getTag();
						if(tabAction == null)
						{
							return;
						}
						boolean newUi = Experiments.isNewUiEnabled();
						ContactItem userElement = null;
						boolean myFilesVisible = false;
						// Only with the new-UI experiment, a user's public-files tab opens a
						// folder menu; every other tab title launches its action directly.
						if(newUi && tabAction.equals(StringUtils.getString(activity, R.string.action_public_files_with_user)))
						{
							if(isUserElement())
							{
								userElement = (BlacklistUserItem) element;
							}
							int userType;
							if(userElement != null)
							{
								userType = userElement.getType();
							}
							else
							{
								userType = -1;
							}
							boolean hasUser = userElement != null;
							boolean isMyOwn = hasUser && userType == Session.getMyUserType();
							if(!hasUser)
							{
								return;
							}
							ContextThemeWrapper wrapper = new ContextThemeWrapper(activity, R.style.MainMenuPopupStyle);
							PopupMenu popupMenu = new PopupMenu(wrapper, tabView, Gravity.END);
							popupMenu.getMenuInflater().inflate(R.menu.webdav_public_files_top_menu, popupMenu.getMenu());
							Menu menu = popupMenu.getMenu();
							MenuItem uploadItem = menu.findItem(R.id.action_webdav_upload_file);
							if(uploadItem != null)
							{
								uploadItem.setVisible(false);
							}
							MenuItem createFolderItem = menu.findItem(R.id.action_webdav_create_folder);
							if(createFolderItem != null)
							{
								createFolderItem.setVisible(false);
							}
							MenuItem downloadsItem = menu.findItem(R.id.action_webdav_show_all_downloads);
							if(downloadsItem != null)
							{
								downloadsItem.setVisible(false);
							}
							MenuItem withUserItem = menu.findItem(R.id.action_webdav_files_with_user);
							if(withUserItem != null && !isMyOwn)
							{
								// Titles use a fresh kind-2 element built from the viewed user's
								// type.
								withUserItem.setTitle(String.format("Общие файлы с \"%s\"",
										getElementTitle(ElementFactory.create(userType, 2))));
							}
							MenuItem userFilesItem = menu.findItem(R.id.action_webdav_user_files);
							if(userFilesItem != null)
							{
								boolean visible = !isMyOwn;
								if(visible)
								{
									userFilesItem.setTitle(String.format("Файлы \"%s\"",
											getElementTitle(ElementFactory.create(userType, 2))));
								}
								userFilesItem.setVisible(visible);
							}
							MenuItem userSectionItem = menu.findItem(R.id.action_webdav_files_of_user_main_section);
							if(userSectionItem != null)
							{
								BlacklistUserItem user = (BlacklistUserItem) ElementFactory.create(userType, 2);
								ContactItem section;
								boolean visible;
								if(user != null && (section = user.parent) != null
										&& BaseActivity.isDepartmentElement(section.getType(), section.getKind()))
								{
									userSectionItem.setTitle(String.format("Файлы отдела \"%s\"", section.getDisplayName()));
									visible = true;
								}
								else
								{
									visible = false;
								}
								userSectionItem.setVisible(visible);
							}
							MenuItem mySectionItem = menu.findItem(R.id.action_webdav_files_of_my_user_main_section);
							if(mySectionItem != null)
							{
								BlacklistUserItem myUser = Session.getMyUser();
								ContactItem section;
								boolean visible;
								if(myUser != null && (section = myUser.parent) != null
										&& BaseActivity.isDepartmentElement(section.getType(), section.getKind()))
								{
									mySectionItem.setTitle(String.format("Файлы отдела \"%s\"", section.getDisplayName()));
									visible = true;
								}
								else
								{
									visible = false;
								}
								mySectionItem.setVisible(visible);
							}
							MenuItem rootItem = menu.findItem(R.id.action_webdav_files_of_root_element);
							if(rootItem != null)
							{
								ContactItem rootElem = FileAccess.getRootElement();
								boolean visible;
								if(rootElem != null)
								{
									rootItem.setTitle(String.format("Файлы %s \"%s\"",
											!AppMode.isBusinessMode() && !AppMode.isCommunityMode() ? "организации" : "сообщества",
											rootElem.getDisplayName()));
									visible = true;
								}
								else
								{
									visible = false;
								}
								rootItem.setVisible(visible);
							}
							MenuItem myFilesItem = menu.findItem(R.id.action_webdav_files_of_my_user);
							if(myFilesItem != null)
							{
								if(Session.getMyUser() != null)
								{
									myFilesItem.setTitle("Мои файлы");
									myFilesVisible = true;
								}
								myFilesItem.setVisible(myFilesVisible);
							}
							ViewUtils.applyMenuIcons(menu, activity);
							popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
							{
								@Override
								public boolean onMenuItemClick(MenuItem menuItem)
								{
									if(menuItem != null)
									{
										// Only the shared-files item (mode 2) and the user-files
										// item (mode 3) lead anywhere; other items are consumed
										// with no effect.
										int itemId = menuItem.getItemId();
										int mode;
										if(itemId == R.id.action_webdav_files_with_user)
										{
											mode = 2;
										}
										else if(itemId == R.id.action_webdav_user_files)
										{
											mode = 3;
										}
										else
										{
											mode = -1;
										}
										if(mode < 0)
										{
											return true;
										}
										// When public files is already current, the mode is
										// applied to the existing fragment instead of relaunching.
										if(isPublicFilesTabActive())
										{
											BaseMarksFragment fragment = (BaseMarksFragment) currentFragment();
											if(fragment != null && fragment instanceof OtherUserPublicFilesFragment)
											{
												((OtherUserPublicFilesFragment) fragment).applyPageState(mode, null, null, null, null);
												return true;
											}
										}
										HashMap<String, String> params = new HashMap<>();
										params.put("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", String.valueOf(mode));
										launchFragment(tabAction, params, false);
									}
									return true;
								}
							});
							popupMenu.show();
						}
						else
						{
							launchFragment(tabAction, null, false);
						}
					}
				};
				TabIndicatorFactory indicatorFactory = new TabIndicatorFactory()
				{
					@Override
					public LinearLayout createIndicator(String uniqueTabKey, boolean fixVmg)
					{
						if(uniqueTabKey == null)
						{
							return null;
						}
						BaseActivity baseActivity = activity;
						if(!BaseActivity.isActivityAlive(baseActivity))
						{
							return null;
						}
						// Titles matching no known action, other than the element info title, get
						// a null key, which orDefault turns into the bare descriptor.
						String iconKey = "vmg_tabs_info";
						if(uniqueTabKey.equals(StringUtils.getString(baseActivity, R.string.action_messages_with_user)))
						{
							iconKey = "vmg_new_messages";
						}
						else if(uniqueTabKey.equals(StringUtils.getString(baseActivity, R.string.action_forum_with_user)))
						{
							iconKey = "vmg_forums_white";
						}
						else if(uniqueTabKey.equals(StringUtils.getString(baseActivity, R.string.action_public_files_with_user)))
						{
							iconKey = element instanceof BlacklistUserItem ? "vmg_public_files_common_icon_yellow_for_tab" : "vmg_public_files_icon_yellow_for_tab";
						}
						else if(uniqueTabKey.equals(StringUtils.getString(baseActivity, R.string.action_marks_with_user)))
						{
							iconKey = "vmg_flag_important";
						}
						else if(uniqueTabKey.equals(StringUtils.getString(baseActivity, R.string.action_other_user_info)))
						{
							iconKey = "vmg_tabs_info";
						}
						else if(uniqueTabKey.equals(StringUtils.getString(baseActivity, R.string.action_element_messages)))
						{
							iconKey = "vmg_new_messages";
						}
						else if(uniqueTabKey.equals(StringUtils.getString(baseActivity, R.string.action_element_forums)))
						{
							iconKey = "vmg_forums_white";
						}
						else if(uniqueTabKey.equals(StringUtils.getString(baseActivity, R.string.action_element_public_files)))
						{
							iconKey = "vmg_public_files_icon_yellow_for_tab";
						}
						else if(uniqueTabKey.equals(StringUtils.getString(baseActivity, R.string.action_element_marks)))
						{
							iconKey = "vmg_flag_important";
						}
						else if(!uniqueTabKey.equals(StringUtils.getString(baseActivity, R.string.action_element_info)))
						{
							iconKey = null;
						}
						Drawable drawable = ResourceUtils.getDrawable("@drawable;vmg_empty;" + StringUtils.orDefault(iconKey, "")).getConstantState().newDrawable().mutate();
						int pad = ViewUtils.dpToPx(3.75f, baseActivity);
						View indicatorView = BaseActivity.getInflater(baseActivity).inflate(R.layout.tab_indicator_with_number, null, false);
						((RelativeLayout) indicatorView.findViewById(R.id.tabWithNumberLayout)).setPadding(0, pad, 0, pad);
						ImageView indicatorImg = (ImageView) indicatorView.findViewById(R.id.tabWithNumberIndicatorImg);
						ViewUtils.setSize(indicatorImg, (int) (ResourceUtils.getDisplayWidth(baseActivity) * 0.5f), (int) (ResourceUtils.getDisplayHeight(baseActivity) * 0.5f));
						indicatorImg.setScaleType(ImageView.ScaleType.FIT_XY);
						indicatorImg.setAlpha(fixVmg ? 1.0f : 0.3f);
						indicatorImg.setImageDrawable(drawable);
						View counterLayout = (RelativeLayout) indicatorView.findViewById(R.id.tabWithNumberRelativeLayout);
						TextView counterText = (TextView) indicatorView.findViewById(R.id.tabWithNumberCountText);
						ViewUtils.applyTextStyle(counterText, baseActivity);
						counterText.setIncludeFontPadding(false);
						// Counter text is 17/24 of the app text size: 24 gives 17.
						ViewUtils.setTextSizeDp(counterText, AppSettings.getTextSize() * 17.0f / 24.0f);
						ViewUtils.applyBadgeStyle(counterText, baseActivity);
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						params.setMargins(0, 0, 0, 0);
						params.addRule(RelativeLayout.RIGHT_OF, R.id.tabWithNumberIndicatorImg);
						params.addRule(RelativeLayout.ALIGN_TOP, R.id.tabWithNumberIndicatorImg);
						counterLayout.setLayoutParams(params);
						// The counter stays hidden until a badge update shows it.
						counterLayout.setVisibility(View.GONE);
						LinearLayout layout = new LinearLayout(baseActivity);
						layout.addView(indicatorView);
						return layout;
					}
				};
				String tabName = null;
				// Tab order is messages, forum, public files (when enabled), marks, then info;
				// indicatorKeys records the same order.
				if (isUserKind(element))
				{
					tabName = StringUtils.getString(activity, R.string.action_messages_with_user);
					tabsController.addTab(tabName, tabClickListener, indicatorFactory);
					indicatorKeys.add(tabName);
					tabName = StringUtils.getString(activity, R.string.action_forum_with_user);
					tabsController.addTab(tabName, tabClickListener, indicatorFactory);
					indicatorKeys.add(tabName);
					if (publicFilesEnabled)
					{
						tabName = StringUtils.getString(activity, R.string.action_public_files_with_user);
						tabsController.addTab(tabName, tabClickListener, indicatorFactory);
						indicatorKeys.add(tabName);
					}
					tabName = StringUtils.getString(activity, R.string.action_marks_with_user);
					tabsController.addTab(tabName, tabClickListener, indicatorFactory);
					indicatorKeys.add(tabName);
					tabName = StringUtils.getString(activity, R.string.action_other_user_info);
				}
				else
				{
					tabName = StringUtils.getString(activity, R.string.action_element_messages);
					tabsController.addTab(tabName, tabClickListener, indicatorFactory);
					indicatorKeys.add(tabName);
					tabName = StringUtils.getString(activity, R.string.action_element_forums);
					tabsController.addTab(tabName, tabClickListener, indicatorFactory);
					indicatorKeys.add(tabName);
					if (publicFilesEnabled)
					{
						tabName = StringUtils.getString(activity, R.string.action_element_public_files);
						tabsController.addTab(tabName, tabClickListener, indicatorFactory);
						indicatorKeys.add(tabName);
					}
					tabName = StringUtils.getString(activity, R.string.action_element_marks);
					tabsController.addTab(tabName, tabClickListener, indicatorFactory);
					indicatorKeys.add(tabName);
					tabName = StringUtils.getString(activity, R.string.action_element_info);
				}
				tabsController.addTab(tabName, tabClickListener, indicatorFactory);
				indicatorKeys.add(tabName);

				tabsController.invalidateTabsWidth();
				tabsController.selectTab(0);
			} else
			{
				if (contentLayout != null)
				{
					contentLayout.setVisibility(View.GONE);
				}
				if (contentScroll != null)
				{
					contentScroll.setVisibility(View.GONE);
				}
				if (tabHost != null)
				{
					tabHost.setup();
					tabHost.getTabWidget().setDividerDrawable(R.drawable.tab_background);
					String infoTitle;
					if (isUserKind(element))
					{
						addTabWithIcon(StringUtils.getString(activity, R.string.action_messages_with_user), "@drawable;vmg_empty;vmg_new_messages");
						addTabWithIcon((StringUtils.getString(activity, R.string.action_forum_with_user)), "@drawable;vmg_empty;vmg_forums_white");
						addTabWithIcon((StringUtils.getString(activity, R.string.action_marks_with_user)), "@drawable;vmg_empty;vmg_flag_important");
						infoTitle = StringUtils.getString(activity, R.string.action_other_user_info);
					}
					else
					{
						addTabWithIndicator(StringUtils.getString(activity, R.string.action_element_messages), "@drawable;vmg_empty;vmg_new_messages", false);
						addTabWithIcon((StringUtils.getString(activity, R.string.action_element_forums)), "@drawable;vmg_empty;vmg_forums_white");
						addTabWithIcon((StringUtils.getString(activity, R.string.action_element_marks)), "@drawable;vmg_empty;vmg_flag_important");
						infoTitle = StringUtils.getString(activity, R.string.action_element_info);
					}
					addTabWithIcon(infoTitle, "@drawable;vmg_empty;vmg_tabs_info");

					updateTabWidths();
					// The tab tag is its title, which launchFragment takes as the action string; a
					// change from selectTabByName is skipped once.
					tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
					{
						@Override
						public void onTabChanged(String tabIndicator)
						{

							if (!ignoreTabChange)
							{
								launchFragment(tabIndicator, null, false);
							} else
							{
								ignoreTabChange = false;
							}
						}
					});
				} else
				{
					Log.warn("OERC", elementKey + "initTabs !!! no tab host !!!");
				}
			}
		}
	}
	/**
	 * Redraws header and tab badges, then reacts to the element's feed flag. Requires element, and
	 * pager when the flag changes. Example for a user: visible [messages_tab, feed_tab, marks_tab,
	 * info_tab] on page 2 (marks); losing the feed removes it and moves to page 1, still marks;
	 * standing on the feed instead moves to 0. Regaining it inserts feed_tab at index 1 (0 for
	 * non-users) and moves pages at or after that index up by one.
	 */
	public void refreshAll()
	{
		if(!ready)
		{
			return;
		}
		Logger.trace(element);
		updateHeaderViews(extraState);
		
		updateMessagesTab();
		updateForumTab();
		emptyUpdate();

		updateMarksTab();
		updateInfoTab();
		boolean feedEnabled = element.hasFeed();
		if (feedEnabled != this.feedEnabled)
		{
			this.feedEnabled = feedEnabled;
			final boolean userElement = isUserElement();
			int curPage = pager.getCurrentItem();
			int messagesIndex = userElement ? 1 : 0;
			String currentTabKey = tabKeysVisible.get(curPage);
			boolean isFeedTab = currentTabKey != null && currentTabKey.equals("feed_tab");
			tabKeysVisible.remove("feed_tab");
			if (!feedEnabled)
			{
				if (!isFeedTab)
				{
					curPage--;
				}
				else
				{
					curPage = 0;
				}
			}
			else
			{
				tabKeysVisible.add(messagesIndex, "feed_tab");
				if (curPage >= messagesIndex)
				{
					curPage++;
				}
			}
			setupTabs(tabKeysVisible, curPage);
		}
	}
	/**
	 * Sets the avatar, lays out the badge icons around its natural size, writes title and status
	 * text, reschedules the status refresh with isBlocked() and the status time, and sizes the
	 * title layout to the width from layoutBadges.
	 */
	public void updateHeaderViews(Object extraState)
	{
		if (avatarView == null || statusView == null || badgeView == null || alarmView == null || typingIcon== null || titleView == null || statusText == null)
		{
			return;
		}
		if (element == null)
		{
			return;
		}
		Drawable iconDrawable = ContactItem.getIcon(element);
		avatarView.setImageDrawable(iconDrawable);

		avatarView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int h0 = avatarView.getMeasuredHeight();
		int w0 = avatarView.getMeasuredWidth();
		Point uiSize = layoutBadges(element, typingIcon, statusView, badgeView, avatarView, alarmView, w0, h0, extraState);

		String titleText = getElementTitle(element);
		titleView.setText(titleText);
		BlacklistUserItem.StatusInfo statusInfo = getStatusInfo(element);
		String statusText = statusInfo.text;

		scheduleRefresh(isBlocked(), statusInfo.time);

		this.statusText.setText(statusText);
		if(titleLayout != null)
		{
			RelativeLayout.LayoutParams titleLayoutLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			titleLayoutLayoutParams.width = uiSize.x;

			titleLayout.setLayoutParams(titleLayoutLayoutParams);
		}
	}
	/**
	 * Skipped without a feed. The forum badge shows the unread count from UnreadCounter and hides
	 * for counts of zero or below or an empty formatted count. Unread mentions hand the badge to
	 * TagAnimator; otherwise it gets the static badge colours and is shown.
	 */
	public void updateForumTab()
	{
		if (!feedEnabled)
		{
			return;
		}
		View tabView = null;
		if (pagerMode)
		{
			if (tabLayout != null)
			{
				int feedIdx = tabKeys.indexOf("feed_tab");
				TabLayout.Tab tab = tabLayout.getTabAt(feedIdx);
				if (tab != null)
				{
					tabView = tab.getCustomView();
				}
			}
		}
		else
		{
			if(tabHost != null)
			{
				boolean isUser = isUserKind(element);
				int titleRes = isUser ? R.string.action_forum_with_user : R.string.action_element_forums;
				String actionTitle = activity.getResources().getString(titleRes);
				tabView = getTabView(indicatorKeys.indexOf(actionTitle));
			}
		}
		if (tabView != null)
		{
			forumBadgeLayout = (RelativeLayout) tabView.findViewById(R.id.tabWithNumberRelativeLayout);
			forumBadgeText = (TextView) tabView.findViewById(R.id.tabWithNumberCountText);
			if(forumTabInfo == null)
			{
				forumTabInfo = new BadgeTarget();
			}
			forumTabInfo.container = forumBadgeLayout;
			forumTabInfo.countText = forumBadgeText;
			forumTabInfo.tag = "OERC.ELEMENT_TAB_FORUM_TAG";
			forumTabInfo.element = element;
			int forumCount = UnreadCounter.getUnread(element, true);
			boolean markUnread = UnreadCounter.getUnreadMentions(element, true)>0;
			if(forumCount <= 0)
			{
				if (forumBadgeLayout != null)
				{
					forumBadgeLayout.setVisibility(View.GONE);
				}
				TagAnimator.updateTarget(333, forumTabInfo, false, "oneElementForumsTab", extraState);
				if(forumBadgeText != null)
				{
					forumBadgeText.setText("");
				}
			}
			else
			{
				String countingText = StringUtils.formatCount(forumCount);
				if(countingText.length() == 0)
				{
					TagAnimator.updateTarget(333, forumTabInfo, false, "oneElementForumsTab", extraState);
					if (forumBadgeLayout != null)
					{
						forumBadgeLayout.setVisibility(View.GONE);
					}
				}
				else
				{
					if(forumBadgeText != null)
					{
						forumBadgeText.setText(countingText);
					}
					if(markUnread)
					{
						TagAnimator.updateTarget(333, forumTabInfo, true, "oneElementForumsTab", extraState);
					}
					else
					{
						TagAnimator.updateTarget(333, forumTabInfo, false, "oneElementForumsTab", extraState);
						forumBadgeText.setTextColor(BaseActivity.badgeTextColor);
						DrawableHelper.setBackground(forumBadgeLayout, new android.graphics.drawable.ColorDrawable(BaseActivity.badgeBackgroundColor));
						BaseActivity.setupBadge(forumBadgeLayout, forumBadgeText);
						if (forumBadgeLayout != null)
						{
							forumBadgeLayout.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		}
		else
		{
			Log.warn("OERC", "invalidateForumTab !!! no tab host !!!");
		}
	}
	/**
	 * Redraws the marks tab icon from pin state, counter slot 3 and badge count through
	 * buildBadgeSpec, and shows the clock image only for a positive counter. A null element gives
	 * counter -1 and so the empty clock.
	 */
	public void updateMarksTab()
	{
		View tabView = null;
		if (pagerMode)
		{
			if (tabLayout != null)
			{
				int marksIdx = tabKeys.indexOf("marks_tab");
				TabLayout.Tab tab = tabLayout.getTabAt(marksIdx);
				if (tab != null)
				{
					tabView = tab.getCustomView();
				}
			}
		}
		else
		{
			if(tabHost != null)
			{
				boolean isUser = isUserKind(element);
				int titleRes = isUser ? R.string.action_marks_with_user : R.string.action_element_marks;
				String actionTitle = activity.getResources().getString(titleRes);
				tabView = getTabView(indicatorKeys.indexOf(actionTitle));
			} else
			{
				Log.warn("OERC", "invalidateMarksTab !!! no tab host !!!");
			}
		}
		if (tabView != null)
		{
			ImageView tabIcon = (ImageView) tabView.findViewById(R.id.tabWithNumberIndicatorImg);
			if(tabIcon != null)
			{
				// Pinned when the element's root key is among ContactItem.pinnedKeys.
				boolean favorite = element!= null ? ContactItem.pinnedKeys.contains(element.getRootKey()) : false;
				int alarmCount = element != null ? element.getCounter(3) : -1;
				int colorPosition = element != null ? element.getBadgeCount() : 0;

				String iconDrawable = buildBadgeSpec(favorite, alarmCount, colorPosition);

				boolean withAlarm = alarmCount > 0;
				ImageView alarmImg = (ImageView)tabView.findViewById(R.id.tabWithNumberAlarmImg);
				if(alarmImg != null)
				{
					if (withAlarm)
					{
						float displayWidth = ResourceUtils.getDisplayWidth(activity);
						float displayHeight = ResourceUtils.getDisplayHeight(activity);
						RelativeLayout.LayoutParams alarmImgParams = (RelativeLayout.LayoutParams) alarmImg.getLayoutParams();
						// Margins scale with the display: a width of 400 gives a 10 left margin
						// and a height of 400 a 5 bottom margin.
						int margin = (int)(displayWidth*10.f/400.f);
						int bottomPadding = (int)(displayHeight*5.f/400.f);
						alarmImgParams.setMargins(margin, 0, 0, bottomPadding);
						alarmImg.setLayoutParams(alarmImgParams);
						alarmImg.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_clock_color_scale=4.0f"));

						int mode = TagAnimator.updateTarget(111, alarmImg, true, "allMarksAlarmsIcon", activity);
						if (mode >= 0)
						{
							alarmImg.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						int mode = TagAnimator.updateTarget(111, alarmImg, false, "allMarksAlarmsIcon", activity);
						if (mode == 0)
						{
							alarmImg.setPivotX(0.0f);
							alarmImg.setPivotY(0.0f);
							alarmImg.setRotation(0.0f);
						}
						alarmImg.setVisibility(View.GONE);
					}
				}
				// Width is half the screen width divided by 0.64 to offset the descriptor's 0.64
				// horizontal scale: width 100 gives 78.
				int needW = (int)((int)((float)ResourceUtils.getScreenSize().width*0.5f)/0.64f);
				int needH = (int)((int)((float)ResourceUtils.getScreenSize().height*0.5f)/1.0f);
				ViewUtils.setSize(tabIcon, needW, needH);

				tabIcon.setScaleType(ImageView.ScaleType.FIT_XY);
				tabIcon.setImageDrawable(ResourceUtils.getDrawable(iconDrawable));
			}
		}
	}
	/**
	 * Users only. The badge shows getCounter(1) and is hidden for zero, negative or empty
	 * formatted counts.
	 */
	public void updateMessagesTab()
	{
		if(!isUserKind(element))
		{
			return;
		}
		View tabView = null;
		if (pagerMode)
		{
			if (tabLayout != null)
			{
				int messagesIdx = tabKeys.indexOf("messages_tab");
				TabLayout.Tab tab = tabLayout.getTabAt(messagesIdx);
				if (tab != null)
				{
					tabView = tab.getCustomView();
				}
			}
		}
		else
		{
			if(tabHost != null)
			{
				String actionTitle = activity.getResources().getString(R.string.action_messages_with_user);
				tabView = getTabView(indicatorKeys.indexOf(actionTitle));
			} else
			{
				Log.warn("OERC", "invalidateMessagesTab !!! no tab host !!!");
			}
		}
		if (tabView != null)
		{
			messagesBadgeLayout = (RelativeLayout) tabView.findViewById(R.id.tabWithNumberRelativeLayout);
			messagesBadgeText = (TextView) tabView.findViewById(R.id.tabWithNumberCountText);
			if(messagesTabInfo == null)
			{
				messagesTabInfo = new BadgeTarget();
			}
			messagesTabInfo.container = messagesBadgeLayout;
			messagesTabInfo.countText = messagesBadgeText;
			messagesTabInfo.tag = "OERC.ELEMENT_TAB_MESSAGES_TAG";
			messagesTabInfo.element = element;
			int messagesCount = element.getCounter(1);
			if(messagesCount <= 0)
			{
				if (messagesBadgeLayout != null)
				{
					messagesBadgeLayout.setVisibility(View.GONE);
				}
				TagAnimator.updateTarget(333, messagesTabInfo, false, "oneElementMessagesTab", extraState);
				if(messagesBadgeText != null)
				{
					messagesBadgeText.setText("");
				}
			}
			else
			{
				String countingText = StringUtils.formatCount(messagesCount);
				if(messagesBadgeText != null)
				{
					messagesBadgeText.setText(countingText);
				}
				if(countingText.length() == 0)
				{
					TagAnimator.updateTarget(333, messagesTabInfo, false, "oneElementMessagesTab", extraState);
					if (messagesBadgeLayout != null)
					{
						messagesBadgeLayout.setVisibility(View.GONE);
					}
				}
				else
				{
					// The animator is turned on only when the formatted count is non-empty.
					TagAnimator.updateTarget(333, messagesTabInfo, true, "oneElementMessagesTab", extraState);
				}
			}
		}
	}
	/**
	 * The first call styles the more button (green rounded background, white bold text) and wires
	 * it and its container to open the element's info. Every call then shows the container only
	 * for channel-like elements that ForumAccess can open.
	 */
	public void setupHeaderButtons()
	{
		if(!headerButtonsReady)
		{
			if(moreContainer != null && moreButton != null)
			{
				Drawable v = ResourceUtils.getDrawable(activity, R.drawable.create_talvovan_community_btn_more_rounded);

				if(v != null)
				{
					final Drawable background = v.getConstantState().newDrawable().mutate();
					DrawableHelper.setBackground(moreButton, background);

					final Drawable greenBackground = moreButton.getBackground().getConstantState().newDrawable().mutate();
					// The cast needs the rounded-button resource to be a shape drawable.
					GradientDrawable gradient = (GradientDrawable)greenBackground;
					gradient.setColor(Color.parseColor("#00B300"));
					DrawableHelper.setBackground(moreButton, greenBackground);
				}

				final int pad = ViewUtils.dpToPx(5.0f, activity);

				ViewUtils.applyTextStyle(moreButton, activity);
				moreButton.setTextColor(Color.parseColor("#FFFFFF"));
				ViewUtils.setTextSizeDp(moreButton, AppSettings.getTextSize());
				moreButton.setTypeface(moreButton.getTypeface(), Typeface.BOLD);
				moreButton.setPadding(pad*4, pad, pad*4, pad);

				moreContainer.setVisibility(View.GONE);

				View.OnClickListener l = new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						if (!BaseActivity.isActivityAlive(activity))
						{
							return;
						}
						BaseActivity baseActivity = activity;
						BaseActivity.openInfo(activity, element);
					}
				};
				moreButton.setOnClickListener(l);
				moreContainer.setOnClickListener(l);
			}
			headerButtonsReady = true;
		}
		if(moreContainer != null)
		{
			boolean subscribedService = isChannel();
			if(subscribedService)
			{
				subscribedService = ForumAccess.canOpen(element);
			}
			moreContainer.setVisibility(subscribedService ? View.VISIBLE : View.GONE);

		}
	}

	/**
	 * Forwards clicks to the host's listener when one was given.
	 */
	@Override
	public void onClick(View view)
	{
		if(clickListener != null)
		{
			clickListener.onClick(view);
		}
	}

	/**
	 * Selects the strip tab matching a title reported by a fragment; titles starting with the
	 * current tab's tag are ignored. The guard checks the TabHost even in search-tab mode. TabHost
	 * changes set ignoreTabChange so the listener does not relaunch the fragment.
	 */
	public void selectTabByName(String title)
	{
		if (tabHost != null)
		{
			String currentTabTitle = StringUtils.orDefault(useSearchTabs ? tabsController.getCurrentTabTag() : tabHost.getCurrentTabTag(), "");
			if (title != null && !title.startsWith(currentTabTitle))
			{
				String tabName = findTabByName(title);
				if (tabName.length() > 0)
				{
					if(useSearchTabs)
					{
						if(tabsController != null)
						{
							tabsController.setCurrentTabByTag(tabName);
						}
					} else
					{
						ignoreTabChange = true;
						tabHost.setCurrentTabByTag(tabName);
					}
				}
			}
		}
		else
		{
			Log.warn("OERC", String.format("invalidateTab name=%s !!! no tab host !!!", StringUtils.orDefault(title, "(null)")));
		}
	}

	/**
	 * Search tabs delegate to their controller. For the TabHost, target widths summing to about
	 * the screen width become layout weights. Example: screen 600, measured 100, 150, 200 and 250
	 * (total 700); the equal split 150 is below 250, so widths scale to 85, 128, 171 and 214
	 * (598); spare = 600-598+3 = 5 gives one each plus one to the first: 87, 129, 172, 215.
	 */
	public void updateTabWidths()
	{
		Log.debug("OERC", ">tabs:elem");
		if(useSearchTabs)
		{
			if (tabsController != null)
			{
				tabsController.invalidateTabsWidth();
				return;
			}
			Log.warn("OERC", elementKey + "invalidateTabsWidth !!! no tabsController !!!");
			return;
		}
		if(tabHost != null)
		{
			int needWidth = 0;
			int totalWidth = 0;

			ArrayList<Integer> tabWidth = new ArrayList<>();
			final int cc = tabHost.getTabWidget().getTabCount();
			for(int i=0; i<cc; i++)
			{
				int etaWidth = 0;
				View v = tabHost.getTabWidget().getChildAt(i);
				if(v != null)
				{
					v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
					etaWidth = v.getMeasuredWidth();
					if (etaWidth > needWidth)
					{
						needWidth = etaWidth;
					}
					totalWidth += etaWidth;
				}
				Log.debug("OERC", String.format(">tabs:elem %d need %d", i, etaWidth));

				tabWidth.add(etaWidth);
			}
			int screenWidth = getScreenWidth();
			Log.debug("OERC", String.format(">tabs:elem max -> %d", needWidth));
			Log.debug("OERC", String.format(">tabs:elem screen - %d", screenWidth));
			Log.debug("OERC", String.format(">tabs:elem total - %d", totalWidth));
			// When measured widths already sum to the screen width they are used unchanged.
			if(screenWidth != totalWidth)
			{
				if(totalWidth > 0)
				{
					float avwidth = (float)screenWidth/(float)cc;
					Log.debug("OERC", String.format(">tabs:elem avwidth -> %d", (int) avwidth));
					// Scale tabs by their measured widths only when an equal split would not fit the widest one.
					boolean proportional = avwidth < needWidth;
					int prevSum = 0;
					for(int i=0; i<cc; i++)
					{
						int etaWidth = (int)(proportional ? (float)tabWidth.get(i)*(float)screenWidth/(float)totalWidth : avwidth);
						prevSum += etaWidth;
						tabWidth.set(i, etaWidth);
					}
					// The spare includes cc-1 on top of the rounding loss.
					int spare = screenWidth - prevSum + (cc-1);
					if(spare > 0)
					{
						int one = (int)((float)spare/(float)cc);
						int l = spare - (one*cc);
						Log.debug("OERC", String.format(">tabs:elem left sp=%d one=%d l=%d", spare, one, l));
						for(int i=0; i<cc; i++)
						{
							int etaWidth = tabWidth.get(i)+one;
							if(l > 0)
							{
								etaWidth++;
								l--;
							}
							Log.debug("OERC", String.format(">tabs:elem %d w -> %d", i, etaWidth));
							tabWidth.set(i, etaWidth);
						}
					}
				}
			}
			int sumWeight = 0;
			for(int i=0; i<cc; i++)
			{
				View v = tabHost.getTabWidget().getChildAt(i);
				if(v != null)
				{
					LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) v.getLayoutParams();
					int etaWeight = tabWidth.get(i);
					p.weight = etaWeight;
					sumWeight += etaWeight;
					Log.debug("OERC", String.format(">tabs:elem %d w f -> %d", i, etaWeight));

					v.setLayoutParams(p);
				}
			}
			// With weightSum equal to the weights' total, each tab takes its width's share of the
			// row.
			tabHost.getTabWidget().setWeightSum(sumWeight);
		}
		else
		{
			Log.warn("OERC", elementKey + "invalidateTabsWidth !!! no tab host !!!");
		}
	}

	/**
	 * Only users can be blocked; anything else gives false.
	 */
	public boolean isBlocked()
	{
		if(element != null)
		{
			if(isUserKind(element))
			{
				return ((BlacklistUserItem) element).isBlocked();
			}
		}
		return false;
	}

	/**
	 * False whenever the feed is disabled; pager mode compares the current key, otherwise the host
	 * callback decides.
	 */
	public boolean isFeedTabActive()
	{
		if (!feedEnabled)
		{
			return false;
		}
		if (pagerMode)
		{
			if (pager == null || tabKeysVisible == null)
			{
				return false;
			}
			final String currentTabKey = getCurrentTabKey();
			return "feed_tab".equals(currentTabKey);
		}
		if(chatAvailability != null)
		{
			return chatAvailability.isAvailable();
		}
		return false;
	}

	/**
	 * Decided by the host callback in both modes.
	 */
	public boolean isPublicFilesVisible()
	{
		if(publicFilesAvailability != null)
		{
			return publicFilesAvailability.isAvailable();
		}
		return false;
	}

	public boolean isInfoTabActive()
	{
		if (pagerMode)
		{
			if (pager == null || tabKeysVisible == null)
			{
				return false;
			}
			final String currentTabKey = getCurrentTabKey();
			return "info_tab".equals(currentTabKey);
		}
		if(infoAvailability != null)
		{
			return infoAvailability.isAvailable();
		}
		return false;
	}

	public boolean isMarksTabActive()
	{
		if (pagerMode)
		{
			if (pager == null || tabKeysVisible == null)
			{
				return false;
			}
			final String currentTabKey = getCurrentTabKey();
			return "marks_tab".equals(currentTabKey);
		}
		if(marksAvailability != null)
		{
			return marksAvailability.isAvailable();
		}
		return false;
	}

	/**
	 * In pager mode only users have a messages tab.
	 */
	public boolean isMessagesTabActive()
	{
		if (pagerMode)
		{
			if (pager == null || tabKeysVisible == null || !isUserElement())
			{
				return false;
			}
			final String currentTabKey = getCurrentTabKey();
			return "messages_tab".equals(currentTabKey);
		}
		if(messagesAvailability != null)
		{
			return messagesAvailability.isAvailable();
		}
		return false;
	}

	public boolean isPublicFilesTabActive()
	{
		if (pagerMode)
		{
			// In pager mode this is false while public files are disabled.
			if (pager == null || tabKeysVisible == null || !publicFilesEnabled)
			{
				return false;
			}
			final String currentTabKey = getCurrentTabKey();
			return "public_files_tab".equals(currentTabKey);
		}
		if(infoAvailability != null)
		{
			return infoAvailability.isAvailable();
		}
		return false;
	}
}
