/*
 * Hosts a homepage tab that shows either a list of links or an embedded web page, depending on the
 * login state. When Logger.isAuthEnabled() is true, updateState reads AuthManager's state;
 * otherwise it reads LegacySession. It then toggles the two layouts and either resets
 * LinksController with a decoded image or passes URLs to AppUrlController. The appUrlActive flag,
 * set at the end of updateState, decides whether back presses, activity results, messages, log
 * sending and describe go to the web controller. initViews, run from onCreateView, creates both
 * controllers, and the web branch of updateState uses appUrlController directly, so views must be
 * bound before that branch runs.
 */
package app.marks;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.animation.AuthManager;
import app.animation.BundleUtils;
import app.animation.ImageUtils;
import app.animation.LegacySession;
import app.element.tabs.AppUrlController;
import app.element.tabs.LinksController;

import contacts.ContactItem;
import logging.Logger;
import strings.StringUtils;

import ru.talvovan.app_288000005793.ContactsMainMenuActivity;
import ru.talvovan.app_288000005793.R;
import ru.talvovan.app_288000005793.utils.OwnWebView;

/* Homepage tab: shows either the links list or the app web page. */

public class TalvovanHomepageFragment extends BaseMarksFragment implements
        View.OnClickListener {

    /**
     * Guards initViews so controllers are created and bound only once per inflated root;
     * onCreateView resets it to false before binding a freshly inflated view.
     */
    private boolean viewsBound = false;

    /**
     * Set in initViews; updateState toggles its visibility, and updateLinksVisibility reads that
     * visibility to decide whether to refresh the links.
     */
    private LinearLayout linksLayout = null;
    private LinearLayout appUrlLayout = null;

    /**
     * True only after updateState chose the web page; every delegating method checks it together
     * with a non-null appUrlController.
     */
    private boolean appUrlActive = false;
    private LinksController linksController = null;
    private AppUrlController appUrlController = null;

    private boolean isFirstLoad = false; // для appUrlController

    private String tabName;

    /**
     * URL chosen by the previous updateState, compared with the new one so the page reloads only
     * when the URL changes; "" when links or nothing were shown.
     */
    private String lastUrl = "";
    private String pendingUrl = "";
    private String currentUrl = "";
    private ContactItem pendingUpdate = null;
    private String appUrl = null;

    public int loadState = 0;

    public TalvovanHomepageFragment() { }

    /**
     * Also returned by getScreenName, so the screen name and the tab id are the same string.
     */
    public static String getTabId() { return "main:brandhomepage"; }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param tabName name of the tab
     * @return A new instance of fragment TalvovanHomepageFragment.
     */
    public static TalvovanHomepageFragment newInstance(String tabName) {
        // The tab name travels in the arguments under "tab_name", which initViews reads back
        // through getArgsOrDefault.
        TalvovanHomepageFragment fragment = new TalvovanHomepageFragment();
        Bundle args = new Bundle();
        args.putString("tab_name", tabName);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only the web controller can answer; in links mode, or before binding, the call is logged and
     * the result is false.
     */
    public boolean canSendLog() {
        if (appUrlActive && appUrlController != null) return appUrlController.canSendLog();
        Logger.log("appUrlController", "brand.sendOwnLog");
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // Each resume reports the event and recomputes which view to show, so login changes made
        // elsewhere appear when the tab returns.
        super.onResume();
        ((ContactsMainMenuActivity) getActivity()).onTabEvent(tabName, "talvovan_homepage_resume");
        updateState();
        if (Logger.isAuthEnabled()) AuthManager.requestUpdate(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        ((ContactsMainMenuActivity) getActivity()).onTabEvent(tabName, "talvovan_homepage_start");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void saveState(Bundle outState) {
        // Only the tab name is persisted: a null name is stored as "", and any exception is
        // swallowed so saving never fails the caller.
        if (outState == null) return;
        try {
            BundleUtils.putString(outState, "tab_name", StringUtils.orDefault(tabName, ""));
        } catch (Exception e) { }
    }

    @Override
    protected void restoreStateFrom(Bundle savedInstanceState) {
        super.restoreStateFrom(savedInstanceState);
        if (savedInstanceState == null) return;
        BundleUtils.BundleValue bundleValue = null;
        // The current tabName is passed as the default, and the field is overwritten only when the
        // key was actually found.
        bundleValue = BundleUtils.readString(savedInstanceState, "tab_name", tabName);
        if (bundleValue != null && bundleValue.found) tabName = bundleValue.value;
    }

    @Override
    public String getScreenName() {
        return getTabId();
    }

    @Override
    public String describe() {
        StringBuilder sb = new StringBuilder();
        // Without an active web page the result is just "TalvovanHomepageFragment>".
        if (appUrlActive && appUrlController != null) sb.append(appUrlController.describe());
        return String.format("TalvovanHomepageFragment>%s", sb.toString());
    }

    @Override
    public void onClick(View view) { }

    @Override
    public boolean shouldInterceptBack() {
        // In web mode the controller gets the first chance and a consumed press returns true;
        // otherwise the base class decides.
        if (appUrlActive && appUrlController != null) {
            if (appUrlController.onBackPressed()) return true;
        } else Logger.log("appUrlController", "brand.handleBackPressed");
        return super.shouldInterceptBack();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class sees each message first; with auth enabled, message 185 recomputes the
        // view but returns false, leaving it unconsumed.
        if (super.handleMessage(msg)) return true;
        if (Logger.isAuthEnabled()) {
            if (msg.what == 185) {
                updateState();
                return false;
            }
        }
        // In links mode, message 86 always refreshes the links but is consumed only when msg.obj
        // is a String equal to appUrl; then the image is decoded again and set. Any other object
        // falls through and returns false.
        if ((!appUrlActive)) {
            if (msg.what == 86) {
                // картинка загружена: обновим, если это наша
                if (linksController != null) linksController.update(false);
                if (appUrl != null && msg.obj != null) {
                    String url = null;
                    if (msg.obj instanceof String) url = (String) msg.obj;
                    if (url != null && url.equals(appUrl)) {
                        if (linksController != null) {
                            Bitmap b = ImageUtils.decodeBitmap(null, appUrl);
                            linksController.setImage(b);
                        }
                        return true;
                    }
                }
            }
        } else {
            // In web mode every message the base class did not consume is forwarded, and the
            // controller's answer is returned.
            if (appUrlActive && appUrlController != null) return appUrlController.handleMessage(msg);
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (appUrlActive && appUrlController != null) appUrlController.onActivityResult(requestCode, resultCode, data);
        else Logger.log("appUrlController", "brand.onActivityResult");
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // A fresh inflation resets viewsBound before initViews, so the new root gets its own
        // controllers instead of being skipped by the guard.
        if (getCachedView() == null) {
            View rootView = inflater.inflate(
                    R.layout.fragment_talvovan_homepage, container, false
            );
            viewsBound = false;
            setCachedView(rootView);
            initViews(rootView, savedInstanceState);
        } else removeCachedView();
        return getCachedView();
    }

    private void updateState() {
        // appUrl is cleared on each call, so an image URL from an earlier state is not reused when
        // the new state supplies none.
        appUrl = null;
        String url = "";
        String savedUrl = "";
        boolean showLinks = false;
        boolean showWebView = false;
        if (Logger.isAuthEnabled()) {
            AuthManager.AuthState authState = AuthManager.getState();
            // Stays -1 when there is no state, which hides both layouts.
            int authStatus = -1;
            if (authState != null) {
                authStatus = authState.getStatus();
                appUrl = authState.getImageUrl();
                savedUrl = authState.getSavedUrl();
            }
            // Status 0 shows links; status 1 shows the web page if the app URL is non-empty, else
            // links (status 1 with "" gives links); -1 and any other value show neither.
            switch (authStatus) {
                case -1: {
                    break;
                }
                case 0: {
                    showLinks = true;
                    break;
                }
                case 1: {
                    url = authState.getAppUrl();
                    if (url.length() > 0) showWebView = true;
                    else showLinks = true;
                    break;
                }
                default: {
                    break;
                }
            }
        } else {
            // In the legacy branch links take priority over the app URL, and the URL itself is
            // still read from AuthManager's state.
            if (LegacySession.isActive()) {
                if (LegacySession.showsLinks()) showLinks = true;
                else if (LegacySession.hasAppUrl()) {
                    showWebView = true;
                    url = AuthManager.getState().getAppUrl();
                }
                appUrl = LegacySession.getImageUrl();
            }
        }
        // The layouts are null until initViews has run, so visibility is only changed when they
        // exist.
        if (linksLayout != null) linksLayout.setVisibility(showLinks ? View.VISIBLE : View.GONE);
        if (appUrlLayout != null)
            appUrlLayout.setVisibility(showWebView ? View.VISIBLE : View.GONE);
        // The links list is cleared, then given the bitmap decoded from appUrl, or null when there
        // is no image URL.
        if (showLinks) {
            if (linksController != null) {
                linksController.clear();
                Bitmap b = null;
                if (appUrl != null) b = ImageUtils.decodeBitmap(null, appUrl);
                linksController.setImage(b);
            }
        } else if (showWebView) {
            // URLs are passed on every web update, but reload(true) runs only on a change: web
            // "A", then links (lastUrl becomes ""), then web "A" again reloads, because "" differs
            // from "A".
            appUrlController.setUrls(url, "", savedUrl, null);
            if (!url.equals(lastUrl)) appUrlController.reload(true);
        }
        lastUrl = url;
        pendingUrl = ""; // очистим
        currentUrl = savedUrl;
        pendingUpdate = null; // очистим
        // Set last, so delegation switches only after both layouts and controllers reflect the new
        // mode.
        appUrlActive = showWebView;
        ((ContactsMainMenuActivity) getActivity()).onTabEvent(tabName, "talvovan_homepage_reload");
    }

    public void initViews(View view, Bundle savedInstanceState) {
        // Returns early when already bound or when there is no view, which keeps the controllers
        // from being created twice.
        if (viewsBound) return;
        if (view == null) return;
        // The tab name comes from the saved state or the arguments and defaults to "" when the key
        // is absent.
        Bundle args = getArgsOrDefault(savedInstanceState);
        if (args != null) {
            tabName = BundleUtils.getString(args, "tab_name", "");
        }
        // Set before the controller is built, because the flag is passed as the constructor's last
        // argument.
        isFirstLoad = true;
        linksLayout = (LinearLayout) view.findViewById(
                R.id.fragmentTalvovanHomepageLinksLayout
        );
        appUrlLayout = view.findViewById(
                R.id.fragmentTalvovanHomepageAppUrlLayout
        );

        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(
                R.id.fragmentTalvovanHomepageAppUrlLayoutSwipeRefreshLayout
        );
        OwnWebView webView = view.findViewById(
                R.id.fragmentTalvovanHomepageAppUrlLayoutWebView
        );
        ScrollView errorLayout = view.findViewById(
                R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorLayout
        );
        ImageView err_icon = view.findViewById(
                R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorImg
        );
        TextView err_caption = view.findViewById(
                R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorCaptionText
        );
        TextView err_msg = view.findViewById(
                R.id.fragmentTalvovanHomepageAppUrlLayoutWebErrorText
        );
        Button btnRetry = view.findViewById(
                R.id.fragmentTalvovanHomepageAppUrlLayoutWebBtnRetry
        );
        Button btnSettings = view.findViewById(
                R.id.fragmentTalvovanHomepageAppUrlLayoutWebBtnNetSettings
        );
        Button btnSendLog = view.findViewById(
                R.id.fragmentTalvovanHomepageAppUrlLayoutWebBtnSendLog
        );
        ImageView progressImageView = view.findViewById(
                R.id.fragmentTalvovanHomepageAppUrlLayoutProgressImageView
        );
        // The progress image and the error panel start hidden; the web controller receives both
        // and manages them from then on.
        if (progressImageView != null) {
            progressImageView.setVisibility(View.GONE);
        }
        errorLayout.setVisibility(View.GONE);

        // The web controller is built for the "STARTPAGE" screen, activated, and bound to the web
        // view, error widgets, buttons, progress image and pull-to-refresh layout, with this
        // fragment among the arguments.
        appUrlController = new AppUrlController(
                "", "", "STARTPAGE", true, false, "",
                null, null, null, null, null,
                null, false, isFirstLoad
        );
        appUrlController.setActive(true);
        appUrlController.bindViews(
                getMainActivity(),
                webView,
                errorLayout,
                err_icon,
                err_caption,
                err_msg,
                btnRetry,
                btnSettings,
                btnSendLog,
                progressImageView,
                swipeRefreshLayout,
                null, null, null,
                false,
                this,
                null
        );
        linksController = new LinksController();
        // This local looks up the same id as the field set above, so both refer to the same view.
        LinearLayout linksLayout = view.findViewById(R.id.fragmentTalvovanHomepageLinksLayout);
        ScrollView linksScrollView = view.findViewById(R.id.fragmentTalvovanHomepageLinksScrollView);
        LinearLayout linksInnerLayout = view.findViewById(R.id.fragmentTalvovanHomepageLinksInnerLayout);
        LinearLayout linksCaptionLayout = view.findViewById(R.id.fragmentTalvovanHomepageLinksUrlsCaptionsLayout);
        linksController.bindViews(getMainActivity(), linksLayout, linksScrollView, linksInnerLayout, linksCaptionLayout);

        // логин-кнопка
        LinearLayout loginBtnLayout = view.findViewById(R.id.fragmentTalvovanHomepageLoginBtnLayout);
        TextView loginBtnText = view.findViewById(R.id.fragmentTalvovanHomepageLoginBtnText);
        // The login button is hidden whenever both of its views are present.
        if (loginBtnLayout != null && loginBtnText != null) loginBtnLayout.setVisibility(View.GONE);

        ((ContactsMainMenuActivity) getActivity()).onTabEvent(tabName, "talvovan_homepage_create");
        // Set only after every lookup and binding has finished.
        viewsBound = true;
    }

    /**
     * Refreshes the links only while the links layout is visible and the controller holds at least
     * one link, and passes force through unchanged.
     */
    public void updateLinksVisibility(boolean force) {
        if (linksLayout == null) return;
        if (linksLayout.getVisibility() == View.GONE) return;
        if (linksController == null) return;
        if (linksController.linkCount == 0) return;
        linksController.update(force);
    }

}
