package ru.talvovan.app_288000005793;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import contacts.ContactItem;
import helpers.ContextMenuItem;
import logging.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import app.animation.BundleUtils;
import app.animation.Log;
import app.animation.TagAnimator;
import ru.talvovan.app_288000005793.utils.Alarmer;

/**
 * The base of the app's screens.
 * - Its action bar shows a custom view (layout base_action_bar): a title (actionBarDefaultView)
 *   and a container (actionBarContainer) where a screen puts its own bar; actionBarContent is the
 *   bar's root. setupActionBar builds it after the screen's onCreate and then calls the screen's
 *   bar hooks.
 * - Messages posted to getSessionKey() (the screen's Handler) reach handleMessage, which screens override (calling super
 *   first: true means handled).
 * - Static helpers start screens with a log tag, dismiss dialogs, show/hide the keyboard, run
 *   code on the UI thread while the screen is alive, and animate small images.
 */
public class BaseActivity extends AppCompatActivity implements Handler.Callback {

    private static final String TAG = "BASEACT";

    // Views of the action bar (see the class comment).
    public ViewGroup actionBarContent;
    public LinearLayout actionBarContainer;
    public View actionBarDefaultView;

    /** A view laid over the screen (e.g. a tutorial or a full-size image); closeOverlay hides it. */
    public View overlayView;
    /** A popup view of the screen; closePopup hides it. */
    public View popupView;
    public boolean keyboardShown = false;
    /** Set by screens started from the registration flow. */
    public boolean registerUserActivity = false;

    private Handler handler;
    private boolean customBarShown = false;
    // Where the last touch went down: context menus open there.
    private int lastTouchX = 0;
    private int lastTouchY = 0;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Life cycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler(Looper.getMainLooper(), this);
        app.animation.EventBus.register(handler);
        Log.debug(TAG, "onCreate " + getClass().getSimpleName());
        createActionBarViews();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setupActionBar();
        // The keyboard counts as shown while it covers over a quarter of the screen.
        final View decor = getWindow().getDecorView();
        decor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int keypadHeight = getBottomInset();
                boolean shown = keypadHeight > getScreenSize().y / 4;
                if (shown == keyboardShown) return;
                if (shown) onBeforeKeyboardShow(keypadHeight); else onBeforeKeyboardHide(keypadHeight);
                keyboardShown = shown;
            }
        });
    }

    @Override
    protected void onDestroy() {
        app.animation.EventBus.unregister(handler);
        if (handler != null) handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastTouchX = (int) ev.getRawX();
            lastTouchY = (int) ev.getRawY();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveState(outState);
    }

    /** Screens keep their state here; it comes back through restoreBundle. */
    public void saveState(Bundle outState) {
    }

    /** The saved state when there is one, else the start Intent's extras (or an empty Bundle). */
    public Bundle restoreBundle(Bundle savedInstanceState) {
        if (savedInstanceState != null) return savedInstanceState;
        Bundle extras = getIntent() != null ? getIntent().getExtras() : null;
        return extras != null ? extras : new Bundle();
    }

    /** The screen's Handler: messages sent to it reach handleMessage (e.g. results of server requests). */
    public Handler getSessionKey() {
        return handler;
    }

    /** A tag naming this screen instance in the logs of its background work. */
    public String getThreadTag() {
        return getScreenName() + "@" + Integer.toHexString(System.identityHashCode(this));
    }

    /** A reminder alarm set from the screen (see Alarmer). */
    public void setAlarm(int incrementId, int markId, int modifyTime, long time) {
        Alarmer.set(incrementId, markId, modifyTime, time);
    }

    /**
     * Messages sent to getSessionKey(); true when handled. Screens call super first. The screen's
     * fragments that take messages (Handler.Callback) get each one first.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = false;
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof Handler.Callback && ((Handler.Callback) f).handleMessage(msg)) handled = true;
        }
        return handled;
    }

    /** A fragment of the screen was shown or hidden (for the log). */
    public void setFragmentVisible(Fragment fragment, boolean visible) {
        Log.debug(TAG, fragment + (visible ? " shown" : " hidden"));
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Action bar

    /** Puts the bar's custom view (base_action_bar) in place once; screens may fill it from their onCreate. */
    private void createActionBarViews() {
        ActionBar bar = getSupportActionBar();
        if (bar != null && actionBarContent == null) {
            View v = getLayoutInflater().inflate(R.layout.base_action_bar, null);
            bar.setCustomView(v, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            bar.setDisplayShowCustomEnabled(true);
            bar.setDisplayShowTitleEnabled(false);
            actionBarContent = (ViewGroup) v;
            actionBarContainer = (LinearLayout) v.findViewById(R.id.baseActionBarContainer);
            actionBarDefaultView = v.findViewById(R.id.baseActionBarTitle);
            setActionBarTitle(String.valueOf(getTitle()));
        }
    }

    /** Builds the bar's custom view, then runs the screen's bar hooks. */
    public void setupActionBar() {
        createActionBarViews();
        setupTitle();
        setupToolbar();
        initTitle();
        initCaption();
        initToolbar();
        refreshActionBar();
        invalidateActionBar();
        invalidateActionBarForActivity();
    }

    // Hooks of setupActionBar: a screen fills the bar in one of them.
    public void setupTitle() {
    }

    public void setupToolbar() {
    }

    public void initTitle() {
    }

    public void initCaption() {
    }

    public void initToolbar() {
    }

    public void refreshActionBar() {
    }

    public void invalidateActionBar() {
    }

    public void invalidateActionBarForActivity() {
    }

    private boolean updatingActionBar = false;

    /** Builds the bar again (after the screen's state changed); a call from the bar's own hooks only redraws the menu. */
    public void updateActionBar() {
        if (!updatingActionBar) {
            updatingActionBar = true;
            setupActionBar();
            updatingActionBar = false;
        }
        invalidateOptionsMenu();
    }

    /** True when the screen runs inside another activity (then it has no bar of its own). */
    public boolean isEmbedded() {
        return getParent() != null;
    }

    public void setActionBarTitle(String title) {
        setTitle(title);
        if (actionBarDefaultView instanceof TextView) {
            ((TextView) actionBarDefaultView).setText(title);
        }
    }

    /** The bar in the app's colours. */
    public void applyActionBarStyle() {
        ActionBar bar = getSupportActionBar();
        if (bar != null) bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.core_action_bar)));
    }

    /** The bar's menu items are built again (onCreateOptionsMenu). */
    public void setupActionBarItems() {
        invalidateOptionsMenu();
    }

    /** Shows the screen's own bar (the container) instead of the default title, or back. */
    public void showActionBar(boolean custom) {
        customBarShown = custom;
        if (actionBarContainer != null) actionBarContainer.setVisibility(custom ? View.VISIBLE : View.GONE);
        if (actionBarDefaultView != null) actionBarDefaultView.setVisibility(custom ? View.GONE : View.VISIBLE);
    }

    /** True while the screen's own bar is shown. */
    public boolean hasCustomActionBar() {
        return customBarShown;
    }

    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(androidx.appcompat.R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        return 0;
    }

    /** Lays the screen out again (after sizes or texts changed). */
    public void refreshLayout() {
        View content = findViewById(android.R.id.content);
        if (content != null) content.requestLayout();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Options of the screen (in its options menu): a screen lists their ids (collectOptionIds),
    // says which show (isOptionVisible), names them (getOptionCaptionById), describes each
    // (createOptionItem) and handles a click (processOptionClick).

    /**
     * One option, grouped as its screen says: enabled when it is the first shown of its group,
     * hidden when a shown one comes before it in its group, alternate when one comes after it.
     * The sub-items (helpers.ContextMenuItem) are shown as its submenu; icon and the other
     * flags are the screen's own.
     */
    public static class OptionItem {
        public final int id;
        public final boolean enabled, hidden, alternate;
        public final String icon;
        public final ArrayList<?> subItems;
        public final boolean separatorBefore, separatorAfter, bringToFront, supported;

        public OptionItem(int id, boolean enabled, boolean hidden, boolean alternate, String icon, ArrayList<?> subItems,
                          boolean separatorBefore, boolean separatorAfter, boolean bringToFront, boolean supported) {
            this.id = id;
            this.enabled = enabled;
            this.hidden = hidden;
            this.alternate = alternate;
            this.icon = icon;
            this.subItems = subItems;
            this.separatorBefore = separatorBefore;
            this.separatorAfter = separatorAfter;
            this.bringToFront = bringToFront;
            this.supported = supported;
        }
    }

    public OptionItem buildOptionItem(int id, boolean enabled, boolean hidden, boolean alternate, String icon) {
        return new OptionItem(id, enabled, hidden, alternate, icon, null, false, false, false, true);
    }

    public OptionItem buildOptionItem(int id, boolean enabled, boolean hidden, boolean alternate, String icon,
                                      ArrayList<?> subItems, boolean separatorBefore, boolean separatorAfter, boolean bringToFront) {
        return new OptionItem(id, enabled, hidden, alternate, icon, subItems, separatorBefore, separatorAfter, bringToFront, true);
    }

    public OptionItem buildOptionItem(int id, boolean enabled, boolean hidden, boolean alternate, String icon,
                                      ArrayList<?> subItems, boolean separatorBefore, boolean separatorAfter, boolean bringToFront,
                                      boolean supported) {
        return new OptionItem(id, enabled, hidden, alternate, icon, subItems, separatorBefore, separatorAfter, bringToFront, supported);
    }

    /** The ids of the screen's options, in menu order. */
    public void collectOptionIds(ArrayList<Integer> ids) {
    }

    /** The base class has no options of its own. */
    public boolean isOptionVisible(int id) {
        return false;
    }

    public String getOptionCaptionById(int id) {
        return null;
    }

    public OptionItem createOptionItem(int id) {
        return buildOptionItem(id, true, false, false, null);
    }

    /** True when the click was handled. */
    public boolean processOptionClick(int id) {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        collectOptionIds(ids);
        int group = 0;
        for (int i = 0; i < ids.size(); i++) {
            int id = ids.get(i);
            if (!isOptionVisible(id)) continue;
            OptionItem item = createOptionItem(id);
            if (item != null && item.enabled) group++;
            String caption = getOptionCaptionById(id);
            if (item == null || item.subItems == null) {
                menu.add(group, id, i, caption != null ? caption : String.valueOf(id));
                continue;
            }
            SubMenu subMenu = menu.addSubMenu(group, id, i, caption);
            for (Object o : item.subItems) {
                ContextMenuItem sub = (ContextMenuItem) o;
                subMenu.add(group, sub.code, subMenu.size(), getOptionCaptionById(sub.code)).setEnabled(sub.enabled);
            }
        }
        MenuCompat.setGroupDividerEnabled(menu, true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (processOptionClick(item.getItemId())) return true;
        return super.onOptionsItemSelected(item);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Names of the screen, for logs and reports. Screens override the one they give.

    public String getScreenName() {
        return getClass().getSimpleName();
    }

    public String getScreenKey() {
        return getScreenName();
    }

    public String getLogTag() {
        return getScreenName();
    }

    public String getDebugTag() {
        return getScreenName();
    }

    public String getDebugName() {
        return getDebugTag();
    }

    public String getDebugInfo() {
        return getDebugTag();
    }

    public String getScreenTag() {
        return getScreenName();
    }

    public String getActivityTag() {
        return getScreenName();
    }

    public String getScreenDescription() {
        return getScreenName();
    }

    public String getDescription() {
        return getScreenName();
    }

    public String getStateDescription() {
        return getScreenName();
    }

    public String describeScreen() {
        return getScreenName();
    }

    public String describeState() {
        return getScreenName();
    }

    public String getStateKey() {
        return getScreenName();
    }

    public String getScreenTitle() {
        return String.valueOf(getTitle());
    }

    public String getHelpKey() {
        return getScreenKey();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Hooks that screens override; the defaults do nothing or allow.

    /** The back icon of the screen's bar was tapped. */
    public void onBackIconClick() {
        onBackPressed();
    }

    public void closeScreen() {
        finish();
    }

    public void onCloseClicked() {
        finish();
    }

    /** True when the back press was used inside the current fragment. */
    public boolean backInFragment() {
        return false;
    }

    public boolean clearSearch() {
        return false;
    }

    /** True when the action was taken over (e.g. to ask first); the action runs later or never. */
    public boolean interceptAction(Runnable action) {
        return false;
    }

    public boolean processCommand(int command) {
        return false;
    }

    public void onBeforeKeyboardHide(int height) {
    }

    public void onBeforeKeyboardShow(int height) {
    }

    public void onLoadingStateChanged(boolean loading) {
    }

    public void onPreloadChanged(boolean preloading) {
    }

    public void onStateChanged(int state) {
    }

    public void onToggleChanged(boolean checked) {
    }

    public void setLoading(boolean loading) {
    }

    public void onCreateFolder() {
    }

    public void moveToPreviousPage() {
    }

    public void navigatePreviousPage() {
    }

    public void refreshView() {
    }

    public void refreshPager() {
    }

    public void refreshCurrentFragment() {
    }

    /** Marks changed: the screen shows them again. */
    public void refreshMarks() {
        refreshCurrentFragment();
    }

    public void notifyCurrentTab(boolean visible) {
    }

    public void notifyTabVisibility(boolean visible) {
    }

    /** True when the screen sends its own log report. */
    public boolean ownSendLog() {
        return false;
    }

    public boolean canSwitchFromElement(int type, int id) {
        return true;
    }

    public boolean canSwitchFromInfo(int type, int id) {
        return true;
    }

    public boolean canSwitchFromMessages(int id) {
        return true;
    }

    public boolean isFolderDifferent(int type, int id, int folderId) {
        return false;
    }

    // Whether a change pushed for an element concerns this screen.
    public boolean needNotifyFeed(int type, int id) {
        return false;
    }

    public boolean needNotifyMarks(int type, int id) {
        return false;
    }

    public boolean needNotifyMessage(int id) {
        return false;
    }

    public boolean needNotifyUserMark(int type, int id, int markId) {
        return false;
    }

    public int getBadgeCount() {
        return 0;
    }

    public int getUnreadContactsCount() {
        return 0;
    }

    public int getUnreadMarksCount() {
        return 0;
    }

    public int getUnreadMessagesCount() {
        return 0;
    }

    /** The search type the global search opens with from this screen. */
    public int getGlobalSearchType() {
        return 0;
    }

    public int getViewType() {
        return 0;
    }

    public String getCurrentObjectLink() {
        return "";
    }

    // The element the screen shows, and a text about an element at a position of its lists.
    public ContactItem getActiveContact() {
        return null;
    }

    public ContactItem getSelectedElement() {
        return null;
    }

    public ContactItem getCurrentElement() {
        return null;
    }

    public String getInfoFor(Logger.ElementPosition position) {
        return null;
    }

    public String getObjectLinkForPosition(Logger.ElementPosition position) {
        return null;
    }

    public String describeElement(Logger.ElementPosition position) {
        return null;
    }

    /** Asks the user for a permission the screen needs (request code permissionRequestId). */
    public void requestPermission(int permissionRequestId) {
    }

    /** The name of the drawable of the bar's back icon. */
    public String getBackButtonIcon() {
        return "@drawable;vmg_back_icon";
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Sizes

    public Point getScreenSize() {
        Point p = new Point();
        p.x = getResources().getDisplayMetrics().widthPixels;
        p.y = getResources().getDisplayMetrics().heightPixels;
        return p;
    }

    /** Height of the status bar over the window's content. */
    public int getTopInset() {
        Rect r = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        return r.top;
    }

    /** Height hidden at the bottom of the screen (navigation bar or keyboard). */
    public int getBottomInset() {
        Rect r = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        return Math.max(0, getScreenSize().y - r.bottom);
    }

    /** Where context menus open: the x of the last touch. */
    public int getMenuWidth() {
        return lastTouchX;
    }

    /** Where context menus open: the y of the last touch. */
    public int getMenuHeight() {
        return lastTouchY;
    }

    public boolean isLandscapeLayout() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** A phone-sized screen (shorter side under 600dp). */
    public boolean isCompactLayout() {
        return getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Overlay and popup

    public void closeOverlay() {
        if (overlayView != null) overlayView.setVisibility(View.GONE);
    }

    public void closePopup() {
        if (popupView != null) popupView.setVisibility(View.GONE);
    }

    /** Called when a popup of the screen was closed. */
    public void onPopupClosed() {
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Static helpers

    public static LayoutInflater getInflater(Context context) {
        return LayoutInflater.from(context);
    }

    /** Not null, not finishing and not destroyed. */
    public static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /** Logs the tag, then starts the screen; a missing target is logged, not thrown. */
    public static void startTrackedActivity(Context context, Intent intent, String tag) {
        Log.info("START", tag);
        try {
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.warnException(TAG, "no activity for " + tag, e);
        }
    }

    public static void startTrackedActivity(Fragment fragment, Intent intent, String tag) {
        Log.info("START", tag);
        try {
            fragment.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.warnException(TAG, "no activity for " + tag, e);
        }
    }

    public static void startActivityForResultSafe(Activity activity, Intent intent, int requestCode, String tag) {
        Log.info("START", tag);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Log.warnException(TAG, "no activity for " + tag, e);
        }
    }

    /** Runs on the UI thread, only while the owner (activity, fragment or other) is alive. */
    public static void runOnUi(Object owner, final Runnable runnable) {
        final Activity activity;
        if (owner instanceof Activity) {
            activity = (Activity) owner;
        } else if (owner instanceof Fragment) {
            activity = ((Fragment) owner).getActivity();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
            return;
        }
        if (!isActivityAlive(activity)) {
            Log.warn(TAG, "runOnUi: no activity for " + owner);
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isActivityAlive(activity)) runnable.run();
            }
        });
    }

    /** The important notifications ("Важные") still to be read, in the local database. */
    public static int getTalvovanNotificationCount() {
        return app.db.Database.queryInt("SELECT COUNT(*) FROM (" + database.DbContract.Notifications.getUri() + ")", 0);
    }

    /** Contact groups can be changed while the screen is alive and the user is signed in. */
    public static boolean canEditGroups(BaseActivity activity) {
        return isActivityAlive(activity) && app.core.Session.isConnected();
    }

    public static void dismissDialog(Dialog dialog) {
        try {
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
        } catch (Exception e) {
            Log.warnException(TAG, "dismissDialog", e);
        }
    }

    public static void dismissPopup(PopupWindow popup) {
        try {
            if (popup != null && popup.isShowing()) popup.dismiss();
        } catch (Exception e) {
            Log.warnException(TAG, "dismissPopup", e);
        }
    }

    public static void hideKeyboard(Activity activity, View view) {
        if (activity == null) return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = view != null ? view : activity.getCurrentFocus();
        if (imm != null && v != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public static void showKeyboard(Activity activity, EditText editText) {
        showKeyboard(activity, editText, false);
    }

    /** Focuses the field and opens the keyboard; with selectAll its text is selected too. */
    public static void showKeyboard(Activity activity, EditText editText, boolean selectAll) {
        if (activity == null || editText == null) return;
        editText.requestFocus();
        if (selectAll) editText.selectAll();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /** The height of all rows of the list, so it can be shown without scrolling. */
    public static int getListContentHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) return 0;
        int width = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(width, View.MeasureSpec.UNSPECIFIED);
            height += item.getMeasuredHeight();
        }
        return height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
    }

    /** The alarm icon pulses while a reminder is due. */
    public static void startAlarmAnimation(ImageView image) {
        if (image == null) return;
        ScaleAnimation pulse = new ScaleAnimation(1f, 1.2f, 1f, 1.2f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        pulse.setDuration(500);
        pulse.setRepeatCount(Animation.INFINITE);
        pulse.setRepeatMode(Animation.REVERSE);
        image.startAnimation(pulse);
    }

    /** The loading image turns round until stopAnimation. */
    public static void startPreloaderAnimation(ImageView image) {
        if (image == null) return;
        RotateAnimation turn = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        turn.setDuration(1000);
        turn.setInterpolator(new LinearInterpolator());
        turn.setRepeatCount(Animation.INFINITE);
        image.startAnimation(turn);
    }

    public static void stopAnimation(ImageView image) {
        if (image != null) image.clearAnimation();
    }

    /** The fragment transition for a page switch: opening when moving forward, else closing. */
    public static int getTransitionAnimation(String tag, boolean moving) {
        return moving ? FragmentTransaction.TRANSIT_FRAGMENT_OPEN : FragmentTransaction.TRANSIT_FRAGMENT_CLOSE;
    }

    /** Keeps (or with on false, drops) a view whose animation id runs, for releaseAnimations. */
    public static void registerAnimation(int id, View target, boolean on, HashMap<Integer, HashSet<Object>> running) {
        if (running == null || target == null) return;
        synchronized (running) {
            HashSet<Object> targets = running.get(id);
            if (targets == null) {
                targets = new HashSet<Object>();
                running.put(id, targets);
            }
            if (on) targets.add(target); else targets.remove(target);
        }
    }

    /** Stops every animation kept in the map (the screen or dialog is going away). */
    public static void releaseAnimations(HashMap<Integer, HashSet<Object>> running, String logTag) {
        if (running == null) return;
        synchronized (running) {
            for (Map.Entry<Integer, HashSet<Object>> entry : running.entrySet()) {
                for (Object target : entry.getValue()) {
                    if (target instanceof ImageView) {
                        TagAnimator.setAnimated(entry.getKey(), (ImageView) target, false, logTag, null);
                    }
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Element pages: a user's (category 2) is OtherUserActivity, any other element's
    // OneElementActivity. The page starts on the tab whose title is passed ("user_activity" /
    // "one_element_start_fragment"); with none, on its first tab.

    /** The Intent of an element's page on a tab (tab titles: for a user page, for an element page; 0 = first tab). */
    public static Intent createPageIntent(Context context, int category, int id, int userTab, int elementTab) {
        boolean user = (category == 2);
        Intent intent = new Intent().setClassName(context,
                BaseActivity.class.getPackage().getName() + (user ? ".OtherUserActivity" : ".OneElementActivity"));
        BundleUtils.putString(intent, "bundle_param_element", ContactItem.makeKey(category, id));
        int tab = user ? userTab : elementTab;
        if (tab != 0) {
            BundleUtils.putString(intent, user ? "user_activity" : "one_element_start_fragment", context.getString(tab));
        }
        return intent;
    }

    private static void startPage(Context context, Intent intent, String tag) {
        if (context instanceof Activity && !isActivityAlive((Activity) context)) return;
        startTrackedActivity(context, intent, tag);
    }

    /** The element is a department: category 10, or a group whose "group_in_org_type" is "отдел". */
    public static boolean isDepartmentElement(int id, int category) {
        if (category == 10) return true;
        return elements.ElementFactory.create(id, category).getString("group_in_org_type", "").toLowerCase().equals("отдел");
    }

    /** The element has public files: users, the elements canShowFiles names, departments and the files' root element. */
    public static boolean hasPublicFiles(int id, int category) {
        return category == 2 || canShowFiles(-1, category) || isDepartmentElement(id, category) || app.model.FileAccess.isOrgElement(category, id);
    }

    /** An element's page by its id and category, on its first tab. */
    public static void openElement(BaseActivity activity, int id, int category) {
        startPage(activity, createPageIntent(activity, category, id, 0, 0), "ba:open_element " + category + ":" + id);
    }

    /** An element clicked in a list of this screen. */
    public void openElement(ContactItem item, int elementType) {
        if (item == null) return;
        Log.debug(TAG, "openElement type=" + elementType);
        openElement(this, item.getId(), item.getKind());
    }

    public static void openContact(BaseActivity activity, ContactItem contact, boolean fromDefault) {
        Intent intent = createPageIntent(activity, contact.getKind(), contact.getId(), 0, 0);
        BundleUtils.putBoolean(intent, "from_default", fromDefault);
        startPage(activity, intent, "ba:open_contact " + ContactItem.makeKey(contact.getKind(), contact.getId()));
    }

    /** The page of a service (an app element), for its own content. */
    public static void openApp(ContactItem app, BaseActivity activity) {
        openElement(activity, app.getId(), app.getKind());
    }

    /** An element's info tab. */
    public static void openInfo(Context context, ContactItem element) {
        startPage(context, createPageIntent(context, element.getKind(), element.getId(),
                R.string.action_other_user_info, R.string.action_element_info),
                "ba:open_info " + ContactItem.makeKey(element.getKind(), element.getId()));
    }

    public static void openItemProfile(BaseActivity activity, int category, int id) {
        startPage(activity, createPageIntent(activity, category, id, R.string.action_other_user_info,
                R.string.action_element_info), "ba:open_profile " + category + ":" + id);
    }

    /** An element's forum (channel) tab. */
    public static void openForum(BaseActivity activity, ContactItem element) {
        startPage(activity, createPageIntent(activity, element.getKind(), element.getId(),
                R.string.action_forum_with_user, R.string.action_element_forums),
                "ba:open_forum " + ContactItem.makeKey(element.getKind(), element.getId()));
    }

    /** An element's forum tab, with its search field filled in (when search is not empty). */
    public static Intent createForumIntent(Context context, int id, int category, boolean fromDefault, String search) {
        Intent intent = createPageIntent(context, category, id, R.string.action_forum_with_user, R.string.action_element_forums);
        BundleUtils.putBoolean(intent, "from_default", fromDefault);
        if (search != null && search.length() > 0) {
            BundleUtils.putString(intent, "forums_start_search_string", search);
        }
        return intent;
    }

    /** An element's marks tab. */
    public static void openMarkList(BaseActivity activity, ContactItem element, boolean fromDefault) {
        Intent intent = createPageIntent(activity, element.getKind(), element.getId(),
                R.string.action_marks_with_user, R.string.action_element_marks);
        BundleUtils.putBoolean(intent, "from_default", fromDefault);
        startPage(activity, intent, "ba:open_marks " + ContactItem.makeKey(element.getKind(), element.getId()));
    }

    /** An element's marks tab, in one folder of marks. */
    public static void openFolder(BaseActivity activity, ContactItem element, int folderId, boolean fromDefault) {
        Intent intent = createPageIntent(activity, element.getKind(), element.getId(),
                R.string.action_marks_with_user, R.string.action_element_marks);
        BundleUtils.putIntExtra(intent, "marks_folder_id", folderId);
        BundleUtils.putBoolean(intent, "from_default", fromDefault);
        startPage(activity, intent, "ba:open_folder " + folderId);
    }

    /** Elements of a type (and subtype) have files of their own: organizations (1) and departments (10). */
    public static boolean canShowFiles(int subtypeId, int typeId) {
        return typeId == 1 || typeId == 10;
    }

    /**
     * An element's public files tab; foldersMode picks which of its folders show (the start and
     * parent URLs, when given, open a folder inside them).
     */
    public static void openFiles(BaseActivity activity, ContactItem element, int foldersMode, String startUrl, String parentUrl) {
        Intent intent = createPageIntent(activity, element.getKind(), element.getId(),
                R.string.action_public_files_with_user, R.string.action_element_public_files);
        BundleUtils.putIntExtra(intent, "WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", foldersMode);
        if (startUrl != null) BundleUtils.putString(intent, "WEBDAV_USER_PUBLIC_FILES_START_URL", startUrl);
        if (parentUrl != null) BundleUtils.putString(intent, "WEBDAV_USER_PUBLIC_FILES_TOP_PARENT_URL", parentUrl);
        startPage(activity, intent, "ba:open_files mode=" + foldersMode);
    }

    /** Colours of the count badges (e.g. unread forum messages on a tab). */
    public static final int badgeTextColor = Color.WHITE;
    public static final int badgeBackgroundColor = Color.parseColor("#D32F2F");

    /** A count badge: its text centred and padded inside its round background. */
    public static void setupBadge(RelativeLayout badgeLayout, TextView badgeText) {
        if (badgeText == null) return;
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                badgeText.getResources().getDisplayMetrics());
        badgeText.setGravity(Gravity.CENTER);
        badgeText.setPadding(pad, 0, pad, 0);
        if (badgeLayout != null) badgeLayout.setMinimumWidth(badgeText.getLineHeight() + 2 * pad);
    }

    /** Before an overlay (e.g. a loading popup) covers the screen: the keyboard goes away. */
    public static void prepareOverlay(Activity activity) {
        hideKeyboard(activity, null);
    }

    /** A step of the registration flow, for the log. */
    public static void logStep(String step) {
        Log.info("REGISTER", step);
    }

    /**
     * Keeps the user's login (with the user id, token and name when known) for the session and
     * signs in with it in the background (AuthManager).
     */
    public static void storeCredentials(boolean save, String login, String password, int userId, String token, String name) {
        app.core.Session.store(save, login, password, userId, token, name);
        app.animation.AuthManager.requestUpdate(true);
    }
}
