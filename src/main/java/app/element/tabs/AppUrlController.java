/*
 * Hosts a web page in an OwnWebView, with this controller handling everything around it. bindViews
 * must run first: it keeps the views, makes this object the click listener, and installs
 * PageClient, a chrome client for file choosing, the PageBridge and a download listener. start and
 * reload go through load, which hides the error panel and sets currentUrl; PageClient later
 * replaces currentUrl with the finished URL and reports main-frame failures to showError. The host
 * screen must forward activity results, permission results and handler messages to the matching
 * methods, which complete a pending file choice, a parked download or a sign-in step.
 */
package app.element.tabs;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.animation.AuthManager;
import app.animation.Log;
import contacts.ContactItem;
import helpers.LogSender;
import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.utils.OwnWebView;
import strings.StringUtils;

/**
 * A web page inside the app (a service's page, a link, the home page tab): loads the start URL in
 * the OwnWebView (with the session token when needToken), keeps links of the page's own URLs
 * (ownUrls, comma-separated prefixes) inside it and opens others in the browser (unless
 * openInApp), shows loading, an error panel (retry / network settings / send log), downloads, and
 * fills the screen's bar from the title and avatar providers. The page talks to the app through
 * window.AndroidApp.postMessage(text): the AuthListener answers a sign-in request, after which
 * message 195 (obj = URL with auth_token) loads the page signed in and 193 (obj = origin) tells
 * that there is no token. Options of the screen: 10026 the element's page, 10027 reload,
 * 10028 open in the browser, 10029 send the log.
 */
public class AppUrlController implements View.OnClickListener {

    public static final int OPTION_ELEMENT = 10026;
    public static final int OPTION_RELOAD = 10027;
    public static final int OPTION_BROWSER = 10028;
    public static final int OPTION_SEND_LOG = 10029;

    /**
     * Request codes that route results back here; onActivityResult and onRequestPermissionsResult
     * ignore every other code.
     */
    private static final int FILE_CHOOSER_REQUEST = 4101;
    private static final int DOWNLOAD_PERMISSION_REQUEST = 4102;

    /** Answers a message the page sent; true when it was handled. */
    public interface AuthListener {
        boolean handle(String message);
    }

    public interface AvatarProvider {
        Drawable getAvatar();
    }

    public interface TitleProvider {
        String getTitle();

        String getSubtitle();
    }

    /**
     * Set through StringUtils.orDefault with "" in the constructor and in setUrls; isOwnUrl,
     * isListedUrl and reload call string methods on them directly.
     */
    private String startUrl;
    private String ownUrls;
    /**
     * When non-empty it replaces startUrl in reload when forced or when nothing is shown yet;
     * start always loads startUrl.
     */
    private String savedUrl = "";
    private final String logTag;
    private final boolean needToken;
    private final boolean errorAsDialog;
    private final String title;
    private final ContactItem element;
    private final AuthListener authListener;
    private final AvatarProvider avatarProvider;
    private final TitleProvider titleProvider;
    private final boolean openInApp;
    /**
     * While false, handleMessage ignores every message, so a hidden tab does not react to sign-in
     * results.
     */
    private boolean active = true;

    private BaseActivity activity;
    private OwnWebView webView;
    private ScrollView errorLayout;
    private TextView errorCaption;
    private TextView errorText;
    private ImageView progressImage;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout downloadsLayout;
    private TextView downloadsText;
    private Button netSettingsButton;
    private Button sendLogButton;

    private ImageView barPhoto;
    private TextView barName;
    private TextView barStatus;

    /**
     * Set by load before the page arrives, then replaced by onPageFinished with the URL that
     * actually finished, for example after a redirect. It decides between the two reload branches
     * and whether the browser option is shown.
     */
    private String currentUrl = "";
    /**
     * Kept after the error panel is hidden; the log text and describe include it.
     */
    private String lastError = "";
    /**
     * At most one file choice is pending; onActivityResult answers it and clears it.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * A download waiting for the storage permission; a second download before the answer replaces
     * it.
     */
    private DownloadManager.Request pendingDownload;

    public AppUrlController(String startUrl, String ownUrls, String logTag, boolean needToken, boolean errorAsDialog,
                            String title, String elementName, String elementAvatarUrl, ContactItem element,
                            AuthListener authListener, AvatarProvider avatarProvider, TitleProvider titleProvider,
                            boolean statusLikeInActivity, boolean openInApp) {
        this.startUrl = StringUtils.orDefault(startUrl, "");
        this.ownUrls = StringUtils.orDefault(ownUrls, "");
        this.logTag = logTag;
        this.needToken = needToken;
        this.errorAsDialog = errorAsDialog;
        this.title = title;
        this.element = element;
        this.authListener = authListener;
        this.avatarProvider = avatarProvider;
        this.titleProvider = titleProvider;
        this.openInApp = openInApp;
    }

    /**
     * webView must not be null here because its methods are called directly. onClick tells every
     * listened view apart by identity.
     */
    public void bindViews(BaseActivity activity, OwnWebView webView, ScrollView errorLayout, ImageView errorImage,
                          TextView errorCaption, TextView errorText, Button retry, Button netSettings, Button sendLog,
                          ImageView progressImage, SwipeRefreshLayout swipeRefresh, LinearLayout downloadsLayout,
                          TextView downloadsText, ImageView downloadsClose, boolean unused,
                          View.OnClickListener screenListener, Button reload) {
        this.activity = activity;
        this.webView = webView;
        this.errorLayout = errorLayout;
        this.errorCaption = errorCaption;
        this.errorText = errorText;
        this.progressImage = progressImage;
        this.swipeRefresh = swipeRefresh;
        this.downloadsLayout = downloadsLayout;
        this.downloadsText = downloadsText;
        this.netSettingsButton = netSettings;
        this.sendLogButton = sendLog;
        // Missing views are skipped, so screens without a reload button or downloads strip can
        // pass null.
        for (View v : new View[]{retry, netSettings, sendLog, downloadsText, downloadsClose, reload}) {
            if (v != null) v.setOnClickListener(this);
        }
        if (downloadsLayout != null) downloadsLayout.setVisibility(View.GONE);
        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    reload(true);
                }
            });
        }
        webView.hostActivity = activity;
        webView.initialize();
        webView.setNeedToAutoAddToken(needToken);
        // the token goes to the service's addresses and the page's own URLs only
        webView.setOurUrlCheckerInterface(new OwnWebView.UrlCheckerInterface() {
            @Override
            public boolean isOurUrl(String url) {
                // Only the listed own URLs receive the token; unlike isOwnUrl, a URL that merely
                // starts with startUrl is not enough.
                return isListedUrl(url);
            }
        });
        webView.setWebViewClient(new PageClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // The callback is kept for onActivityResult. Returning true tells the WebView that
                // the app will answer this file request.
                fileCallback = callback;
                BaseActivity.startActivityForResultSafe(AppUrlController.this.activity, params.createIntent(),
                        FILE_CHOOSER_REQUEST, "auc:file_chooser");
                return true;
            }
        });
        // Under this name the page reaches the bridge as window.AndroidApp.
        webView.addJavascriptInterface(new PageBridge(), "AndroidApp");
        webView.setDownloadListener((url, userAgent, disposition, mimeType, length) -> download(url, disposition, mimeType));
    }

    /** Loads the start page. */
    public void start() {
        // Ignores savedUrl; only reload uses it.
        load(startUrl);
    }

    public void onResume() {
        if (webView != null) webView.onResume();
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** The page to show (the saved one, when there is one, is shown in its place) and the own URLs. */
    public void setUrls(String startUrl, String ownUrls, String savedUrl, Object unused) {
        this.startUrl = StringUtils.orDefault(startUrl, "");
        this.ownUrls = StringUtils.orDefault(ownUrls, "");
        this.savedUrl = StringUtils.orDefault(savedUrl, "");
    }

    /** Loads the page again: from its start (or saved) URL when forced or nothing is shown yet. */
    public void reload(boolean force) {
        if (webView == null) return;
        // With nothing shown yet, a reload that is not forced still loads from scratch, because
        // webView.reload would have no page to repeat.
        if (force || currentUrl.length() == 0) {
            load(savedUrl.length() > 0 ? savedUrl : startUrl);
        } else {
            showError(false, null);
            // Repeats whatever page is shown now, which may differ from the start URL after the
            // user followed links.
            webView.reload();
        }
    }

    private void load(String url) {
        // An empty start URL makes start and reload do nothing; the error panel stays as it was.
        if (webView == null || url == null || url.length() == 0) return;
        showError(false, null);
        Log.info(logTag, "load " + url);
        // Set before loading, so the browser option and the log already have the URL while the
        // page is loading.
        currentUrl = url;
        webView.loadUrl(url);
    }

    /** The URL shown now ("" before the first load). */
    public String getCurrentUrl() {
        return currentUrl;
    }

    public boolean isElementAvailable() {
        return element != null;
    }

    public boolean canSendLog() {
        return webView != null;
    }

    /** Sends the log of this page (its tag, URL and last error) to the server. */
    public boolean ownSendLog() {
        if (activity == null) return false;
        // The text is the tag, the current URL and the last error, joined on one line after a
        // "log:" header.
        LogSender.send(activity, String.format("log:\n%s url=%s error=%s", logTag, currentUrl, lastError), "лога",
                false, null, null);
        return true;
    }

    public String describe() {
        return String.format("AppUrlController>tag=%s;url=%s;error=%s", logTag, currentUrl, lastError);
    }

    // ---- the screen's options ----

    public String getOptionCaptionById(int optionId) {
        switch (optionId) {
            case OPTION_ELEMENT:
                return "Страница сервиса";
            case OPTION_RELOAD:
                return "Обновить";
            case OPTION_BROWSER:
                return "Открыть в браузере";
            case OPTION_SEND_LOG:
                return "Отправить лог";
            default:
                return null;
        }
    }

    public boolean isOptionVisible(int optionId) {
        switch (optionId) {
            case OPTION_ELEMENT:
                return element != null;
            case OPTION_RELOAD:
                return webView != null;
            case OPTION_BROWSER:
                return currentUrl.length() > 0;
            case OPTION_SEND_LOG:
                return canSendLog();
            default:
                return false;
        }
    }

    public boolean processOptionClick(int optionId) {
        // Invisible options are refused first, which also keeps OPTION_ELEMENT from calling getId
        // on a null element and the browser option from opening an empty URL.
        if (!isOptionVisible(optionId)) return false;
        switch (optionId) {
            case OPTION_ELEMENT:
                BaseActivity.openElement(activity, element.getId(), element.getKind());
                return true;
            case OPTION_RELOAD:
                reload(true);
                return true;
            case OPTION_BROWSER:
                BaseActivity.startTrackedActivity(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(currentUrl)),
                        "auc:browser " + currentUrl);
                return true;
            case OPTION_SEND_LOG:
                return ownSendLog();
            default:
                return false;
        }
    }

    // ---- the screen's bar ----

    public void initActionBarViews(View defaultView, ImageView photo, ImageView status, ImageView draft,
                                   ImageView alarm, ImageView typing, Object unused1, Object unused2, Object unused3,
                                   TextView name, TextView exStatus) {
        this.barPhoto = photo;
        this.barName = name;
        this.barStatus = exStatus;
        // This bar shows only the photo, name and subtitle; the other indicators are hidden.
        for (ImageView v : new ImageView[]{status, draft, alarm, typing}) {
            if (v != null) v.setVisibility(View.GONE);
        }
    }

    /** The bar shows the element (its title, subtitle and avatar) or, without one, the page's title. */
    public void invalidateActionBar() {
        if (activity == null) return;
        // The provider's title wins and the constructor's title is the fallback; without a bar
        // name view the activity's own title gets it, with "" in place of null.
        String barTitle = titleProvider != null ? titleProvider.getTitle() : null;
        if (barTitle == null) barTitle = title;
        if (barName == null) {
            activity.setActionBarTitle(StringUtils.orDefault(barTitle, ""));
            return;
        }
        barName.setText(barTitle);
        String subtitle = titleProvider != null ? titleProvider.getSubtitle() : null;
        if (barStatus != null) {
            barStatus.setText(subtitle);
            // The subtitle line takes no space when the provider has none.
            barStatus.setVisibility(StringUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
        }
        if (barPhoto != null) {
            Drawable avatar = avatarProvider != null ? avatarProvider.getAvatar() : null;
            barPhoto.setImageDrawable(avatar);
            // With no provider or no avatar the photo is hidden rather than left blank.
            barPhoto.setVisibility(avatar != null ? View.VISIBLE : View.GONE);
        }
    }

    // ---- results, back and messages ----

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes belong to the host screen. Clearing the callback afterwards makes
        // sure each file request is answered once.
        if (requestCode != FILE_CHOOSER_REQUEST || fileCallback == null) return;
        fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
        fileCallback = null;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != DOWNLOAD_PERMISSION_REQUEST || pendingDownload == null) return;
        // Only a granted permission enqueues the parked download; a refusal drops it. This path
        // does not show the downloads strip.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) enqueue(pendingDownload);
        pendingDownload = null;
    }

    /** Goes back in the page's history; false when there is none. */
    public boolean onBackPressed() {
        // Returning false lets the host screen handle back itself once the page has no history
        // left.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    public boolean handleMessage(Message msg) {
        // Every handled message carries a String in obj; messages without one, or arriving while
        // inactive or without an auth listener, are left to other handlers.
        if (!active || authListener == null || !(msg.obj instanceof String)) return false;
        switch (msg.what) {
            case 195:
                // obj is the signed-in URL; loading it also replaces currentUrl.
                load((String) msg.obj);
                return true;
            case 193:
                // Shows "Sign in to the app to open this page" and asks AuthManager to update.
                showError(true, "Войдите в приложение, чтобы открыть эту страницу");
                AuthManager.requestUpdate(false);
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onClick(View view) {
        // The order of the checks matters: the network settings and send-log buttons are Buttons
        // too, so they must be matched before the general Button branch.
        if (activity == null || view == null) return;
        if (view == downloadsText) {
            BaseActivity.startTrackedActivity(activity, new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS), "auc:downloads");
        } else if (view == barName || view == barPhoto) {
            processOptionClick(OPTION_ELEMENT);
        } else if (view == netSettingsButton) {
            BaseActivity.startTrackedActivity(activity, new Intent(Settings.ACTION_WIRELESS_SETTINGS), "auc:net_settings");
        } else if (view == sendLogButton) {
            ownSendLog();
        } else if (view instanceof Button) {
            // retry and reload
            reload(true);
        } else if (downloadsLayout != null) {
            // the downloads strip's close
            downloadsLayout.setVisibility(View.GONE);
        }
    }

    private void showError(boolean show, String text) {
        // The error text and warning are recorded only when showing; hiding keeps lastError for
        // the log.
        if (show) {
            lastError = StringUtils.orDefault(text, "");
            Log.warn(logTag, "page error " + currentUrl + ": " + lastError);
        }
        if (show && errorAsDialog && activity != null) {
            android.widget.Toast.makeText(activity, lastError, android.widget.Toast.LENGTH_LONG).show();
            // In dialog mode an error is shown as a toast only: the page stays visible and the
            // panel is not touched. Hiding still switches the panel and page below.
            return;
        }
        if (errorLayout != null) errorLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        if (webView != null) webView.setVisibility(show ? View.GONE : View.VISIBLE);
        if (show && errorCaption != null) errorCaption.setText("Не удалось открыть страницу");
        if (show && errorText != null) errorText.setText(lastError);
    }

    private boolean isOwnUrl(String url) {
        // && binds tighter than ||. The length check matters because every URL starts with an
        // empty startUrl and would otherwise count as own.
        return url.startsWith(startUrl) && startUrl.length() > 0 || isListedUrl(url);
    }

    /** One of the page's own URLs (ownUrls, comma-separated prefixes). */
    private boolean isListedUrl(String url) {
        for (String own : ownUrls.split(",")) {
            if (own.trim().length() > 0 && isUnder(url, own.trim())) return true;
        }
        return false;
    }

    /** The URL starts with the prefix; a prefix ending in the host name must not run on into a longer host. */
    private static boolean isUnder(String url, String own) {
        if (!url.startsWith(own)) return false;
        int hostStart = own.indexOf("://");
        if (hostStart < 0 || own.indexOf('/', hostStart + 3) >= 0 || url.length() == own.length()) return true;
        char next = url.charAt(own.length());
        return next == '/' || next == '?' || next == '#'
                || next == ':' && own.substring(hostStart + 3).equalsIgnoreCase(Uri.parse(url).getHost());
    }

    private void download(String url, String disposition, String mimeType) {
        // The name comes from the Content-Disposition header, the URL and the MIME type, and is
        // used for the file in the public Downloads folder.
        String name = URLUtil.guessFileName(url, disposition, mimeType);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setMimeType(mimeType)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
        // Below API 29 writing to the public Downloads folder needs WRITE_EXTERNAL_STORAGE.
        // Without it the request is parked and onRequestPermissionsResult finishes it.
        if (Build.VERSION.SDK_INT < 29 && ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingDownload = request;
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    DOWNLOAD_PERMISSION_REQUEST);
            return;
        }
        enqueue(request);
        if (downloadsLayout != null && downloadsText != null) {
            downloadsText.setText(String.format("Загружается %s. Открыть загрузки", name));
            downloadsLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Needs the bound activity for the system DownloadManager.
     */
    private void enqueue(DownloadManager.Request request) {
        ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }

    private class PageClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            // With openInApp every link stays in the view. Otherwise only own URLs stay, and
            // others go to an outside app, with true cancelling the in-view load.
            if (openInApp || isOwnUrl(url)) return false;
            BaseActivity.startTrackedActivity(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), "auc:external " + url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
            if (progressImage != null) progressImage.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Keeps currentUrl in step with in-page navigation and redirects, which load never
            // sees.
            currentUrl = url;
            if (progressImage != null) progressImage.setVisibility(View.GONE);
            // Ends the pull-to-refresh spinner that onRefresh started.
            if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame failures show the error panel; failed images or scripts leave the
            // page as it is.
            if (request.isForMainFrame()) showError(true, String.valueOf(error.getDescription()));
        }
    }

    /** What the page calls as window.AndroidApp. */
    private class PageBridge {
        @JavascriptInterface
        public void postMessage(final String message) {
            // JavaScript bridge calls arrive off the UI thread, so the listener is run on it. Its
            // true/false result is not used here.
            if (authListener == null || activity == null) return;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    authListener.handle(message);
                }
            });
        }
    }
}
