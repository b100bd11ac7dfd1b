/*
 * Edits the admin start page: its info text, page name, platform flags, home-page type (standard,
 * URL or application), start tab, background image, font colour and links. The activity itself
 * holds no editing logic. onCreate looks up every view and passes them all, with the activity
 * first, to one EditStartpageController. Back presses, the back icon, messages, activity results,
 * permission results, configuration changes and resume are then forwarded to it. A null controller
 * only produces a warning in the log. setupActionBar replaces the base class's default bar with a
 * title-and-subtitle bar built from a reused layout.
 */
package ru.talvovan.app_288000005793;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.element.tabs.AppSettings;
import app.element.tabs.EditStartpageController;

import logging.Logger;

import app.animation.ResourceUtils;
import app.animation.ViewUtils;

public class ActivityEditAdminStartpage extends BaseActivity implements View.OnClickListener {

    /**
     * Set in onCreate; every forwarding method checks it for null before use.
     */
    private EditStartpageController controller;

    /**
     * Static so the key can be read without an instance; getScreenKey() returns the same value.
     */
    public static String getPageKey() {
        return "main:editadminstartpage";
    }

    @Override
    public String getScreenKey() {
        return getPageKey();
    }

    @Override
    public String getLogTag() {
        return "ActivityEditAdminStartpage";
    }

    @Override
    public void setupActionBar() {
        super.setupActionBar();

        // The bar is rebuilt only when the base class reports no custom bar. showActionBar(true)
        // runs in that branch even when the three fields below are null and nothing was built.
        if (!hasCustomActionBar()) {
            // The three views come from the base class; if any is missing, the default bar is left
            // untouched and simply shown.
            if (actionBarDefaultView != null && actionBarContainer != null && actionBarContent != null) {
                actionBarDefaultView.setVisibility(View.GONE);

                // Clears the container first, so calling this method again does not stack a second
                // inflated bar.
                actionBarContainer.removeAllViews();

                LayoutInflater inflater = BaseActivity.getInflater(this);
                // Reuses the message-form bar layout and hides the parts this screen has no use
                // for.
                View v = inflater.inflate(R.layout.msg_form_action_bar_layout, null);

                ImageButton appBarBackBtn = (ImageButton) v.findViewById(R.id.AppBarBackBtn);
                // The back button is hidden but still receives the menu-dots icon, looked up by a
                // string key through ResourceUtils.
                appBarBackBtn.setVisibility(View.GONE);
                Drawable btnDrawable = ResourceUtils.getDrawable("@drawable;vmg_menu_dots_icon");
                appBarBackBtn.setImageDrawable(btnDrawable);

                View appBarUserPhoto = (ImageView) v.findViewById(R.id.AppBarUserPhoto);
                if (appBarUserPhoto != null) {
                    // Hides the photo's parent container rather than the photo alone, so anything
                    // else inside that container disappears with it.
                    ViewParent viewParent = appBarUserPhoto.getParent();
                    if (viewParent != null && viewParent instanceof View) {
                        ((View) viewParent).setVisibility(View.GONE);
                    }
                }

                TextView appBarUserName = (TextView) v.findViewById(R.id.AppBarUserName);
                ViewUtils.applyFont(appBarUserName, this);
                ViewUtils.setTextColor(appBarUserName, AppSettings.getTitleColor());
                // Bold is added after applyFont, building on the typeface just applied rather than
                // on the layout's default one.
                appBarUserName.setTypeface(appBarUserName.getTypeface(), Typeface.BOLD);
                // Title and subtitle are fixed literals rather than string resources, so they do
                // not change with the device language.
                appBarUserName.setText("Настройки");

                TextView appBarUserExStatus = (TextView) v.findViewById(R.id.AppBarUserExStatus);
                ViewUtils.applyFont(appBarUserExStatus, this);
                ViewUtils.setTextColor(appBarUserExStatus, AppSettings.getSubtitleColor());

                // dp5 and dp5b hold the same 5 dp value, used as the content's left and right
                // padding.
                int dp5 = ViewUtils.dpToPx(5.0f, this);
                int dp5b = ViewUtils.dpToPx(5.0f, this);
                appBarUserExStatus.setText("Домашняя страница");

                actionBarContent.setPadding(dp5, 0, dp5b, 0);

                actionBarContainer.addView(v);
                actionBarContainer.setVisibility(View.VISIBLE);
                actionBarContainer.setGravity(Gravity.CENTER_VERTICAL);
                // dp5 * 2 gives the container a 10 dp left padding and none on the other sides.
                actionBarContainer.setPadding(dp5 * 2, 0, 0, 0);
            }

            showActionBar(true);
        }

        // Runs whenever the container exists, so the bar is re-measured and redrawn even when this
        // call did not rebuild it.
        if (actionBarContainer != null) {
            actionBarContainer.requestLayout();
            actionBarContainer.invalidate();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class gets the message first; the controller sees it only when the base did not
        // handle it.
        if (super.handleMessage(msg)) {
            return true;
        }

        if (controller != null) {
            return controller.handleMessage(msg);
        } else {
            Logger.warn("editAdminStartpageController", "editadminstartpage.handleMessage");
            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Does not call the base class, so here only the controller sees activity results.
        if (controller != null) {
            controller.onActivityResult(requestCode, resultCode, data);
        } else {
            Logger.warn("editAdminStartpageController", "editadminstartpage.onActivityResult");
        }
    }

    @Override
    public void onBackPressed() {
        boolean handled = false;
        if (controller != null) {
            // When the controller returns true it has consumed the press and the default back
            // behaviour is skipped.
            handled = controller.handleBackPressed();
        } else {
            Logger.warn("editAdminStartpageController", "editadminstartpage.handleBackPressed");
        }

        // Reached with handled still false when the controller is null, so back then behaves as
        // usual.
        if (!handled) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The base class updates first, then the controller reacts to the new configuration.
        super.onConfigurationChanged(newConfig);

        if (controller != null) {
            controller.onConfigurationChanged();
        } else {
            Logger.warn("editAdminStartpageController", "editadminstartpage.onConfigurationChanged");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the lookups below, otherwise each findViewById returns
        // null.
        setContentView(R.layout.activity_edit_admin_startpage);

        // Each view is cast to the type its id has in the layout; a mismatch throws
        // ClassCastException at this point, before the controller exists.
        ScrollView regLinkMainLay = (ScrollView) findViewById(R.id.activityEditAdminStartpageScrollView);
        LinearLayout activityEditAdminStartpageTotalLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageTotalLayout);
        LinearLayout activityEditAdminStartpageEditLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditLayout);
        ImageView activityEditAdminStartpageEditAppIconImg = (ImageView) findViewById(R.id.activityEditAdminStartpageEditAppIconImg);
        TextView activityEditAdminStartpageEditInfoCaptionText = (TextView) findViewById(R.id.activityEditAdminStartpageEditInfoCaptionText);
        LinearLayout activityEditAdminStartpageEditInfoLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditInfoLayout);
        EditText activityEditAdminStartpageEditInfoEdit = (EditText) findViewById(R.id.activityEditAdminStartpageEditInfoEdit);
        LinearLayout activityEditAdminStartpageEditPageNameLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditPageNameLayout);
        TextView activityEditAdminStartpageEditPageNameCaptionText = (TextView) findViewById(R.id.activityEditAdminStartpageEditPageNameCaptionText);
        LinearLayout activityEditAdminStartpageEditPageNameEditLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditPageNameEditLayout);
        EditText activityEditAdminStartpageEditPageNameEdit = (EditText) findViewById(R.id.activityEditAdminStartpageEditPageNameEdit);
        LinearLayout activityEditAdminStartpageEditAvailableLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditAvailableLayout);
        CheckBox activityEditAdminStartpageEditAvailableForAndroidCheckBox = (CheckBox) findViewById(R.id.activityEditAdminStartpageEditAvailableForAndroidCheckBox);
        CheckBox activityEditAdminStartpageEditAvailableForIOSCheckBox = (CheckBox) findViewById(R.id.activityEditAdminStartpageEditAvailableForIOSCheckBox);
        CheckBox activityEditAdminStartpageEditUseHomePageCheckBox = (CheckBox) findViewById(R.id.activityEditAdminStartpageEditUseHomePageCheckBox);
        LinearLayout activityEditAdminStartpageEditHomepageType = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditHomepageType);
        TextView activityEditAdminStartpageEditHomepageTypeCaptionText = (TextView) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeCaptionText);
        RadioGroup activityEditAdminStartpageEditHomepageTypeRadioGroup = (RadioGroup) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeRadioGroup);
        RadioButton activityEditAdminStartpageEditHomepageTypeStandardRadioButton = (RadioButton) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeStandardRadioButton);
        RadioButton activityEditAdminStartpageEditHomepageTypeUrlRadioButton = (RadioButton) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlRadioButton);
        LinearLayout activityEditAdminStartpageEditHomepageTypeUrlLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlLayout);
        TextView activityEditAdminStartpageEditHomepageTypeUrlCaption = (TextView) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlCaption);
        LinearLayout activityEditAdminStartpageEditHomepageTypeUrlEditLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlEditLayout);
        EditText activityEditAdminStartpageEditHomepageTypeUrlEdit = (EditText) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlEdit);
        RadioButton activityEditAdminStartpageEditHomepageTypeApplicationRadioButton = (RadioButton) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationRadioButton);
        LinearLayout activityEditAdminStartpageEditHomepageTypeApplicationLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationLayout);
        TextView activityEditAdminStartpageEditHomepageTypeApplicationCaption = (TextView) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationCaption);
        LinearLayout activityEditAdminStartpageEditHomepageTypeApplicationSpinnerLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationSpinnerLayout);
        Spinner activityEditAdminStartpageEditHomepageTypeApplicationSpinner = (Spinner) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationSpinner);
        ImageView activityEditAdminStartpageEditHomepageTypeApplicationSpinnerImg = (ImageView) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationSpinnerImg);
        LinearLayout activityEditAdminStartpageEditStartTabLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditStartTab);
        TextView activityEditAdminStartpageEditStartTabCaptionText = (TextView) findViewById(R.id.activityEditAdminStartpageEditStartTabCaptionText);
        LinearLayout activityEditAdminStartpageEditStartTabSpinnerLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditStartTabSpinnerLayout);
        Spinner activityEditAdminStartpageEditStartTabSpinner = (Spinner) findViewById(R.id.activityEditAdminStartpageEditStartTabSpinner);
        ImageView activityEditAdminStartpageEditStartTabSpinnerImg = (ImageView) findViewById(R.id.activityEditAdminStartpageEditStartTabSpinnerImg);
        LinearLayout activityEditAdminStartpageEditBackgroundImageLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditBackgroundImageLayout);
        TextView activityEditAdminStartpageEditBackgroundImageCaptionText = (TextView) findViewById(R.id.activityEditAdminStartpageEditBackgroundImageCaptionText);
        LinearLayout activityEditAdminStartpageEditBackgroundImageBtnLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditBackgroundImageBtnLayout);
        TextView activityEditAdminStartpageEditBackgroundImageBtnText = (TextView) findViewById(R.id.activityEditAdminStartpageEditBackgroundImageBtnText);
        LinearLayout activityEditAdminStartpageEditBackgroundImageCancelBtnLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditBackgroundImageCancelBtnLayout);
        ImageView activityEditAdminStartpageEditBackgroundImageCancelBtnImage = (ImageView) findViewById(R.id.activityEditAdminStartpageEditBackgroundImageCancelBtnImage);
        LinearLayout activityEditAdminStartpageEditFontColorLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditFontColorLayout);
        TextView activityEditAdminStartpageEditFontColorCaptionText = (TextView) findViewById(R.id.activityEditAdminStartpageEditFontColorCaptionText);
        LinearLayout activityEditAdminStartpageEditFontColorBtnLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditFontColorBtnLayout);
        TextView activityEditAdminStartpageEditFontColorBtnText = (TextView) findViewById(R.id.activityEditAdminStartpageEditFontColorBtnText);
        LinearLayout activityEditAdminStartpageEditLinksLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditLinksLayout);
        LinearLayout activityEditAdminStartpageAddLinkLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageAddLinkLayout);
        LinearLayout activityEditAdminStartpageAddLinkBtnLayout = (LinearLayout) findViewById(R.id.activityEditAdminStartpageAddLinkBtnLayout);
        TextView activityEditAdminStartpageAddLinkBtnText = (TextView) findViewById(R.id.activityEditAdminStartpageAddLinkBtnText);

        // Built with no arguments; bindViews then supplies this activity and every view, and it is
        // the only setup call this activity makes on the controller.
        controller = new EditStartpageController();
        // Arguments are positional and many share a type, so their order must follow bindViews'
        // parameter list exactly. A swap between two EditTexts or two LinearLayouts compiles but
        // wires the wrong field.
        controller.bindViews(
                this,
                regLinkMainLay,
                activityEditAdminStartpageTotalLayout,
                activityEditAdminStartpageEditLayout,
                activityEditAdminStartpageEditAppIconImg,
                activityEditAdminStartpageEditInfoCaptionText,
                activityEditAdminStartpageEditInfoLayout,
                activityEditAdminStartpageEditInfoEdit,
                activityEditAdminStartpageEditPageNameLayout,
                activityEditAdminStartpageEditPageNameCaptionText,
                activityEditAdminStartpageEditPageNameEditLayout,
                activityEditAdminStartpageEditPageNameEdit,
                activityEditAdminStartpageEditAvailableLayout,
                activityEditAdminStartpageEditAvailableForAndroidCheckBox,
                activityEditAdminStartpageEditAvailableForIOSCheckBox,
                activityEditAdminStartpageEditUseHomePageCheckBox,
                activityEditAdminStartpageEditHomepageType,
                activityEditAdminStartpageEditHomepageTypeCaptionText,
                activityEditAdminStartpageEditHomepageTypeRadioGroup,
                activityEditAdminStartpageEditHomepageTypeStandardRadioButton,
                activityEditAdminStartpageEditHomepageTypeUrlRadioButton,
                activityEditAdminStartpageEditHomepageTypeUrlLayout,
                activityEditAdminStartpageEditHomepageTypeUrlCaption,
                activityEditAdminStartpageEditHomepageTypeUrlEditLayout,
                activityEditAdminStartpageEditHomepageTypeUrlEdit,
                activityEditAdminStartpageEditHomepageTypeApplicationRadioButton,
                activityEditAdminStartpageEditHomepageTypeApplicationLayout,
                activityEditAdminStartpageEditHomepageTypeApplicationCaption,
                activityEditAdminStartpageEditHomepageTypeApplicationSpinnerLayout,
                activityEditAdminStartpageEditHomepageTypeApplicationSpinner,
                activityEditAdminStartpageEditHomepageTypeApplicationSpinnerImg,
                activityEditAdminStartpageEditStartTabLayout,
                activityEditAdminStartpageEditStartTabCaptionText,
                activityEditAdminStartpageEditStartTabSpinnerLayout,
                activityEditAdminStartpageEditStartTabSpinner,
                activityEditAdminStartpageEditStartTabSpinnerImg,
                activityEditAdminStartpageEditBackgroundImageLayout,
                activityEditAdminStartpageEditBackgroundImageCaptionText,
                activityEditAdminStartpageEditBackgroundImageBtnLayout,
                activityEditAdminStartpageEditBackgroundImageBtnText,
                activityEditAdminStartpageEditBackgroundImageCancelBtnLayout,
                activityEditAdminStartpageEditBackgroundImageCancelBtnImage,
                activityEditAdminStartpageEditFontColorLayout,
                activityEditAdminStartpageEditFontColorCaptionText,
                activityEditAdminStartpageEditFontColorBtnLayout,
                activityEditAdminStartpageEditFontColorBtnText,
                activityEditAdminStartpageEditLinksLayout,
                activityEditAdminStartpageAddLinkLayout,
                activityEditAdminStartpageAddLinkBtnLayout,
                activityEditAdminStartpageAddLinkBtnText
                );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Does not call the base class; the controller alone handles the permission results, in
        // the same arrays the system delivered.
        if (controller != null) {
            controller.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            Logger.warn("editAdminStartpageController", "editadminstartpage.onRequestPermissionsResult");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwarded after the base class's own onResume, so the controller runs once the activity
        // is fully resumed.
        if (controller != null) {
            controller.onResume();
        } else {
            Logger.warn("editAdminStartpageController", "editadminstartpage.onResume");
        }
    }

    @Override
    public void onStart() {
        // Only defers to the base class.
        super.onStart();
    }

    @Override
    public void onBackIconClick() {
        if (controller != null) {
            controller.onBackIconClick();
        } else {
            Logger.warn("editAdminStartpageController", "onBackIconClick");
        }
    }

}
