/*
 * Shows the about-application screen, with the app name, icon, description, version, upgrade rows
 * and a technical-info block. The activity itself only looks up views. onCreate finds them, hides
 * the technical layout, and hands the views to a RepresentationController through bindViews,
 * initialize and loadContent, in that order. Afterwards messages, activity results and resume
 * events are forwarded to that controller. If it is still null, each forward only logs a warning.
 */
package ru.talvovan.app_288000005793;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.element.tabs.RepresentationController;

import contacts.ContactItem;

import listeners.ElementClickListener;

import logging.Logger;

import strings.StringUtils;

import ru.talvovan.app_288000005793.utils.TextViewWithCustomDraw;

public class AboutApplicationActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set once in onCreate; before that the forwarding methods fall back to logging.
     */
    private RepresentationController representationController;

    /**
     * Static so the key can be read without an instance; getScreenKey() returns the same value for
     * this screen.
     */
    public static String getPageKey() {
        return "about_application";
    }

    @Override
    public String getScreenKey() {
        return getPageKey();
    }

    @Override
    public String getLogTag() {
        return "AboutApplicationActivity";
    }

    @Override
    public void setupActionBar() {
        super.setupActionBar();

        setActionBarTitle(StringUtils.getString(this, R.string.action_about_application));

        setupActionBarItems();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class gets the message first; the controller sees it only when the base did not
        // handle it.
        if (super.handleMessage(msg)) {
            return true;
        }

        if (representationController != null) {
            return representationController.handleMessage(msg);
        } else {
            Logger.warn("aboutApplicationRepresentationController", "handleMessage");
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class handles the result first, then the controller receives the same request
        // code, result code and data.
        super.onActivityResult(requestCode, resultCode, data);

        if (representationController != null) {
            representationController.onActivityResult(requestCode, resultCode, data);
        } else {
            Logger.warn("aboutApplicationRepresentationController", "onActivityResult");
        }
    }

    /**
     * Empty; nothing in this class registers the activity as a click listener.
     */
    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_application);

        TextViewWithCustomDraw aboutAppInfoName = (TextViewWithCustomDraw) findViewById(R.id.aboutAppInfoName);
        ImageView aboutAppIcon = (ImageView) findViewById(R.id.aboutAppIcon);
        TextViewWithCustomDraw aboutAppInfoDesc = (TextViewWithCustomDraw) findViewById(R.id.aboutAppInfoDesc);
        TextViewWithCustomDraw aboutAppInfoVersion = (TextViewWithCustomDraw) findViewById(R.id.aboutAppInfoVersion);
        ImageView aboutAppInfoUpgradeImg = (ImageView) findViewById(R.id.aboutAppInfoUpgradeImg);
        TextView aboutAppInfoUpgradeText = (TextView) findViewById(R.id.aboutAppInfoUpgradeText);
        LinearLayout aboutAppInfoUpgradeLayout = (LinearLayout) findViewById(R.id.aboutAppInfoUpgradeLayout);
        ImageView aboutAppInfoUpgradePlayMarketIconImg = (ImageView) findViewById(R.id.aboutAppInfoUpgradePlayMarketIconImg);
        ImageView aboutAppInfoUpgradeFromPlayMarketImg = (ImageView) findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketImg);
        TextView aboutAppInfoUpgradeFromPlayMarketText = (TextView) findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketText);
        LinearLayout aboutAppInfoUpgradeFromPlayMarketLayout = (LinearLayout) findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketLayout);
        ScrollView aboutAppScrollView = (ScrollView) findViewById(R.id.aboutAppScrollView);

        ImageView aboutAppInfoTechImg = (ImageView) findViewById(R.id.aboutAppInfoTechImg);
        // Looked up as a LinearLayout but held as a View. The null check lets a layout without
        // this block still load. The block is hidden, yet its image and text are still passed to
        // the controller.
        View aboutAppInfoTechLayout = (LinearLayout) findViewById(R.id.aboutAppInfoTechLayout);
        if (aboutAppInfoTechLayout != null) {
            aboutAppInfoTechLayout.setVisibility(View.GONE);
        }
        TextView aboutAppInfoTechText = (TextView) findViewById(R.id.aboutAppInfoTechText);

        // Element clicks reported by the controller go to the base class's openElement with the
        // same item and type; the second listener overrides nothing.
        representationController = new RepresentationController(this, new ElementClickListener() {
            @Override
            public void onElementClick(ContactItem contactItem, int elementType) {
                openElement(contactItem, elementType);
            }
        }, new RepresentationController.ControllerListener() {
        });

        // Views are passed by position, so their order must match bindViews' parameters. Several
        // share a type, so swapping two of them would still compile but bind the wrong view.
        representationController.bindViews(aboutAppInfoName, aboutAppIcon, aboutAppInfoDesc,
                aboutAppInfoVersion, aboutAppInfoUpgradeImg, aboutAppInfoUpgradeText,
                aboutAppInfoUpgradeLayout, aboutAppScrollView, aboutAppInfoTechImg,
                aboutAppInfoTechText, aboutAppInfoUpgradePlayMarketIconImg, aboutAppInfoUpgradeFromPlayMarketImg, aboutAppInfoUpgradeFromPlayMarketText, aboutAppInfoUpgradeFromPlayMarketLayout);
        // Called after bindViews, so the controller already holds its views when it sets up and
        // fills them.
        representationController.initialize();
        representationController.loadContent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (representationController != null) {
            // Resume is forwarded after the base class's own onResume.
            representationController.onResume();
        } else {
            Logger.warn("aboutApplicationRepresentationController", "onResume");
        }
    }

    @Override
    public void onStart() {
        // Only defers to the base class.
        super.onStart();
    }

}
