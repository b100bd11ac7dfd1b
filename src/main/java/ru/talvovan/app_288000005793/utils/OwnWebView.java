package ru.talvovan.app_288000005793.utils;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The app's WebView: links open inside it unless the screen's UrlProcessedInterface takes them
 * (processUrl returns true). With auto-add-token on, the loaded URLs that are ours (the service's,
 * under the base URL, or those the screen's UrlCheckerInterface owns) carry the session's token.
 */
public class OwnWebView extends WebView {

    /** A screen's check of the URLs: its own ones, besides the service's. */
    public interface UrlCheckerInterface {
        default boolean isOurUrl(String url) {
            return false;
        }
    }

    public interface UrlProcessedInterface {
        boolean processUrl(String url);
    }

    public Activity hostActivity;
    private UrlCheckerInterface urlChecker;
    private UrlProcessedInterface urlProcessed;
    private boolean needToAutoAddToken = false;

    public OwnWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize() {
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (urlProcessed != null && urlProcessed.processUrl(url)) return true;
                loadUrl(url);
                return true;
            }
        });
    }

    @Override
    public void loadUrl(String url) {
        String token = app.core.Session.getToken();
        if (needToAutoAddToken && token.length() > 0 && isOurUrl(url))
            url += (url.contains("?") ? "&" : "?") + "token=" + android.net.Uri.encode(token);
        super.loadUrl(url);
    }

    /** The service's URL (under the base URL) or one the screen's checker owns. */
    public boolean isOurUrl(String url) {
        String base = app.animation.SettingsStore.getBaseUrl();
        return base.length() > 0 && url.startsWith(logging.Logger.normalizeBaseUrl(base))
                || urlChecker != null && urlChecker.isOurUrl(url);
    }

    public void setOurUrlCheckerInterface(UrlCheckerInterface urlChecker) {
        this.urlChecker = urlChecker;
    }

    public void setUrlProcessedInterface(UrlProcessedInterface urlProcessed) {
        this.urlProcessed = urlProcessed;
    }

    public void setNeedToAutoAddToken(boolean needToAutoAddToken) {
        this.needToAutoAddToken = needToAutoAddToken;
    }
}
