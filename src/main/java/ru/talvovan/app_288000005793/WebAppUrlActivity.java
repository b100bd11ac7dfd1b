/*
 * Hosts a web page inside an activity and hands nearly all the work to an AppUrlController.
 * onCreate fills the fields from hard-coded defaults, then from the restored bundle. It builds
 * three callbacks (auth, avatar, title) over those fields, creates the controller, binds the
 * layout's views to it and starts it. Lifecycle events, option queries, back presses, messages and
 * action-bar rebuilding are then forwarded to the controller. The base class acts as fallback
 * whenever the controller is null or reports the call as unhandled. saveState writes the same
 * bundle keys that onCreate reads, so the two must change together.
 */
package ru.talvovan.app_288000005793;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.animation.AuthManager;
import app.animation.BundleUtils;
import app.animation.CaptionUtils;
import app.animation.EventBus;
import app.animation.IconUtils;
import app.animation.JsonUtils;
import app.animation.ViewUtils;

import app.element.tabs.AppSettings;
import app.element.tabs.AppUrlController;
import app.element.tabs.ElementTabsController;

import app.contacts.BlacklistUserItem;
import app.element.ContactGroupList;
import contacts.ContactItem;
import elements.ElementFactory;

import logging.Logger;

import strings.StringUtils;

import java.util.ArrayList;

import org.json.JSONObject;

import ru.talvovan.app_288000005793.utils.OwnWebView;

public class WebAppUrlActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Whether links open inside the app; it is read from the extras, passed to the controller and
     * written back by saveState.
     */
    private boolean openInApp = false;

    private String title;
    private String startUrl;
    private String logTag;
    private String ownUrls;
    private boolean needToken;
    private boolean showErrorAsDialog;
    private String elementName;
    private String elementAvatarUrl;
    /**
     * Resolved from the "kind:id" extra by parseElement. It is null when that extra is absent or
     * names nothing, which switches off the element-based tag, title, avatar and option behaviour
     * below.
     */
    private ContactItem element;
    private boolean backIsArrow;
    private boolean registerUser;

    /**
     * Chooses which TitleProvider variant createTitleProvider builds; the status flag below is
     * passed to the controller unchanged.
     */
    private boolean elementCaptionsLikeInActivity;
    private boolean elementStatusLikeInActivity;

    /**
     * Tag for one element: groupId 3 and elementId 42 give "app_url_activity:elem=3:42".
     */
    public static String makeElementTag(int groupId, int elementId) {
        return String.format("app_url_activity:elem=%d:%d", groupId, elementId);
    }

    /**
     * A null element maps both ids to -1, so every element-less instance gets the same tag,
     * "app_url_activity:elem=-1:-1".
     */
    public static String makeTagForElement(ContactItem element) {
        int groupId = -1;
        int elementId = -1;

        if (element != null) {
            groupId = element.getKind();
            elementId = element.getId();
        }

        return makeElementTag(groupId, elementId);
    }

    /**
     * Created at the end of onCreate; each forwarding method below checks it for null and logs a
     * null reference instead of throwing.
     */
    private AppUrlController appUrlController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View theView = getInflater(this).inflate(R.layout.activity_web_app_url, null);
        setContentView(theView);

        // These defaults stay in effect when restoreBundle returns null.
        title = "Яндекс";
        startUrl = "https://www.yandex.ru";
        logTag = "WebApp";
        ownUrls = "";
        needToken = false;
        showErrorAsDialog = false;
        elementName = null;
        elementAvatarUrl = null;
        element = null;
        backIsArrow = false;
        registerUser = false;

        elementCaptionsLikeInActivity = false;
        elementStatusLikeInActivity = false;

        openInApp = false;

        // Most reads fall back to the value just set above when a key is missing. ownUrls always
        // falls back to "". needToken falls back to true, so with a bundle present but no token
        // key it becomes true, although it is false when there is no bundle at all.
        Bundle extras = restoreBundle(savedInstanceState);
        if (extras != null) {
            title = BundleUtils.getString(extras, "web_app_title_param", title);
            startUrl = BundleUtils.getString(extras, "web_app_start_url_param", startUrl);
            logTag = BundleUtils.getString(extras, "web_app_tag_for_log_param", logTag);
            ownUrls = BundleUtils.getString(extras, "web_app_own_urls_param", "");
            needToken = BundleUtils.getBoolean(extras, "web_app_need_token_param", true);
            showErrorAsDialog = BundleUtils.getBoolean(extras, "web_app_show_error_as_dialog_param", false);
            elementName = BundleUtils.getString(extras, "web_app_element_name_param", null);
            elementAvatarUrl = BundleUtils.getString(extras, "web_app_element_avatar_url_param", null);

            String elementIds = BundleUtils.getString(extras, "web_app_element_ids_param", null);

            backIsArrow = BundleUtils.getBoolean(extras, "web_app_back_is_arrow_param", false);

            elementCaptionsLikeInActivity = BundleUtils.getBoolean(extras, "web_app_element_captions_like_in_activity", false);
            elementStatusLikeInActivity = BundleUtils.getBoolean(extras, "web_app_element_status_like_in_activity", false);

            openInApp = BundleUtils.getBoolean(extras, "web_app_open_in_app", false);

            // The name and avatar URL from the extras overwrite the found element's own values,
            // even when they are null.
            element = parseElement(elementIds);
            if (element != null) {
                element.setName(elementName);
                element.setAvatarUrl(elementAvatarUrl);
            }

            registerUser = BundleUtils.getBoolean(extras, "web_app_register_user_param", false);
        }

        registerUserActivity = registerUser;

        ProgressBar progressBar;
        // The progress bar gets a null check, while the views looked up below are used without one
        // and must exist in the layout.
        progressBar = (ProgressBar) findViewById(R.id.webAppUrlLoadingProgressBar);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.webAppUrlSwipeRefreshLayout);
        ImageView progressImageView = (ImageView) findViewById(R.id.webAppUrlProgressImageView);
        progressImageView.setVisibility(View.GONE);
        Button btnReload = (Button) findViewById(R.id.webAppUrlBtnReload);

        OwnWebView webView = (OwnWebView) findViewById(R.id.webAppUrlWebView);

        ScrollView linLayoutError = (ScrollView) findViewById(R.id.webAppUrlWebErrorLayout);
        ImageView imgError = (ImageView) findViewById(R.id.webAppUrlWebErrorImg);
        TextView txtErrorCaption = (TextView) findViewById(R.id.webAppUrlWebErrorCaptionText);
        TextView txtError = (TextView) findViewById(R.id.webAppUrlWebErrorText);
        Button btnRetry = (Button) findViewById(R.id.webAppUrlWebBtnRetry);
        Button btnNetSettings = (Button) findViewById(R.id.webAppUrlWebBtnNetSettings);
        Button btnSendLog = (Button) findViewById(R.id.webAppUrlWebBtnSendLog);

        LinearLayout buttonTextGoToDownloadsLayout = (LinearLayout) findViewById(R.id.webAppUrlGoToDownloadsLayout);
        TextView buttonTextGoToDownloads = (TextView) findViewById(R.id.webAppUrlGoToDownloadsText);
        ImageView buttonTextGoToDownloadsClose = (ImageView) findViewById(R.id.webAppUrlGoToDownloadsClose);

        // скрыть надпись об ошибке
        linLayoutError.setVisibility(View.GONE);

        // The three callbacks read this activity's fields when they are called, not when they are
        // created.
        AppUrlController.AuthListener authListener = createAuthListener();

        AppUrlController.AvatarProvider avatarProvider = createAvatarProvider();

        AppUrlController.TitleProvider titleProvider = createTitleProvider(elementCaptionsLikeInActivity);

        // Argument order must match the AppUrlController constructor. Several neighbouring
        // arguments are Strings or booleans, so swapping two of them still compiles.
        appUrlController = new AppUrlController(startUrl, ownUrls, logTag, needToken, showErrorAsDialog, title, elementName, elementAvatarUrl, element, authListener, avatarProvider, titleProvider, elementStatusLikeInActivity, openInApp);

        appUrlController.bindViews(this, webView, linLayoutError, imgError, txtErrorCaption, txtError, btnRetry, btnNetSettings, btnSendLog, progressImageView, swipeRefreshLayout, buttonTextGoToDownloadsLayout, buttonTextGoToDownloads, buttonTextGoToDownloadsClose, false, this, btnReload);

        // Called only after bindViews, so the controller already holds its views when it starts.
        appUrlController.start();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (appUrlController != null) {
            appUrlController.onResume();
        }
    }

    /**
     * Writes every key onCreate reads. Null strings are stored as "", so after a restore a null
     * elementName comes back as "" and is passed to element.setName as empty text. The element is
     * stored as "kind:id" in the form parseElement reads: kind 3 and id 42 give "3:42". With no
     * element the key is left out, the restore reads null and the element stays null.
     */
    @Override
    public void saveState(Bundle bundle) {
        if (bundle == null) {
            return;
        }

        try {
            BundleUtils.putString(bundle, "web_app_title_param", StringUtils.orDefault(title, ""));
            BundleUtils.putString(bundle, "web_app_start_url_param", StringUtils.orDefault(startUrl, ""));
            BundleUtils.putString(bundle, "web_app_tag_for_log_param", StringUtils.orDefault(logTag, ""));
            BundleUtils.putString(bundle, "web_app_own_urls_param", StringUtils.orDefault(ownUrls, ""));
            BundleUtils.putBoolean(bundle, "web_app_need_token_param", needToken);
            BundleUtils.putBoolean(bundle, "web_app_show_error_as_dialog_param", showErrorAsDialog);
            BundleUtils.putString(bundle, "web_app_element_name_param", StringUtils.orDefault(elementName, ""));
            BundleUtils.putString(bundle, "web_app_element_avatar_url_param", StringUtils.orDefault(elementAvatarUrl, ""));

            if (element != null) {
                BundleUtils.putString(bundle, "web_app_element_ids_param",
                        String.format("%d:%d", element.getKind(), element.getId()));
            }

            BundleUtils.putBoolean(bundle, "web_app_back_is_arrow_param", backIsArrow);
            BundleUtils.putBoolean(bundle, "web_app_register_user_param", registerUser);
            BundleUtils.putBoolean(bundle, "web_app_element_captions_like_in_activity", elementCaptionsLikeInActivity);
            BundleUtils.putBoolean(bundle, "web_app_element_status_like_in_activity", elementStatusLikeInActivity);
            BundleUtils.putBoolean(bundle, "web_app_open_in_app", openInApp);
        }
        catch (Exception exception) {

        }
    }

    /**
     * Builds the callback through which the controller hands over page messages. The message is
     * URL-decoded and parsed as a JSON object. It is handled only when its action equals "auth" in
     * any letter case and its origin passes the OwnWebView check. In that case one event is
     * posted, carrying either the normalized origin when no token is available or the origin with
     * an auth_token parameter added. Returns true only then; empty text, invalid JSON, other
     * actions and rejected origins return false.
     */
    public AppUrlController.AuthListener createAuthListener() {
        return new AppUrlController.AuthListener() {
            @Override
            public boolean handle(String message) {
                if (!StringUtils.isEmpty(message)) {
                    String json = StringUtils.decodeUrl(message);

                    try {
                        JSONObject obj = new JSONObject(json);

                        String action = JsonUtils.getString(obj,"action", null);
                        if (action != null && action.toLowerCase().equals("auth")) {
                            String origin = JsonUtils.getString(obj, "origin", null);
                            // only the service's own addresses (its bare origin too) and the page's own URLs get the token
                            if (origin != null && ((OwnWebView) findViewById(R.id.webAppUrlWebView)).isOurUrl(Logger.normalizeBaseUrl(StringUtils.normalizeUrl(origin)))) {
                                origin = StringUtils.normalizeUrl(origin);

                                String token = null;
                                if (StringUtils.isAlternativeAuth()) {
                                    token = AuthManager.getToken();
                                } else {
                                    token = AuthManager.getToken();
                                }

                                // Two different event codes separate the token-less case from the
                                // case with a token.
                                if (token == null) {
                                    EventBus.post(193, 0, 0, origin);
                                } else {
                                    EventBus.post(195, 0, 0, StringUtils.addUrlParam(origin, "auth_token", token));
                                }

                                return true;
                            }
                        }
                    }
                    catch (Exception exception) {

                    }
                }

                return false;
            }
        };
    }

    public ContactItem getElement() {
        return element;
    }

    public AppUrlController.AvatarProvider createAvatarProvider() {
        return new AppUrlController.AvatarProvider() {
            @Override
            public Drawable getAvatar() {
                // Prefers the element's own icon. The avatar URL from the extras is used only when
                // there is no element or the element gives no icon.
                Drawable elementAvatar = element != null ? ContactItem.getIcon(element) : null;
                if (elementAvatar == null) {
                    elementAvatar = IconUtils.getDrawable(elementAvatarUrl);
                }

                return elementAvatar;
            }
        };
    }

    /**
     * With the flag set, title and subtitle come from ElementTabsController for the element.
     * Without it, the title is elementName, replaced by the CaptionUtils caption whenever an
     * element exists (isTitleOverridden returns false), and the subtitle is null.
     */
    public AppUrlController.TitleProvider createTitleProvider(boolean usingElementRepresentation) {
        if (usingElementRepresentation) {
            return new AppUrlController.TitleProvider() {
                @Override
                public String getTitle() {
                    return ElementTabsController.getElementTitle(element);
                }

                @Override
                public String getSubtitle() {
                    return ElementTabsController.getStatusInfo(element).text;
                }
            };
        }

        return new AppUrlController.TitleProvider() {
            @Override
            public String getTitle() {
                String captionMainText = elementName;

                if (element != null) {
                    if (!isTitleOverridden()) {
                        captionMainText = CaptionUtils.getCaption(element);
                    }
                    else {
                        captionMainText = element.getName();
                    }
                }

                return captionMainText;
            }

            @Override
            public String getSubtitle() {
                return null;
            }
        };
    }

    /**
     * Parses "kind:id". For "3:42", kind 3 selects a group list from ElementFactory and id 42 is
     * looked up in it. Returns null for null or empty input, an unknown kind, or a kind or id that
     * is not positive; both default to 0 when they cannot be parsed. findById decides the result
     * when the id is not in the list.
     */
    public ContactItem parseElement(String elementIds) {
        if (elementIds == null || elementIds.length() == 0) {
            return null;
        }

        StringUtils.DelimitedReader reader = new StringUtils.DelimitedReader(elementIds);

        int elementTypeId = reader.nextInt(':', 0);
        if (elementTypeId <= 0) {
            return null;
        }

        ContactGroupList groupList = ElementFactory.getGroupList(elementTypeId);
        if (groupList == null) {
            return null;
        }

        int id = StringUtils.parseInt(reader.readRest(), 0);
        if (id <= 0) {
            return null;
        }

        return groupList.findById(id);
    }

    private boolean isTitleOverridden() {
        return false;
    }

    /**
     * Derived from the element, so two instances showing the same element report the same tag.
     */
    @Override
    public String getActivityTag() {
        return makeTagForElement(element);
    }

    /**
     * A non-null caption from the controller wins. A null caption, or no controller, falls back to
     * the base class.
     */
    @Override
    public String getOptionCaptionById(int optionId) {
        if (appUrlController != null) {
            String caption = appUrlController.getOptionCaptionById(optionId);

            if (caption != null) {
                return caption;
            }
        }
        else {
            Logger.logNullReference("appUrlController", "webappurlactivity.getOptionCaptionById");
        }

        return super.getOptionCaptionById(optionId);
    }

    /**
     * A true from the controller is final; false defers to the base class, so an option either
     * side shows counts as visible.
     */
    @Override
    public boolean isOptionVisible(int optionId) {
        if (appUrlController != null) {
            boolean result = appUrlController.isOptionVisible(optionId);

            if (!result) {
                return super.isOptionVisible(optionId);
            }

            return result;
        }

        Logger.logNullReference("appUrlController", "webappurlactivity.isOptionVisible");
        return super.isOptionVisible(optionId);
    }

    /**
     * The controller gets the click first. The base class sees it only when the controller returns
     * false or is missing.
     */
    @Override
    public boolean processOptionClick(int optionId) {
        boolean result = false;

        if (appUrlController != null) {
            result = appUrlController.processOptionClick(optionId);
        }
        else {
            Logger.logNullReference("appUrlController", "webappurlactivity.processOptionClick");
        }

        if (!result) {
            return super.processOptionClick(optionId);
        }

        return result;
    }

    /**
     * One-line dump of the restored settings for logs; null strings print as "(null)".
     */
    @Override
    public String getDebugTag() {
        String theTag = "";
        String sElement = "no_element";

        if (element != null) {
            sElement = String.format("element=%d:%d", element.getKind(), element.getId());
        }

        theTag = String.format("WebAppUrlActivity>appTitle=%s;startUrl=%s;needToken=%s;needShowErrorDialog=%s;appElementName=%s;appElementAvatarUrl=%s;element=%s;backIconClose=%s;registerUserActivity=%s;element_captions_like_in_activity=%s;element_status_like_in_activity=%s;",
                StringUtils.orDefault(this.title, "(null)"),
                StringUtils.orDefault(startUrl, "(null)"),
                String.valueOf(needToken),
                String.valueOf(showErrorAsDialog),
                StringUtils.orDefault(elementName, "(null)"),
                StringUtils.orDefault(elementAvatarUrl, "(null)"),
                sElement,
                String.valueOf(backIsArrow),
                String.valueOf(registerUser),
                String.valueOf(elementCaptionsLikeInActivity),
                String.valueOf(elementStatusLikeInActivity)
        );

        return theTag;
    }

    /**
     * Returns false when there is no controller; otherwise it returns the controller's answer.
     */
    @Override
    public boolean ownSendLog() {
        boolean result = false;

        if (appUrlController != null) {
            result = appUrlController.ownSendLog();
        }
        else {
            Logger.logNullReference("appUrlController", "webAct.ownSendLog");
        }

        return result;
    }

    /**
     * When the base class has no custom action bar and an element is available, the default bar
     * view is hidden. It is replaced by an inflated header with photo, status, draft, alarm, name
     * and ex-status views, whose clickable parts route clicks to the controller. Otherwise the
     * view variables stay null and the controller receives nulls. The controller gets its views
     * before refreshActionBar and invalidateActionBar run, and the container is re-laid out last.
     */
    @Override
    public void invalidateActionBarForActivity() {
        super.invalidateActionBarForActivity();

        if (!hasCustomActionBar()) {
            View val_BaseLayout;
            ImageView val_BaseLeftImageView;
            ImageView val_BaseStatusView;
            ImageView val_BaseDraftView;
            ImageView val_BaseAlarmImageView;
            ImageView val_BaseTypingImageView;
            TextView val_userNameTextView;
            TextView val_userExStatusTextView;

            val_BaseTypingImageView = null;
            val_BaseLayout = null;
            val_BaseLeftImageView = null;
            val_BaseDraftView = null;
            val_BaseAlarmImageView = null;
            val_BaseStatusView = null;
            val_userNameTextView = null;
            val_userExStatusTextView = null;

            // All three base-class bar views must exist; otherwise the default bar stays as it is.
            if (isElementAvailable() && actionBarDefaultView != null && actionBarContainer != null && actionBarContent != null) {
                actionBarDefaultView.setVisibility(View.GONE);
                actionBarContainer.removeAllViews();

                val_BaseLayout = getInflater(this).inflate(R.layout.msg_form_action_bar_layout, null);

                LinearLayout val_BaseUserClickableLayout = (LinearLayout) val_BaseLayout.findViewById(R.id.AppBarUserClickableLayout);
                LinearLayout val_BaseUserLeftLayout = (LinearLayout) val_BaseLayout.findViewById(R.id.AppBarUserLeftLayout);
                LinearLayout val_BaseUserRightLayout = (LinearLayout) val_BaseLayout.findViewById(R.id.AppBarUserRightLayout);

                ImageButton val_BaseBackBtn = (ImageButton) val_BaseLayout.findViewById(R.id.AppBarBackBtn);

                // The header's own back button and typing animation start hidden.
                val_BaseBackBtn.setVisibility(View.GONE);

                val_BaseLeftImageView = (ImageView) val_BaseLayout.findViewById(R.id.AppBarUserPhoto);
                val_BaseStatusView = (ImageView) val_BaseLayout.findViewById(R.id.AppBarUserStatus);
                val_BaseDraftView = (ImageView) val_BaseLayout.findViewById(R.id.AppBarUserDraftImg);
                val_BaseAlarmImageView = (ImageView) val_BaseLayout.findViewById(R.id.AppBarUserAlarmAnimation);
                val_BaseTypingImageView = (ImageView) val_BaseLayout.findViewById(R.id.AppBarUserTypingAnimation);
                val_BaseTypingImageView.setVisibility(View.GONE);

                val_userNameTextView = (TextView) val_BaseLayout.findViewById(R.id.AppBarUserName);
                ViewUtils.applyFont(val_userNameTextView, this);

                ViewUtils.setTextColor(val_userNameTextView, AppSettings.getTitleColor());
                val_userNameTextView.setTypeface(val_userNameTextView.getTypeface(), Typeface.BOLD);

                // The controller, not this activity, receives clicks on the name and on both side
                // layouts.
                val_userNameTextView.setOnClickListener(appUrlController);

                val_userExStatusTextView = (TextView) val_BaseLayout.findViewById(R.id.AppBarUserExStatus);
                ViewUtils.applyFont(val_userExStatusTextView, this);

                ViewUtils.setTextColor(val_userExStatusTextView, AppSettings.getSubtitleColor());

                // The same padding goes on both sides of the content and on the left of the
                // container.
                int ivLeftDP = ViewUtils.dpToPx(5.0F, this);

                actionBarContent.setPadding(ivLeftDP, 0, ivLeftDP, 0);

                if (val_BaseUserLeftLayout != null) {
                    val_BaseUserLeftLayout.setOnClickListener(appUrlController);
                    // Both side layouts start hidden.
                    val_BaseUserLeftLayout.setVisibility(View.GONE);
                }

                if (val_BaseUserRightLayout != null) {
                    val_BaseUserRightLayout.setOnClickListener(appUrlController);
                    val_BaseUserRightLayout.setVisibility(View.GONE);
                }

                actionBarContainer.addView(val_BaseLayout);
                actionBarContainer.setVisibility(View.VISIBLE);

                actionBarContainer.setGravity(Gravity.CENTER_VERTICAL);

                actionBarContainer.setPadding(ivLeftDP, 0, 0, 0);
            }

            if (appUrlController != null) {
                // The three null arguments leave those controller slots empty for this screen.
                appUrlController.initActionBarViews(
                        actionBarDefaultView,
                        val_BaseLeftImageView, val_BaseStatusView, val_BaseDraftView,
                        val_BaseAlarmImageView, val_BaseTypingImageView,
                        null, null, null, val_userNameTextView, val_userExStatusTextView
                );
            }
            else {
                Logger.logNullReference("appUrlController", "webAct.invalidateActionBarForActivity - init");
            }

            refreshActionBar();
        }

        // Runs whether or not the custom header was built, so the controller also refreshes the
        // default bar.
        if (appUrlController != null) {
            appUrlController.invalidateActionBar();
        }
        else {
            Logger.logNullReference("appUrlController", "webAct.invalidateActionBarForActivity - invalidate");
        }

        if (actionBarContainer != null) {
            actionBarContainer.requestLayout();
            actionBarContainer.invalidate();
        }
    }

    /**
     * Returns false when there is no controller.
     */
    public boolean isElementAvailable() {
        if (appUrlController != null) {
            return appUrlController.isElementAvailable();
        }

        Logger.logNullReference("appUrlController", "webAct.elementAvailable");
        return false;
    }

    @Override
    public String getBackButtonIcon() {
        String result = null;

        // backIsArrow picks the arrow icon; otherwise the close icon is used.
        if (backIsArrow) {
            result = "@drawable;vmg_ic_arrow_back";
        }
        else {
            result = "@drawable;vmg_app_close";
        }

        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class sees every result first, then the controller.
        super.onActivityResult(requestCode, resultCode, data);

        if (appUrlController != null) {
            appUrlController.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Logger.logNullReference("appUrlController", "webAct.onActivityResult");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (appUrlController != null) {
            appUrlController.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        else {
            Logger.logNullReference("appUrlController", "webAct.onRequestPermissionsResult");
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed runs only when the controller returns false or is missing.
        boolean handled = false;

        if (appUrlController != null) {
            handled = appUrlController.onBackPressed();
        }
        else {
            Logger.logNullReference("appUrlController", "webAct.onBackPressed");
        }

        if (!handled) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // If the base class handles the message, the controller never sees it.
        if (super.handleMessage(msg)) return true;

        boolean result = false;

        if (appUrlController != null) {
            result = appUrlController.handleMessage(msg);
        }
        else {
            Logger.logNullReference("appUrlController", "webAct.handleMessage");
        }

        return result;
    }

    /**
     * Clicks that reach the activity itself do nothing.
     */
    @Override
    public void onClick(View view) {
    }

    /**
     * Matches on both kind and id; with no element it is always false.
     */
    public boolean isCurrentElement(int groupId, int elementId) {
        if (element == null) {
            return false;
        }

        return element.getKind() == groupId && element.getId() == elementId;
    }

    /**
     * Builds the four ids from the flag methods below; every other id is built by the base class.
     */
    @Override
    public OptionItem createOptionItem(int itemId) {
        switch (itemId) {
            case 10026:
            case 10027:
            case 10028:
            case 10029:
                boolean b1 = isOptionEnabled(itemId);
                boolean b2 = isOptionRequired(itemId);
                boolean b3 = isOptionSelectable(itemId);
                boolean b4 = isOptionSupported(itemId);

                return buildOptionItem(itemId, b1, b2, b3, null, null, false, false, false, b4);
        }

        return super.createOptionItem(itemId);
    }

    @Override
    public void collectOptionIds(ArrayList<Integer> appBarOptionIds) {
        // A null list is ignored. The ids are added in ascending order, the same priority order
        // the flag methods below use.
        if (appBarOptionIds == null) return;

        appBarOptionIds.add(10026);
        appBarOptionIds.add(10027);
        appBarOptionIds.add(10028);
        appBarOptionIds.add(10029);
    }

    /**
     * An id is required when any lower id of the four is visible. For example, 10029 is required
     * if 10026 is visible; 10026 is never required.
     */
    public boolean isOptionRequired(int itemId) {
        switch (itemId) {
            case 10027:
                return isOptionVisible(10026);
            case 10028:
                return isOptionVisible(10026) || isOptionVisible(10027);
            case 10029:
                return isOptionVisible(10026) || isOptionVisible(10027) || isOptionVisible(10028);
        }

        return false;
    }

    /**
     * An id is selectable when any higher id of the four is visible; 10029 never is.
     */
    public boolean isOptionSelectable(int itemId) {
        switch (itemId) {
            case 10026:
                return isOptionVisible(10027) || isOptionVisible(10028) || isOptionVisible(10029);
            case 10027:
                return isOptionVisible(10028) || isOptionVisible(10029);
            case 10028:
                return isOptionVisible(10029);
        }

        return false;
    }

    /**
     * 10026 is supported only when the element is a BlacklistUserItem; every other id counts as
     * supported.
     */
    public boolean isOptionSupported(int itemId) {
        switch (itemId) {
            case 10026:
                ContactItem element = getElement();
                return element != null && element instanceof BlacklistUserItem;
        }

        return true;
    }

    /**
     * Only the lowest visible id of the four is enabled. With 10026 hidden and 10027 and 10028
     * visible, 10027 is enabled and 10028 is not. Hidden ids and ids outside the four are never
     * enabled.
     */
    public boolean isOptionEnabled(int itemId) {
        boolean result = isOptionVisible(itemId);

        if (!result) {
            return false;
        }

        switch (itemId) {
            case 10026:
                return true;
            case 10027:
                return !isOptionVisible(10026);
            case 10028: {
                return !isOptionVisible(10026) && !isOptionVisible(10027);
            }
            case 10029: {
                return !isOptionVisible(10026) && !isOptionVisible(10027) && !isOptionVisible(10028);
            }
            default:
                return false;
        }
    }
}
