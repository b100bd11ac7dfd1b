/*
 * Shows a WebDAV file listing by handing the work to a WebDavController built in onCreate.
 * onCreate reads the start URL, current URL, page history and setting index from the restored
 * bundle, resolves the URLs through WebDavHelper, looks up the layout's views and passes them to
 * the controller. It finishes early when WebDAV is disabled, the index is negative or no start URL
 * resolves. Lifecycle, message, back, configuration and permission callbacks are forwarded to the
 * controller, and saveState writes the same four keys that onCreate reads, so the listing position
 * survives recreation.
 */
package ru.talvovan.app_288000005793;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import logging.Logger;
import controllers.WebDavController;
import strings.StringUtils;
import app.animation.BundleUtils;
import helpers.PermissionHelper;
import app.animation.WebDavHelper;

import java.util.Stack;

public class WebDavPublicFilesActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Created only at the end of onCreate, after every early-finish check has passed, so it stays
     * null when the activity finished early; most callbacks null-check it for that reason.
     */
    private WebDavController webDavController;

    @Override
    public void initCaption() {
        super.initCaption();
        String caption = StringUtils.getString(this, R.string.web_dav_public_files_caption);
        setActionBarTitle(caption);
        updateActionBar();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class gets the first chance at a message; the controller only sees messages the
        // base left unhandled, and false is returned when there is no controller.
        if (super.handleMessage(msg)) {
            return true;
        }
        if (webDavController != null) {
            return webDavController.handleMessage(msg);
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Activity results go to PermissionHelper only while WebDAV is enabled, and the controller
        // is passed along so it can react to the outcome.
        if (WebDavHelper.isEnabled()) {
            PermissionHelper.handleActivityResult(requestCode, resultCode, data, webDavController);
        }
    }

    @Override
    public void onBackPressed() {
        // Stays false when there is no controller, so the default back behaviour then runs after
        // the warning is logged.
        boolean processed = false;
        if (webDavController != null) {
            processed = webDavController.handleBackPressed();
        } else {
            Logger.warn("webDavPublicFilesController", "webDavPublicFilesActivity.onBackPressed");
        }
        // When the controller reports the back press as consumed, the activity stays open.
        if (processed) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
      super.onConfigurationChanged(config);
      if (webDavController != null) {
          webDavController.onConfigurationChanged();
      }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater layoutInflater = getInflater(this);
        // The layout must be set before the findViewById lookups below, or they would find
        // nothing.
        setContentView(layoutInflater.inflate(R.layout.activity_webdav_public_files_layout, null));
        // With no saved state params can be null; settingIndex then stays -1 and the activity
        // finishes at the index check, unless the WebDAV check finishes it first.
        Bundle params = restoreBundle(savedInstanceState);
        String startUrl = null, currentUrl = null;
        Stack<String> pagesHistory = null;
        int settingIndex = -1;
        if (params != null) {
          startUrl = BundleUtils.getString(params, "WEBDAV_PUBLIC_FILES_START_URL", null);
          // A missing current URL falls back to the start URL, so a first launch opens at the
          // start.
          currentUrl = BundleUtils.getString(params, "WEBDAV_PUBLIC_FILES_CURRENT_URL", startUrl);
          // A missing history is read as an empty string before parsing.
          String pagesHistoryStr = BundleUtils.getString(params, "WEBDAV_PUBLIC_FILES_PAGES_HISTORY", "");
          pagesHistory = StringUtils.parseHistory(pagesHistoryStr);
          settingIndex = BundleUtils.getInt(params, "WEBDAV_PUBLIC_FILES_WEBDAV_SETTING_INDEX", -1);
        }
        // These checks run after the bundle is read, and each one returns before any view or
        // controller is set up.
        if (!WebDavHelper.isEnabled()) {
            finish();
            return;
        }
        if (settingIndex < 0) {
            finish();
            return;
        }
        // The saved start URL is resolved against the setting at settingIndex; a null result ends
        // the activity because the controller needs a start URL.
        startUrl = WebDavHelper.getSettingUrl(startUrl, settingIndex);
        if (startUrl == null) {
            finish();
            return;
        }
        // The current URL is resolved the same way but is not checked for null before it reaches
        // the controller.
        currentUrl = WebDavHelper.getSettingUrl(currentUrl, settingIndex);

        LinearLayout listTotalLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesListTotalLayout);
        LinearLayout listViewLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesListViewLayout);
        LinearLayout upFolderLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesListViewUpFolderLayout);
        LinearLayout moveLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesListViewCopyMoveLayout);
        ListView itemsListView = (ListView) findViewById(R.id.webdavPublicFilesListView);
        LinearLayout noItemsLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesNoItemsLayout);
        LinearLayout noItemsCaptionLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesNoItemsCaptionLayout);
        TextView noItemsCaptionText = (TextView) findViewById(R.id.webdavPublicFilesNoItemsCaptionText);
        TextView currentTabCaptionText = (TextView) findViewById(R.id.webdavPublicFilesCurrentTabCaptionText);
        ImageView menuBtn = (ImageView) findViewById(R.id.webdavPublicFilesMenuBtn);
        LinearLayout noFilesLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesNoFilesLayout);
        LinearLayout noFilesCaptionTextLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesNoFilesCaptionTextLayout);
        TextView noFilesCaptionText = (TextView) findViewById(R.id.webdavPublicFilesNoFilesCaptionText);
        RelativeLayout uploadFileImgLayout = (RelativeLayout) findViewById(R.id.webdavPublicFilesUploadFileImgLayout);
        ImageView uploadFileImgButton = (ImageView) findViewById(R.id.webdavPublicFilesUploadFileImg);
        LinearLayout preloaderLayout = (LinearLayout) findViewById(R.id.webdavPublicFilesPreloaderLayout);
        ImageView preloaderImgView = (ImageView) findViewById(R.id.webdavPublicFilesPreloaderImageView);

        String deviceId = WebDavHelper.getDeviceId();
        webDavController = new WebDavController(this, deviceId, startUrl, currentUrl, pagesHistory, null, null, -1, -1, -1);
        // The controller receives the views only after it is constructed, so this call must follow
        // the constructor.
        webDavController.setViews(listTotalLayout, listViewLayout, upFolderLayout, moveLayout, itemsListView, noItemsLayout, noItemsCaptionLayout, noItemsCaptionText, currentTabCaptionText, menuBtn, noFilesLayout, noFilesCaptionTextLayout, noFilesCaptionText, uploadFileImgLayout, uploadFileImgButton, preloaderLayout, preloaderImgView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webDavController != null) {
            webDavController.onPause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (WebDavHelper.isEnabled()) {
            if (PermissionHelper.handlePermissionResult(requestCode, permissions, grantResults, this)) {
                return;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webDavController != null) {
            webDavController.onResume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (webDavController != null) {
            webDavController.onStart();
        }
    }

    @Override
    public void saveState(Bundle outState) {
        // A null bundle is ignored, leaving nothing saved.
        if (outState == null) {
            return;
        }
        String startUrl = null;
        String currentUrl = null;
        Stack<String> pagesHistory = null;
        int settingIndex = -1;
        if (webDavController != null) {
            startUrl = webDavController.startUrl;
            currentUrl = webDavController.currentUrl;
            pagesHistory = webDavController.pagesHistory;
            // The index is written only when the controller reports it has one; otherwise -1 is
            // saved, which makes onCreate finish when the activity is restored.
            if (webDavController.hasSettingIndex) {
                settingIndex = webDavController.settingIndex;
            }
        }
        // Any exception while writing the bundle is caught here, so saving state never throws out
        // of this method.
        try {
            // Null URLs are stored as empty strings.
            BundleUtils.putString(outState, "WEBDAV_PUBLIC_FILES_START_URL", StringUtils.orDefault(startUrl, ""));
            BundleUtils.putString(outState, "WEBDAV_PUBLIC_FILES_CURRENT_URL", StringUtils.orDefault(currentUrl, ""));
            String pagesHistoryStr = StringUtils.joinHistory(pagesHistory);
            BundleUtils.putString(outState, "WEBDAV_PUBLIC_FILES_PAGES_HISTORY", pagesHistoryStr);
            BundleUtils.putInt(outState, "WEBDAV_PUBLIC_FILES_WEBDAV_SETTING_INDEX", settingIndex);
        } catch (Exception e) {
        }
    }

    @Override
    public String describeState() {
        String startUrl = null;
        String currentUrl = null;
        if (webDavController != null) {
            startUrl = webDavController.startUrl;
            currentUrl = webDavController.currentUrl;
        }
        // Missing values print as "(null)", e.g.
        // "WebDavPublicFilesActivity>startUrl=(null);currentUrl=(null);" when no controller
        // exists.
        String s = String.format("WebDavPublicFilesActivity>startUrl=%s;currentUrl=%s;", StringUtils.orDefault(startUrl, "(null)"), StringUtils.orDefault(currentUrl, "(null)"));
        return s;
    }
}
