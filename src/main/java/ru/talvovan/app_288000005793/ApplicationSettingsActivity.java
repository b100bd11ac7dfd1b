/*
 * A settings screen that inflates its layout, looks up about three dozen views and hands all of
 * them to a SettingsRepresentationController, which drives them. The activity gives the controller
 * three navigation callbacks (about, technical info and a special page) and forwards activity
 * results, pause, resume and handler messages to it. Because the controller only exists once
 * onCreate has built it, each forwarding method checks it for null, and most of them log a warning
 * instead of forwarding.
 */
package ru.talvovan.app_288000005793;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import logging.Logger;

import strings.StringUtils;

import app.animation.SearchTitles;

import controllers.SettingsRepresentationController;

public class ApplicationSettingsActivity extends BaseActivity implements View.OnClickListener
{
    @Override
    public String getLogTag() { return "ApplicationSettingsActivity"; }

    /**
     * Static, so the key can be read without an instance; getScreenName returns the same value.
     */
    public static String getPageKey() { return "main:settings"; }

    @Override
    public String getScreenName()
    {
        return ApplicationSettingsActivity.getPageKey();
    }

    @Override
    public String getHelpKey()
    {
        // The help topic comes from SearchTitles rather than from this screen's page key.
        return SearchTitles.getHelpTopic();
    }

    /**
     * Null until onCreate builds it; each forwarding method below checks for that.
     */
    private SettingsRepresentationController representationController = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The layout must be set before findViewById. Each lookup is cast directly, so a view
        // whose type differs from the layout throws ClassCastException here.
        setContentView(R.layout.activity_application_settings);
        LinearLayout appSettingTotalLayout = (LinearLayout) findViewById(R.id.appSettingTotalLayout);
        TextView myInformationCaption = (TextView) findViewById(R.id.appSettingsMyInformationCaption);
        TextView appElementSettingsLinkCaption = (TextView) findViewById(R.id.appSettingsAppElementSettingsLinkCaption);
        Spinner startPageSpinner = (Spinner) findViewById(R.id.appSettingsStartPageSpinner);
        TextView startPageCaption = (TextView) findViewById(R.id.appSettingsStartPageCaption);
        LinearLayout homePageTotalLayout = (LinearLayout) findViewById(R.id.appSettingsHomePageTotalLayout);
        CheckBox homePageCheckBox = (CheckBox) findViewById(R.id.appSettingsHomePageCheckBox);
        TextView homePageCaption = (TextView) findViewById(R.id.appSettingsHomePageCaption);
        final CheckBox silentModeCheckBox = (CheckBox) findViewById(R.id.appSettingSilentModeCheckBox);
        TextView silentModeCaption = (TextView) findViewById(R.id.appSettingsSilentModeCaption);
        TextView silentModeTextAbout = (TextView) findViewById(R.id.appSettingsSilentModeTextAbout);
        TextView silentModeTextBefore = (TextView) findViewById(R.id.appSettingsSilentModeTextBefore);
        TextView silentModeStart = (TextView) findViewById(R.id.appSettingsSilentModeStart);
        TextView silentModeTextBetween = (TextView) findViewById(R.id.appSettingsSilentModeTextBetween);
        TextView silentModeEnd = (TextView) findViewById(R.id.appSettingsSilentModeEnd);
        TextView startTimeText = (TextView) findViewById(R.id.appSettingsStartTimeText);
        Spinner startTimeSpinner = (Spinner) findViewById(R.id.appSettingsStartTimeSpinner);
        ImageView startTimeSpinnerImg = (ImageView) findViewById(R.id.appSettingsStartTimeSpinnerImg);
        LinearLayout accountLayout = (LinearLayout) findViewById(R.id.appSettingsAccountLayout);
        LinearLayout techLayout = (LinearLayout) findViewById(R.id.appSettingsTechLayout);
        ImageView accountImg = (ImageView) findViewById(R.id.appSettingsAccountImg);
        ImageView techImg = (ImageView) findViewById(R.id.appSettingsTechImg);
        ImageView aboutImg = (ImageView) findViewById(R.id.appSettingsAboutImg);
        TextView accountText = (TextView) findViewById(R.id.appSettingsAccountText);
        TextView techText = (TextView) findViewById(R.id.appSettingsTechText);
        TextView aboutText = (TextView) findViewById(R.id.appSettingsAboutText);
        LinearLayout blackListLayout = (LinearLayout) findViewById(R.id.appSettingsBlackListLayout);
        ImageView blackListImg = (ImageView) findViewById(R.id.appSettingsBlackListImg);
        TextView blackListText = (TextView) findViewById(R.id.appSettingsBlackListText);
        ImageView startPageSpinnerImg = (ImageView) findViewById(R.id.appSettingsStartPageSpinnerImg);
        LinearLayout startPageSpinnerLayout = (LinearLayout) findViewById(R.id.appSettingsStartPageSpinnerLayout);

        CheckBox showReportDialogCheckBox = (CheckBox)findViewById(R.id.appSettingsShowReportDialogCheckBox);
        TextView showReportDialogText = (TextView) findViewById(R.id.appSettingsShowReportDialogText);

        ScrollView mainScrollView = (ScrollView) findViewById(R.id.appSettingScrollView);
        // Looked up from the home-page spinner ID. It and the two views after it are passed to
        // bind right after mainScrollView.
        Spinner startPageSpinner2 = (Spinner) findViewById(R.id.appSettingsHomePageSpinner);
        ImageView front_spinnerImg = (ImageView) findViewById(R.id.appSettingsHomePageSpinnerImg);
        LinearLayout front_spinnerLayout = (LinearLayout) findViewById(R.id.appSettingsHomePageSpinnerLayout);

        // Each anonymous listener calls back into the matching public method of this activity, so
        // every navigation started by the controller begins from here.
        this.representationController = new SettingsRepresentationController(this, new SettingsRepresentationController.OnAboutClickListener()
        {
            @Override
            public void onClick()
            {
                openAboutScreen();
            }
        }, new SettingsRepresentationController.OnTechInfoClickListener()
        {
            @Override
            public void onClick()
            {
                openTechInfo();
            }
        }, new SettingsRepresentationController.OnSpecialPageClickListener()
        {
            @Override
            public void onClick()
            {
                openSpecialPage();
            }
        });
        // The arguments are positional and must match the order that bind declares. Swapping two
        // views of the same type would still compile but would give each the other's role.
        representationController.bind(appSettingTotalLayout, myInformationCaption, appElementSettingsLinkCaption, startPageSpinner, startPageCaption, homePageTotalLayout, homePageCheckBox, homePageCaption,
                silentModeCheckBox, silentModeCaption, silentModeTextAbout, silentModeTextBefore, silentModeStart, silentModeTextBetween, silentModeEnd, startTimeText, startTimeSpinner, startTimeSpinnerImg,
                accountLayout, techLayout, accountImg, techImg, aboutImg, accountText, techText, aboutText, startPageSpinnerImg, startPageSpinnerLayout, showReportDialogCheckBox, showReportDialogText, mainScrollView,
                startPageSpinner2, front_spinnerImg, front_spinnerLayout, blackListLayout, blackListImg, blackListText);
    }

    public void openAboutScreen()
    {
        // Started through startTrackedActivity with the tag "asa:about_act"; openTechInfo does the
        // same with its own tag.
        BaseActivity.startTrackedActivity(this, new Intent(this, AboutApplicationActivity.class), "asa:about_act");
    }

    public void openSpecialPage()
    {
        int pageId = StringUtils.getSpecialPageId();
        // Only a positive ID opens an element; with 0 or a negative ID the click does nothing.
        if(pageId > 0)
            BaseActivity.openElement(this, pageId, 2);
    }

    public void openTechInfo()
    {
        Intent intent = new Intent(this, TechInfoActivity.class);
        BaseActivity.startTrackedActivity(this, intent, "asa:tech_info");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent result)
    {
        // The base class sees the result first and the controller second; with no controller, the
        // result is only logged as a warning.
        super.onActivityResult(requestCode, resultCode, result);

        if (null != this.representationController)
            this.representationController.onActivityResult(requestCode, resultCode, result);
        else
            Logger.warn("applicationSettingsRepresentationController", "onActivityResult");
    }

    @Override
    public void onPause()
    {
        // Here the controller pauses before super.onPause, the reverse of onResume, where the base
        // class resumes first.
        if (null != this.representationController)
            this.representationController.onPause();
        else
            Logger.warn("applicationSettingsRepresentationController", "onPause");
        super.onPause();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Unlike the other forwarding methods, this one skips a missing controller without logging
        // anything.
        if (null != this.representationController)
            this.representationController.onResume();
    }

    /**
     * Required by View.OnClickListener; the body does nothing.
     */
    @Override
    public void onClick(View v)
    {
    }

    @Override
    public boolean handleMessage(android.os.Message message)
    {
        // The base class gets the first chance. The controller sees the message only if the base
        // returns false, and false is returned when there is no controller.
        if (super.handleMessage(message))
            return true;
        else if (null != this.representationController)
            return this.representationController.handleMessage(message);
        else
        {
            Logger.warn("applicationSettingsRepresentationController", "handleMessage");
            return false;
        }
    }

    @Override
    public void setupTitle()
    {
        // The screen's own title is applied after the base setup and before refreshView.
        super.setupTitle();
        setActionBarTitle(StringUtils.getString(this, R.string.action_application_settings));
        refreshView();
    }
}
