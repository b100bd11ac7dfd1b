/*
 * A list screen with empty-state, filter, search and preloader views. onCreate inflates the
 * layout, looks up those views and passes them to an AttentionOnRepresentationController that
 * drives them. The only value read from the launching intent is a boolean that is handed to the
 * controller when it is built. Taps on list elements come back through an ElementClickListener to
 * openElement. Lifecycle callbacks, activity results, new intents, toggle changes and handler
 * messages are all forwarded to the controller, and most of these log a warning when it is
 * missing.
 */
package ru.talvovan.app_288000005793;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import contacts.ContactItem;

import listeners.ElementClickListener;

import controllers.AttentionOnRepresentationController;

import logging.Logger;

import strings.StringUtils;

import app.animation.BundleUtils;

public class AttentionOnActivity extends BaseActivity implements View.OnClickListener
{
    @Override
    public String getLogTag() { return "AttentionOnActivity"; }

    /**
     * The screen name returned by getScreenName; static, so it can be read without an instance.
     */
    public static String getPageKey() { return "all_marks"; }

    @Override
    public String getScreenName()
    {
        return AttentionOnActivity.getPageKey();
    }

    /**
     * Created once in onCreate and null before that, which each forwarding method below checks.
     */
    private AttentionOnRepresentationController representationController = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.other_user_marks_fragment_layout);
        Intent intent = getIntent();
        // A null intent leaves this false; otherwise the extra is read with false as its default.
        boolean isFromReminder = false;
        if(intent != null)
            isFromReminder = BundleUtils.getBooleanExtra(intent, "marks_try_open_reminder", false);

        // These casts are not checked at compile time, so a layout whose view types differ from
        // these throws ClassCastException in onCreate.
        LinearLayout mainLayout = (LinearLayout)findViewById(R.id.otherUserMarksBaseLayout);
        LinearLayout listLayout = (LinearLayout)findViewById(R.id.otherUserMarksListViewLayout);
        ListView listView = (ListView)findViewById(R.id.otherUserMarksListView);

        ScrollView noMarksSrcollView = (ScrollView)findViewById(R.id.otherUserMarksNoMarksScrollView);
        LinearLayout marksReminderLayout = (LinearLayout)findViewById(R.id.otherUserMarksNoMarksReminderLayout);
        TextView marksReminderMessage = (TextView)findViewById(R.id.otherUserMarksNoMarksReminderMessage);
        TextView marksReminderButtonHide = (TextView)findViewById(R.id.otherUserMarksNoMarksReminderButtonHide);

        TextView noMarksCaption = (TextView)findViewById(R.id.otherUserMarksNoMarksCaptionText);
        TextView noMarksCaptionInvisible = (TextView)findViewById(R.id.otherUserMarksNoMarksCaptionTextInvisible);
        LinearLayout noMarksAddMarkLayout = (LinearLayout)findViewById(R.id.otherUserMarksNoMarksAddMarkLayout);
        LinearLayout noMarksTotalLayout = (LinearLayout)findViewById(R.id.otherUserMarksNoMarksTotalLayout);
        LinearLayout noMarksDummyBottomLayout = (LinearLayout)findViewById(R.id.otherUserMarksNoMarksDummyBottomLayout);
        LinearLayout filterLayout = (LinearLayout)findViewById(R.id.otherUserMarksFilterLayout);

        ImageView addMarkImageView = (ImageView)findViewById(R.id.otherUserMarksAddMarkImg);
        LinearLayout sendCopyLayout = (LinearLayout) findViewById(R.id.otherUserMarksSendMarkPanel);
        Spinner spinner = (Spinner)findViewById(R.id.otherUserMarksColorFilter);
        ImageView spinnerImage = (ImageView)findViewById(R.id.otherUserMarksColorFilterImage);
        LinearLayout spinnerLayout = (LinearLayout)findViewById(R.id.otherUserMarksColorFilterLayout);
        Spinner spinnerReminder = (Spinner)findViewById(R.id.otherUserMarksReminderFilter);
        ImageView spinnerReminderImage = (ImageView)findViewById(R.id.otherUserMarksReminderFilterImage);
        LinearLayout spinnerReminderLayout = (LinearLayout)findViewById(R.id.otherUserMarksReminderFilterLayout);

        LinearLayout searchLayout = (LinearLayout)findViewById(R.id.otherUserMarksSearchLayout);
        LinearLayout searchPrevNextLayout = (LinearLayout)findViewById(R.id.otherUserMarksSearchNavigationLayout);

        LinearLayout searchCloseLayout = (LinearLayout)findViewById(R.id.otherUserMarksSearchCloseLay);
        ImageView searchCloseImage = (ImageView)findViewById(R.id.otherUserMarksSearchClose);
        LinearLayout searchEditLayout = (LinearLayout)findViewById(R.id.otherUserMarksSearchEditLayout);
        EditText searchQueryEdit = (EditText)findViewById(R.id.otherUserMarksSearchText);
        ImageView searchButtonImage = (ImageView)findViewById(R.id.otherUserMarksSearchBtn);
        ImageView searchProgressImage = (ImageView)findViewById(R.id.otherUserMarksSearchProgress);
        ImageView searchMenuButtonImage = (ImageView)findViewById(R.id.otherUserMarksSearchBtnDefault);
        LinearLayout foundLayout = (LinearLayout)findViewById(R.id.otherUserMarksSearchBtnLay);
        ImageView foundImageView = (ImageView)findViewById(R.id.otherUserMarksSearchBtnFromFilters);
        ImageView arrowLeftImageView = (ImageView)findViewById(R.id.otherUserMarksSearchNavigationPrevBtn);
        ImageView arrowRightImageView = (ImageView)findViewById(R.id.otherUserMarksSearchNavigationNextBtn);
        TextView run_position = (TextView)findViewById(R.id.otherUserMarksSearchNavigationText);

        LinearLayout preloaderLayout = (LinearLayout)findViewById(R.id.oneElementMarksFragmentPreloaderLayout);
        ImageView preloaderImage = (ImageView)findViewById(R.id.oneElementMarksFragmentPreloaderImageView);

        // The search button is hidden before binding. If the layout lacks it, findViewById returns
        // null and this step is skipped, but the null is still passed to bind.
        if(searchButtonImage != null)
            searchButtonImage.setVisibility(View.GONE);

        // A tapped list element reaches openElement with its item and position. The reminder flag
        // is fixed when the controller is built, so a later intent reaches the controller only
        // through onNewIntent.
        this.representationController = new AttentionOnRepresentationController(
                this,
                new ElementClickListener()
                {
                    @Override
                    public void onElementClick(ContactItem item, int position)
                    {
                        openElement(item, position);
                    }
                },
                isFromReminder
        );
        // The arguments are positional and must follow the order bind declares. The literal null
        // fills the slot between addMarkImageView and sendCopyLayout, for which no view is looked
        // up here.
        this.representationController.bind(mainLayout, listLayout, listView, noMarksSrcollView, marksReminderLayout, marksReminderMessage, marksReminderButtonHide,
                noMarksCaption, noMarksCaptionInvisible, noMarksAddMarkLayout, noMarksTotalLayout, noMarksDummyBottomLayout, filterLayout,
                addMarkImageView, null, sendCopyLayout, searchLayout, searchPrevNextLayout, searchCloseLayout, searchCloseImage,
                searchEditLayout, searchQueryEdit, searchButtonImage, searchProgressImage, searchMenuButtonImage, arrowLeftImageView, arrowRightImageView,
                run_position, spinnerLayout, spinner, spinnerImage, foundLayout, foundImageView, spinnerReminderLayout,
                spinnerReminder, spinnerReminderImage, preloaderLayout, preloaderImage);
    }

    @Override
    public void onClick(View v)
    {
    }

    @Override
    public void onResume()
    {
        // The base class runs first and the controller second, here and in onStart, onStop and
        // onPause, so in these four the controller always runs after the base class's own step.
        super.onResume();

        if(representationController != null)
            representationController.onResume();
        else
            Logger.warn("attentionOnRepresentationController", "onResume");
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if(representationController != null)
            representationController.onStart();
        else
            Logger.warn("attentionOnRepresentationController", "onStart");
    }

    @Override
    public void onStop()
    {
        super.onStop();

        if(representationController != null)
            representationController.onStop();
        else
            Logger.warn("attentionOnRepresentationController", "onStop");
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if(representationController != null)
            representationController.onPause();
        else
            Logger.warn("attentionOnRepresentationController", "onPause");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if(representationController != null)
            representationController.onActivityResult(requestCode, resultCode, data);
        else
            Logger.warn("attentionOnRepresentationController", "onActivityResult");
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // onCreate does not run again for an intent delivered to this existing instance, so the
        // intent goes straight to the controller and the reminder flag is not read again.
        super.onNewIntent(intent);
        if(representationController != null)
            representationController.onNewIntent(intent);
        else
            Logger.warn("attentionOnRepresentationController", "onNewIntent");
    }

    @Override
    public int getViewType()
    {
        return 3;
    }

    @Override
    public void onToggleChanged(boolean isStandard)
    {
        // No warning is logged when the controller is missing; the toggle change is simply
        // dropped.
        if(representationController != null)
            representationController.onToggleChanged(isStandard);
    }

    @Override
    public void setupTitle()
    {
        // The screen's own title is applied after the base setup, then refreshView runs.
        super.setupTitle();
        setActionBarTitle(StringUtils.getString(this, R.string.action_attention_on_name));
        refreshView();
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        // The base class handles the message first. The controller sees it only if the base class
        // returns false, and false is returned when there is no controller.
        if(super.handleMessage(msg) == true)
            return true;
        else if(representationController != null)
            return representationController.handleMessage(msg);
        else
        {
            Logger.warn("attentionOnRepresentationController", "handleMessage");
            return false;
        }
    }
}
