/*
 * Fills the About screen from the package's own data and wires its rows. The site row and the
 * store row each open a URI through an ACTION_VIEW intent, and the tech-info text starts
 * TechInfoActivity. bindViews must run first, because initialize and loadContent act only on the
 * views it stored and skip any that are null. loadContent sets the label, the icon, a fixed
 * description, the version and the captions of the rows.
 */
package app.element.tabs;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import listeners.ElementClickListener;

import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.TechInfoActivity;

/**
 * The About screen's controller: shows the app's name, icon, description and version, and the
 * update rows (the web site, the store page) and the tech-info row, each opening what it names.
 */
public class RepresentationController {

    /** Callbacks of the screen; the About screen needs none. */
    public interface ControllerListener {
    }

    private final BaseActivity activity;
    private final ElementClickListener elementClickListener;
    private final ControllerListener controllerListener;

    private TextView nameView, descView, versionView, upgradeText, techText, upgradeFromMarketText;
    private ImageView iconView;
    private LinearLayout upgradeLayout, upgradeFromMarketLayout;

    public RepresentationController(BaseActivity activity, ElementClickListener elementClickListener, ControllerListener controllerListener) {
        this.activity = activity;
        this.elementClickListener = elementClickListener;
        this.controllerListener = controllerListener;
    }

    public void bindViews(TextView name, ImageView icon, TextView desc, TextView version,
                          ImageView upgradeImg, TextView upgradeText, LinearLayout upgradeLayout,
                          ScrollView scrollView, ImageView techImg, TextView techText,
                          ImageView playMarketIconImg, ImageView upgradeFromMarketImg,
                          TextView upgradeFromMarketText, LinearLayout upgradeFromMarketLayout) {
        this.nameView = name;
        this.iconView = icon;
        this.descView = desc;
        this.versionView = version;
        this.upgradeText = upgradeText;
        this.upgradeLayout = upgradeLayout;
        this.techText = techText;
        this.upgradeFromMarketText = upgradeFromMarketText;
        this.upgradeFromMarketLayout = upgradeFromMarketLayout;
    }

    public void initialize() {
        // Each listener is attached only if bindViews received that view, so a layout without the
        // row simply lacks the action.
        if (upgradeLayout != null) {
            upgradeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the base URL from SettingsStore in whichever app handles it, through
                    // openUri.
                    openUri(app.animation.SettingsStore.getBaseUrl());
                }
            });
        }
        if (upgradeFromMarketLayout != null) {
            upgradeFromMarketLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Built from getPackageName, so the store page always refers to the installed
                    // package.
                    openUri("market://details?id=" + activity.getPackageName());
                }
            });
        }
        if (techText != null) {
            techText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.startActivity(new Intent(activity, TechInfoActivity.class));
                }
            });
        }
    }

    public void loadContent() {
        ApplicationInfo appInfo = activity.getApplicationInfo();
        if (nameView != null) nameView.setText(activity.getPackageManager().getApplicationLabel(appInfo));
        // An icon id of 0 means the application declares no icon resource, so the view keeps its
        // current image.
        if (iconView != null && appInfo.icon != 0) iconView.setImageResource(appInfo.icon);
        if (descView != null) descView.setText("Контакты, метки, сообщения, форумы и сервисы в одном приложении.");
        String version = "?";
        // If the package lookup throws, version stays "?" and the label reads "Версия ?".
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // versionName followed by versionCode in brackets, e.g. "2.1 (57)".
            version = info.versionName + " (" + info.versionCode + ")";
        } catch (Exception e) {
            // the version stays "?"
        }
        if (versionView != null) versionView.setText("Версия " + version);
        if (upgradeText != null) upgradeText.setText("Скачать новую версию с сайта");
        if (upgradeFromMarketText != null) upgradeFromMarketText.setText("Обновить из Play Маркет");
        if (techText != null) techText.setText("Техническая информация");
    }

    private void openUri(String uri) {
        // ACTION_VIEW lets the system choose an app for the URI; when none can handle it,
        // startActivity throws and the catch logs a warning instead of letting the screen crash.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (Exception e) {
            app.animation.Log.warn("ABOUT", "no viewer for " + uri);
        }
    }

    /**
     * Returns false, so messages are never consumed here.
     */
    public boolean handleMessage(Message msg) {
        return false;
    }

    /**
     * No request codes are handled, so results are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Does nothing on resume; loadContent is not run again here.
     */
    public void onResume() {
    }
}
