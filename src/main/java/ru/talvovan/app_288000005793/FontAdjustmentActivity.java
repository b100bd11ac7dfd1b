/*
 * Shows one of three font adjustment screens (contacts, messages or marks), picked by an int
 * extra, and hands the views of the chosen layout to an AppSettings controller. onCreate inflates
 * the matching layout, creates the controller, looks up that layout's views and passes them all in
 * one bindViews call. Views that belong to the other screen types are passed as null, so the call
 * keeps one fixed argument list for every type. Later lifecycle events (start, back press, action
 * bar refresh) are forwarded to the controller, with a logged warning if it is missing. The
 * controller's close callback ends the activity.
 */
package ru.talvovan.app_288000005793;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.element.tabs.AppSettings;

import logging.Logger;

import app.animation.BundleUtils;
import app.animation.ViewUtils;

public class FontAdjustmentActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Created in onCreate and null before that, which is why onStart, onBackPressed and
     * invalidateActionBar each check it before use.
     */
    private AppSettings representationController;

    /**
     * Root of the inflated layout; every findViewById in onCreate searches under it rather than
     * the whole window.
     */
    private View contentView = null;

    /**
     * Maps the screen type to its layout: 0 to contacts, 1 to messages, 2 to marks. Any other
     * value, for example 5 or -1, falls back to the contacts layout. The switch in onCreate has no
     * case for such values, so for type 5 the contacts layout is shown while every view passed to
     * bindViews stays null.
     */
    private int layoutForType(int type) {
        switch (type) {
            case 0:
                return ru.talvovan.app_288000005793.R.layout.font_adjustment_contacts;

            case 1:
                return ru.talvovan.app_288000005793.R.layout.font_adjustment_messages;

            case 2:
                return ru.talvovan.app_288000005793.R.layout.font_adjustment_marks;

            default:
                return ru.talvovan.app_288000005793.R.layout.font_adjustment_contacts;
        }

    }

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        Intent intent = getIntent();
        // Type defaults to 0, the contacts screen, when there is no intent or when the extra is
        // absent.
        int type = 0;
        if (intent != null) {
            type = BundleUtils.getIntExtra(intent, "font_adjustment_type", 0);
        }

        // create the content view
        contentView = BaseActivity.getInflater(this).inflate(layoutForType(type), null);
        // The layout is inflated with no parent, so it is set as the whole content view here,
        // before any view lookups, so that they find views that are on screen.
        setContentView(contentView);

        // The controller is created with the same type that chose the layout, which keeps its mode
        // and the bound views in step. Its close listener finishes this activity.
        representationController = new AppSettings(this, type, new AppSettings.OnCloseListener() {

            @Override
            public void onClose() {
                finish();
            }
        });

        // Every reference starts as null, and only the ones that exist in the inflated layout are
        // filled by the switch below. bindViews then receives null for everything else.
        LinearLayout contactsMainLayout = null;
        TextView contactUserName = null;
        TextView contactOrgName = null;
        TextView contactGroupName = null;
        ImageView contactGroupImg = null;

        Button contactUserSizeDecBtn = null;
        Button contactUserSizeIncBtn = null;
        Button contactOrgSizeDecBtn = null;
        Button contactOrgSizeIncBtn = null;
        Button contactGroupSizeDecBtn = null;
        Button contactGroupSizeIncBtn = null;
        LinearLayout messagesMainLayout = null;
        LinearLayout messagesMsgLayout = null;
        TextView messagesText = null;
        TextView messagesDate = null;
        Button messagesTextSizeDecBtn = null;
        Button messagesTextSizeIncBtn = null;
        Button messagesDateSizeDecBtn = null;
        Button messagesDateSizeIncBtn = null;
        Button messagesLineSpacingDecBtn = null;
        Button messagesLineSpacingIncBtn = null;
        LinearLayout marksMainLayout = null;
        TextView marksText = null;
        Button saveBtn = null;
        EditText contactUserSizeValue = null;
        EditText contactOrgSizeValue = null;
        EditText contactGroupSizeValue = null;
        EditText messagesTextSizeValue = null;
        EditText messagesDateSizeValue = null;
        EditText messagesLineSpacingValue = null;
        EditText marksTextSizeValue = null;
        EditText marksLineSpacingValue = null;

        switch (type) {
            case 0: {
                // Each caption view of the contacts screen is passed to ViewUtils.setCaption
                // before the views that the controller needs are looked up.
                ViewUtils.setCaption(contentView.findViewById(R.id.fontAdjustContactGroupSizeCaption));
                ViewUtils.setCaption(contentView.findViewById(R.id.fontAdjustContactUserSizeCaption));
                ViewUtils.setCaption(contentView.findViewById(R.id.fontAdjustContactOrgSizeCaption));
                contactsMainLayout = (LinearLayout) contentView
                        .findViewById(R.id.fontAdjustContactsMainLayout);
                contactUserName = (TextView) contentView
                        .findViewById(R.id.fontAdjustContactUserName);
                contactOrgName = (TextView) contentView
                        .findViewById(R.id.fontAdjustContactOrgName);
                contactGroupName = (TextView) contentView
                        .findViewById(R.id.fontAdjustContactGroupName);
                contactGroupImg = (ImageView) contentView
                        .findViewById(R.id.fontAdjustContactGroupImg);
                contactUserSizeDecBtn = (Button) contentView
                        .findViewById(R.id.fontAdjustContactUserSizeDecBtn);
                contactUserSizeIncBtn = (Button) contentView
                        .findViewById(R.id.fontAdjustContactUserSizeIncBtn);
                contactUserSizeValue = (EditText) contentView
                        .findViewById(R.id.fontAdjustContactUserSizeValue);
                contactOrgSizeDecBtn = (Button) contentView
                        .findViewById(R.id.fontAdjustContactOrgSizeDecBtn);
                contactOrgSizeIncBtn = (Button) contentView
                        .findViewById(R.id.fontAdjustContactOrgSizeIncBtn);
                contactOrgSizeValue = (EditText) contentView
                        .findViewById(R.id.fontAdjustContactOrgSizeValue);
                contactGroupSizeDecBtn = (Button) contentView
                        .findViewById(R.id.fontAdjustContactGroupSizeDecBtn);
                contactGroupSizeIncBtn = (Button) contentView
                        .findViewById(R.id.fontAdjustContactGroupSizeIncBtn);
                contactGroupSizeValue = (EditText) contentView
                        .findViewById(R.id.fontAdjustContactGroupSizeValue);
                saveBtn = (Button) contentView.findViewById(R.id.fontAdjustContactSave);

                break;
            }

            case 1: {
                // The messages screen has three adjustable values, text size, date size and line
                // spacing, each with a caption, decrease and increase buttons and an EditText.
                ViewUtils.setCaption(contentView.findViewById(R.id.fontAdjustMessagesTextSizeCaption));
                ViewUtils.setCaption(contentView.findViewById(R.id.fontAdjustMessagesDateSizeCaption));
                ViewUtils.setCaption(contentView.findViewById(R.id.fontAdjustMessagesLineSpacingCaption));
                messagesMainLayout = (LinearLayout) contentView
                        .findViewById(R.id.fontAdjustMessagesMainLayout);
                messagesMsgLayout = (LinearLayout) contentView
                        .findViewById(R.id.fontAdjustMessagesMsgLayout);
                messagesText = (TextView) contentView
                        .findViewById(R.id.fontAdjustMessagesText);
                // Only the sample message text gets ViewUtils.applyTextStyle; the date view is
                // left as the layout defines it.
                ViewUtils.applyTextStyle(messagesText);
                messagesDate = (TextView) contentView
                        .findViewById(R.id.fontAdjustMessagesDate);
                messagesTextSizeDecBtn = (Button) contentView
                        .findViewById(R.id.fontAdjustMessagesTextSizeDecBtn);
                messagesTextSizeIncBtn = (Button) contentView
                        .findViewById(R.id.fontAdjustMessagesTextSizeIncBtn);
                messagesTextSizeValue = (EditText) contentView
                        .findViewById(R.id.fontAdjustMessagesTextSizeValue);
                messagesDateSizeDecBtn = (Button) contentView
                        .findViewById(R.id.fontAdjustMessagesDateSizeDecBtn);
                messagesDateSizeIncBtn = (Button) contentView
                        .findViewById(R.id.fontAdjustMessagesDateSizeIncBtn);
                messagesDateSizeValue = (EditText) contentView
                        .findViewById(R.id.fontAdjustMessagesDateSizeValue);
                messagesLineSpacingDecBtn = (Button) contentView
                        .findViewById(R.id.fontAdjustMessagesLineSpacingSizeDecBtn);
                messagesLineSpacingIncBtn = (Button) contentView
                        .findViewById(R.id.fontAdjustMessagesLineSpacingSizeIncBtn);
                messagesLineSpacingValue = (EditText) contentView
                        .findViewById(R.id.fontAdjustMessagesLineSpacingSizeValue);
                saveBtn = (Button) contentView.findViewById(R.id.fontAdjustMessagesSave);

                break;
            }

            case 2: {
                // The marks screen has only text size and line spacing, so the date size variables
                // stay null for this type.
                ViewUtils.setCaption(contentView.findViewById(R.id.marksTextSizeCaptionText));
                ViewUtils.setCaption(contentView.findViewById(R.id.marksLineSpacingCaptionText));
                marksMainLayout = (LinearLayout) contentView
                        .findViewById(R.id.fontAdjustMarksMainLayout);
                // The marks layout's message container and its size and spacing buttons are stored
                // in the messages variables. They therefore reach bindViews in the messages
                // positions, while the marks value fields have their own positions.
                messagesMsgLayout = (LinearLayout) contentView
                        .findViewById(R.id.fontAdjustMarksMsgLayout);
                marksText = (TextView) contentView
                        .findViewById(R.id.fontAdjustMarksText);
                messagesTextSizeDecBtn = (Button) contentView
                        .findViewById(R.id.fontAdjustMarksTextSizeDecBtn);
                messagesTextSizeIncBtn = (Button) contentView
                        .findViewById(R.id.fontAdjustMarksTextSizeIncBtn);
                marksTextSizeValue = (EditText) contentView
                        .findViewById(R.id.fontAdjustMarksTextSizeValue);
                messagesLineSpacingDecBtn = (Button) contentView
                        .findViewById(R.id.fontAdjustMarksLineSpacingSizeDecBtn);
                messagesLineSpacingIncBtn = (Button) contentView
                        .findViewById(R.id.fontAdjustMarksLineSpacingSizeIncBtn);
                marksLineSpacingValue = (EditText) contentView
                        .findViewById(R.id.fontAdjustMarksLineSpacingSizeValue);
                saveBtn = (Button) contentView.findViewById(R.id.fontAdjustMarksSave);

                break;
            }
        }

        // Arguments are positional, so their order must match the controller's parameter list
        // exactly. The argument after saveBtn is always null, whatever the type.
        representationController.bindViews(contactsMainLayout, contactUserName, contactOrgName,
                contactGroupName, contactGroupImg, contactUserSizeDecBtn, contactUserSizeIncBtn,
                contactOrgSizeDecBtn, contactOrgSizeIncBtn, contactGroupSizeDecBtn,
                contactGroupSizeIncBtn, messagesMainLayout, messagesMsgLayout, messagesText,
                messagesDate, messagesTextSizeDecBtn, messagesTextSizeIncBtn, messagesDateSizeDecBtn,
                messagesDateSizeIncBtn, messagesLineSpacingDecBtn, messagesLineSpacingIncBtn,
                marksMainLayout, marksText, saveBtn, null, contactUserSizeValue, contactOrgSizeValue,
                contactGroupSizeValue, messagesTextSizeValue, messagesDateSizeValue,
                messagesLineSpacingValue, marksTextSizeValue, marksLineSpacingValue);
    }

    /**
     * The controller is started on every onStart, so it runs again after the activity returns from
     * the background, not only on first launch.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (representationController != null) {
            representationController.start();
        } else {
            // Reached only if onStart runs without a controller; the tag and method name identify
            // where in the log.
            Logger.warn("fontAdjustmentRepresentationController", "onStart");
        }
    }

    @Override
    public String getScreenName() {
        // Constant name the base class can use to identify this screen.
        return "FontAdjustmentActivity";
    }

    /**
     * The controller gets the first chance at the back press. A true result consumes it and the
     * activity stays open. Otherwise, or with no controller, default back handling runs and
     * normally closes the activity.
     */
    @Override
    public void onBackPressed() {
        if (representationController != null) {
            if (representationController.handleBack()) {
                return;
            }
        } else {
            Logger.warn("fontAdjustmentRepresentationController", "onBackPressed");
        }
        super.onBackPressed();
    }

    @Override
    public void invalidateActionBar() {
        // The base action bar is set up first, and then the title is overwritten with the
        // controller's.
        super.invalidateActionBar();

        String title;
        if (representationController != null) {
            title = representationController.getTitle();
        } else {
            Logger.warn("fontAdjustmentRepresentationController",
                    "invalidateActionBarForActivity");
            // Without a controller the title is blanked instead of keeping whatever was shown
            // before.
            title = "";
        }

        setActionBarTitle(title);

        // The layout is refreshed after the title change so the action bar is redrawn with it.
        refreshLayout();
    }

    @Override
    public void onClick(View v) {
    }
}
