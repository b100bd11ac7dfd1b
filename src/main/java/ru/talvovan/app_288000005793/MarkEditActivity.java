/*
 * Hosts the screen for editing one mark and hands nearly all of its behaviour to a MarkEditView
 * controller. onCreate resets the mark fields, overwrites them from the bundle returned by
 * restoreBundle when there is one, builds the controller with listeners that call back into this
 * activity, binds every view to it and then opens the search bar with any restored search text.
 * Lifecycle, keyboard, permission, message and menu callbacks forward to the controller, and each
 * logs a warning when the controller is still null. saveState writes the mark fields under the
 * same keys onCreate reads, so a saved state can rebuild the same controller.
 */
package ru.talvovan.app_288000005793;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.animation.BundleUtils;
import app.animation.ViewUtils;

import app.element.tabs.AppSettings;
import app.element.tabs.MarkEditView;

import contacts.ContactItem;

import listeners.PointProvider;

import logging.Logger;

import strings.StringUtils;

import java.util.ArrayList;

import ru.talvovan.app_288000005793.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000005793.utils.FlowLayout;

public class MarkEditActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Mark fields start at -1 (ids) or 0 (flag, reminder) and are assigned only in onCreate. No
	 * other code in this class changes them, so saveState writes back the values that were read at
	 * creation.
	 */
	private int markIncrementId		=	-1;
	private int markSerId			=	-1;
	private int markNumId			=	-1;
	private int markElementId		=	-1;
	private int markElementType		=	-1;
	private int markFolderId		=	-1;
	private int markFlag			=	0;
	private int markReminder		=	0;
	/**
	 * Stays null only when no bundle is restored. After a restore it is at least "", because
	 * onCreate reads it with a default of "".
	 */
	private String markPeriodicReminder		=	null;

	/**
	 * Unlike the other mark fields, this one is not reset at the start of onCreate. Its restore
	 * uses a literal 0 as the default, not the field's current value.
	 */
	private int markDateModify		=	0;
	private String markText			=	"";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = getInflater(this);
        View v = inflater.inflate(R.layout.activity_mark_edit_layout, null);

        setContentView(v);

        LinearLayout markFlagLayout					= (LinearLayout)findViewById(R.id.activityMarkEditMarkFlagLayout);
        ImageView markFlagImg						= (ImageView)findViewById(R.id.activityMarkEditMarkFlagColor);
        TextView markFlagText						= (TextView)findViewById(R.id.activityMarkEditMarkFlagText);
        ImageView markFlagDropdownImg				= (ImageView)findViewById(R.id.activityMarkEditMarkFlagDropdownImg);
        final LinearLayout markReminderLayout			= (LinearLayout)findViewById(R.id.activityMarkEditMarkReminderLayout);
        ImageView markReminderImg					= (ImageView)findViewById(R.id.activityMarkEditMarkReminder);
        TextView markReminderText					= (TextView)findViewById(R.id.activityMarkEditMarkReminderText);
        ImageView markReminderDropdownImg			= (ImageView)findViewById(R.id.activityMarkEditMarkReminderDropdownImg);
        EditTextWithKeyPrelistener markEditText		= (EditTextWithKeyPrelistener)findViewById(R.id.activityMarkEditMarkText);
        LinearLayout markSearchLayout				= (LinearLayout)findViewById(R.id.activityMarkEditMarkSearchLayout);
        ImageView markSearchImg						= (ImageView)findViewById(R.id.activityMarkEditMarkSearchImg);

	    final LinearLayout searchLayout               = (LinearLayout)findViewById(R.id.markEditSearchLayout);
	    final ImageView searchBtnDefault              = (ImageView) findViewById(R.id.markEditSearchBtnDefault);
	    final LinearLayout searchNavigationLayout     = (LinearLayout)findViewById(R.id.markEditSearchNavigationLayout);
	    final ImageView searchNavigationPrevBtn       = (ImageView)findViewById(R.id.markEditSearchNavigationPrevBtn);
	    final ImageView searchNavigationNextBtn       = (ImageView)findViewById(R.id.markEditSearchNavigationNextBtn);
	    final TextView searchNavigationText           = (TextView)findViewById(R.id.markEditSearchNavigationText);
	    final LinearLayout searchCloseLayout          = (LinearLayout)findViewById(R.id.markEditSearchCloseLay);
	    final ImageView searchCloseBtn                = (ImageView)findViewById(R.id.markEditSearchClose);
	    final EditText searchTextEdit                 = (EditText)findViewById(R.id.markEditSearchText);
	    final ImageView searchBtn                     = (ImageView)findViewById(R.id.markEditSearchBtn);

        ScrollView activityMarkEditScrollView 		= (ScrollView)findViewById(R.id.activityMarkEditScrollView);
        LinearLayout markAlarmCancelLayout			= (LinearLayout)findViewById(R.id.activityMarkEditMarkAlarmCancelLayout);
        ImageView markAlarmImg						= (ImageView)findViewById(R.id.activityMarkEditMarkAlarmImg);
        TextView markAlarmProlongBtn				= (TextView)findViewById(R.id.activityMarkEditMarkAlarmProlongBtn);
        TextView markAlarmCancelBtn					= (TextView)findViewById(R.id.activityMarkEditMarkAlarmCancelBtn);
        ScrollView attachmentsScrollView			= (ScrollView)findViewById(R.id.activityMarkEditAttachmentsScrollView);
        FlowLayout attachmentsLayout				= (FlowLayout)findViewById(R.id.activityMarkEditAttachmentsLayout);
        LinearLayout addImageLayout					= (LinearLayout)findViewById(R.id.activityMarkEditAddImgLayout);
        TextView addImageBtn						= (TextView)findViewById(R.id.activityMarkEditAddImgBtn);
		TextView markAlarmCaption                   = (TextView)findViewById(R.id.activityMarkEditMarkAlarmCaption);

        Button markSaveButton						= (Button)findViewById(R.id.activityMarkEditBtnSave);
        Button markDeleteButton						= (Button)findViewById(R.id.activityMarkEditBtnDelete);
        Button markCancelButton						= (Button)findViewById(R.id.activityMarkEditBtnCancel);

        LinearLayout markButtonsLayout				= (LinearLayout)findViewById(R.id.activityMarkEditBtnLayout);

        final RelativeLayout markEditTextLayout				= (RelativeLayout)v.findViewById(R.id.activityMarkEditTextLayout);


        final Spinner markEditFlagSpinner = (Spinner) v.findViewById(R.id.activityMarkEditFlagSpinner);
        final Spinner markEditAlarmSpinner = (Spinner) v.findViewById(R.id.activityMarkEditAlarmSpinner);

        final LinearLayout markFavoriteLayout = (LinearLayout) v.findViewById(R.id.activityMarkEditFavoriteLayout);
	    final ImageView markIsFavoriteImg = (ImageView) v.findViewById(R.id.activityMarkEditFavoriteImg);

	    LinearLayout markGoToMessageLayout = (LinearLayout) v.findViewById(R.id.activityMarkEditMarkGoToMessageLayout);
	    TextView markGoToMessageBtn = (TextView) v.findViewById(R.id.activityMarkEditMarkGoToMesssageBtn);

	    // restore all parameters if possible
        markIncrementId 	= -1;
        // These resets make an activity instance that gets no bundle start from the same defaults
        // as a new one. markDateModify is left out of them.
        markSerId 		= -1;
        markNumId 		= -1;
        markElementId 		= -1;
        markElementType 	= -1;
        markFolderId 		= -1;
        markFlag 		= 0;
        markReminder 	= 0;
        markPeriodicReminder 	= null;
        markText 		= "";

	    // Stays "" unless the bundle carries mark_search_text. It is passed to openSearch only
	    // after bindViews, so the search views exist by then.
	    String searchText = "";

		// When b is null, every field keeps the default set just above and the controller is built
		// for a mark with id -1.
		Bundle b = restoreBundle(savedInstanceState);
		if (b != null) {

			markIncrementId		= BundleUtils.getInt(b, "mark_increment_id",	markIncrementId);
			markSerId 		= BundleUtils.getInt(b, "mark_ser_id", markSerId);
			markNumId 		= BundleUtils.getInt(b, "mark_num_id", markNumId);

			// The element is stored as one string and split here into type and id. saveState
			// builds the same string with ContactItem.makeKey(type, id), so the two keep matching.
			String elementData	= BundleUtils.getString(b, "bundle_param_element", "");
			Logger.ElementPosition element = ContactItem.parsePosition(elementData);

			markElementType 	= element.type;
			markElementId 	= element.id;
			markFlag 		= BundleUtils.getInt(b, "mark_flag", markFlag);
			markReminder	= BundleUtils.getInt(b, "mark_reminder", markReminder);

			// The default is 0 rather than the field, so a bundle without this key always gives 0.
			markDateModify	= BundleUtils.getInt(b, "mark_date_modify", 0);

			markText		= BundleUtils.getString(b, "mark_text", "");
			markFolderId	= BundleUtils.getInt(b, "mark_folder_id", markFolderId);

            searchText = BundleUtils.getString(b, "mark_search_text", "");

            // The default is "", not null, so after any restore the controller receives "" when no
            // periodic reminder was saved.
            markPeriodicReminder = BundleUtils.getString(b, "mark_periodic_reminder", "");
		}

		// The controller gets the mark values plus six callbacks. Text submit opens global search,
		// alarm goes to setAlarm, close finishes, finish navigates back, modify sets the result,
		// and point supplies the screen size.
		this.representationController = new MarkEditView(
				this,
				markIncrementId,
				markSerId,
				markNumId,
				markElementId,
				markElementType,
				markFlag,
				markReminder,
                markPeriodicReminder,
				markDateModify,
				markText,
				markFolderId,
				new MarkEditView.TextSubmitListener() {
					@Override
					public void onTextSubmitted(String text) {
                        // Submitted text starts GlobalSearchActivity with search type 3 and the
                        // text, with null turned into "". The tracking tag also contains that
                        // text.
                        Intent globalSearchIntent = new Intent(MarkEditActivity.this, GlobalSearchActivity.class);
                        String globalSearchText = StringUtils.orDefault(text, "");

                        BundleUtils.putIntExtra(globalSearchIntent, "global_search_type",	3);
                        BundleUtils.putString(globalSearchIntent, "global_search_string", globalSearchText);
                        BaseActivity.startTrackedActivity(MarkEditActivity.this, globalSearchIntent, "mea:goto global_search from mark_edit t="+globalSearchText);

					}
				},
				new MarkEditView.AlarmListener() {
					@Override
					public void onAlarmSet(int increment_id, int mark_id, int modify_time, long time) {
						// Passes all four alarm values through unchanged to the inherited
						// setAlarm.
						MarkEditActivity.this.setAlarm(increment_id, mark_id, modify_time, time);
					}
				},
				new MarkEditView.CloseListener() {
					@Override
					public void onClosed() {
						// Ends the activity directly, without any back-navigation handling.
						MarkEditActivity.this.finish();
					}
				},
				new MarkEditView.FinishListener() {
					@Override
					public void onFinished() {
                        // navigateBack calls the base back handling, not this class's
                        // onBackPressed. That matters because the override sends back presses to
                        // the controller's handleBackKey.
                        MarkEditActivity.this.navigateBack();
					}
				},
				new MarkEditView.ModifyListener() {
					@Override
					public void onModified(int increment_id) {
						// Only positive increment ids set a result. For example, id 17 returns
						// RESULT_OK with mark_edit_increment_id_param = 17, while 0 or -1 leaves
						// the activity's result as it was.
						if (increment_id > 0){
							Logger.debug("MARKINCRID", "setModifyResult");
							Intent answerIntent = new Intent();
							BundleUtils.putIntExtra(answerIntent, "mark_edit_increment_id_param", increment_id);
							MarkEditActivity.this.setResult(Activity.RESULT_OK, answerIntent);
						}
					}
				},
				new PointProvider() {
					@Override
					public Point getPoint(){
						return MarkEditActivity.this.getScreenSize();
					}
				}
		);

		representationController.notifyAlarmChanged();

		// All views looked up above, including the search, alarm, attachment and favourite views,
		// are handed over in one call. After that the controller owns their behaviour.
		representationController.bindViews(
				markFlagLayout,
				markFlagImg,
				markFlagText,
				markFlagDropdownImg,
				markReminderLayout,
				markReminderImg,
				markReminderText,
				markReminderDropdownImg,
				markEditText,
				activityMarkEditScrollView,
				markSaveButton,
				markDeleteButton,
				markCancelButton,
				markAlarmCancelLayout,
				markAlarmImg,
				markAlarmCaption,
				markAlarmProlongBtn,
				markAlarmCancelBtn,
				attachmentsScrollView,
				attachmentsLayout,
				addImageLayout,
				markEditAlarmSpinner,
				markEditFlagSpinner,
				markEditTextLayout,
				searchTextEdit,
				searchLayout,
                searchBtnDefault,
				searchNavigationLayout,
				searchNavigationPrevBtn,
				searchNavigationNextBtn,
				searchNavigationText,
				searchCloseLayout,
				searchCloseBtn,
				markSearchLayout,
				markSearchImg,
                searchBtn,
                addImageBtn,
				markButtonsLayout,
                markFavoriteLayout,
                markIsFavoriteImg,
				markGoToMessageLayout,
				markGoToMessageBtn
		);

        // Runs after bindViews, so the search views are already attached. An empty string is
        // passed when no search text was restored.
        representationController.openSearch(searchText);
	}


	/**
	 * Pairs option 10022 with 10023: the "switch off" flag of 10022 is whether 10023 is visible.
	 * Every other id gives false.
	 */
	public boolean isSwitchOffOptionVisible(int id) {
		switch (id){
			case 10022	: return isOptionVisible(10023);
		}
		return false;
	}

	/**
	 * The mirror of the method above: the "switch on" flag of 10023 is whether 10022 is visible.
	 * Every other id gives false.
	 */
	public boolean isSwitchOnOptionVisible(int id) {
		switch (id){
			case 10023	: return isOptionVisible(10022);
		}
		return false;
	}
	@Override
	public boolean isOptionVisible(int id) {
		if (representationController != null) {
			boolean answer = representationController.isMenuEnabled(id);
			if (!answer){
				return super.isOptionVisible(id);
			}else {
				return answer;
			}
		}else{
			Logger.warn("markRepresentationController", "isOptionVisible");
		}
		return super.isOptionVisible(id);
	}

    /**
     * Always false here, so the tick icon branch in createOptionItem is never taken for this screen.
     */
    public boolean isOptionTicked(int id) {
        return false;
    }

	/**
	 * Builds the screen tag from the increment id. For example, 42 gives "mark=42", and a mark
	 * that was never restored gives "mark=-1".
	 */
	public static String formatMarkTag(int increment_id){
		return String.format("mark=%d", increment_id);
	}


    @Override
	public String getScreenName(){
		return formatMarkTag(this.markIncrementId);
	}

    @Override
    public void refreshActionBar(){
        super.refreshActionBar();
        if (!hasCustomActionBar()) {
            if (this.actionBarDefaultView!=null && this.actionBarContainer!=null && this.actionBarContent!=null) {

				this.actionBarDefaultView.setVisibility(View.GONE);
				this.actionBarContainer.removeAllViews();

				LayoutInflater inflater = BaseActivity.getInflater(MarkEditActivity.this);

				View root = inflater.inflate(R.layout.msg_form_action_bar_layout, null);

				LinearLayout userClickableLayout = (LinearLayout) root.findViewById(R.id.AppBarUserClickableLayout);
				LinearLayout userLeftLayout = (LinearLayout) root.findViewById(R.id.AppBarUserLeftLayout);
				LinearLayout userRightLayout = (LinearLayout) root.findViewById(R.id.AppBarUserRightLayout);

				ImageButton backBtn = (ImageButton) root.findViewById(R.id.AppBarBackBtn);
				backBtn.setVisibility(View.GONE);

				ImageView userPhoto = (ImageView) root.findViewById(R.id.AppBarUserPhoto);
				ImageView userStatus = (ImageView) root.findViewById(R.id.AppBarUserStatus);
				ImageView userStatusAlarmAnimation = (ImageView) root.findViewById(R.id.AppBarUserAlarmAnimation);
				ImageView userAditionalAnimation = (ImageView) root.findViewById(R.id.AppBarUserTypingAnimation);
                userAditionalAnimation.setVisibility(View.GONE);

				TextView userNameView = (TextView) root.findViewById(R.id.AppBarUserName);

				ViewUtils.applyTextStyle(userNameView, this);
				ViewUtils.setTextColor(userNameView, AppSettings.getTitleColor());

				// Style 1 is Typeface.BOLD, keeping the current family but bolding the title.
				userNameView.setTypeface(userNameView.getTypeface(), 1);
				userNameView.setOnClickListener(null);

				TextView userExistatusView = (TextView) root.findViewById(R.id.AppBarUserExStatus);

				ViewUtils.applyTextStyle(userExistatusView, this);
				ViewUtils.setTextColor(userExistatusView, AppSettings.getSubtitleColor());

				// Both values are 5 dp converted to pixels, so the content gets equal left and
				// right padding.
				int padding5px = ViewUtils.dpToPx(5F, this);
				int paddingr5px = ViewUtils.dpToPx(5F, this);

				this.actionBarContent.setPadding(padding5px, 0, paddingr5px, 0);
                if (userClickableLayout!=null)
                    userClickableLayout.setOnClickListener(null);

				if (userLeftLayout != null)
					userLeftLayout.setVisibility(View.GONE);

				if (userRightLayout != null)
					userRightLayout.setVisibility(View.GONE);

				this.actionBarContainer.addView(root);
				this.actionBarContainer.setVisibility(View.VISIBLE);
				this.actionBarContainer.setGravity(Gravity.CENTER_VERTICAL);

				// The container gets only left padding, unlike the content, which is padded on
				// both sides.
				this.actionBarContainer.setPadding(padding5px, 0, 0, 0);
				if (this.representationController!=null) {

					this.representationController.setTitleViews(userNameView, userExistatusView);
					// Set here only when the bar is first built. The later updateTitleViews call
					// does not repeat it.
					this.representationController.setLinksVisible(true);
					this.representationController.updateTitleViews();
				}else{
					Logger.warn("elementRepresentationController", "element.invalidateActionBarForActivity - init");
				}
            }
            showActionBar(true);
        }
		// Runs even when the custom-bar branch was skipped, so title text stays current after any
		// refresh, provided the controller got title views earlier.
		if (this.representationController!=null){
			this.representationController.updateTitleViews();
		}else{
			Logger.warn("elementRepresentationController", "element.invalidateActionBarForActivity - invalidate");
		}
		if (actionBarContainer!=null){
			actionBarContainer.requestLayout();
			actionBarContainer.invalidate();
		}
    }
	/**
	 * Calls the base back handling directly, skipping this class's onBackPressed. The controller's
	 * finish listener uses it this way so it does not loop back through handleBackKey.
	 */
	public void navigateBack() {
		super.onBackPressed();
	}

	@Override
	public void onBeforeKeyboardHide(int height) {
		super.onBeforeKeyboardHide(height);
		if (representationController != null) {
			// The keyboard height is passed to the controller after the base class has handled the
			// hide.
			representationController.onUnusedInt(height);
		}else{
			Logger.warn("markRepresentationController", "beforeKeyboardHide");
		}
	}

	@Override
	public void onBeforeKeyboardShow(int height) {
		super.onBeforeKeyboardShow(height);
		if (representationController != null) {
			// Same forwarding as for hiding, for the keyboard that is about to be shown.
			representationController.onUnusedIntTwo(height);
		}else{
			Logger.warn("markRepresentationController", "beforeKeyboardShow");
		}
	}

	@Override
	public boolean interceptAction(Runnable action) {
		if (representationController != null) {
			// The result is inverted: the action counts as intercepted (true) exactly when
			// confirmThen returns false. The base class decides only when the controller does not
			// exist.
			return !representationController.confirmThen(action);
		}
		return super.interceptAction(action);
	}

	@Override
	public void onBackPressed() {

		// Back presses go only to the controller and never reach the base class here. With a null
		// controller the press does nothing except log.
		if (representationController!=null){
			representationController.handleBackKey();
		}else{
			Logger.warn("markRepresentationController", "onBackPressed");
		}
	}

	@Override
	public String getOptionCaptionById(int itemId) {
		// A non-null caption from the controller replaces the base caption. Null, or a missing
		// controller, falls through to the base.
		if (representationController != null) {
			String actionTitle = representationController.getActionTitle(itemId);
			if (actionTitle != null) {
				return actionTitle;
			}
		}else{
			Logger.warn("markRepresentationController", "getOptionCaptionById");
		}
		return super.getOptionCaptionById(itemId);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// The base class gets the message first. The controller sees it only when the base returns
		// false, and with no controller the message is reported as unhandled.
		if (!super.handleMessage(msg)) {
			if (representationController != null) {
				return representationController.handleMessage(msg);
			}
			Logger.warn("markRepresentationController", "handleMessage");
			return false;
		}
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The base class handles the result first, then the controller gets the same request code,
		// result code and data.
		super.onActivityResult(requestCode, resultCode, data);
		if (representationController != null) {
			representationController.onActivityResult(requestCode, resultCode, data);
		}else{
			Logger.warn("markRepresentationController", "onActivityResult");
		}
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (representationController != null) {
			// Forwarded after the base class has applied the new configuration.
			representationController.onConfigChanged(newConfig);
		}else{
			Logger.warn("markRepresentationController", "onConfigurationChanged");
		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (representationController != null) {
			// The controller pauses after the base class.
			representationController.onPause();
		}else{
			Logger.warn("markRepresentationController", "onPause");
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		if (representationController != null) {
			// Permission results go only to the controller. The base implementation is not called.
			representationController.onPermissionResult(requestCode, permissions, grantResults);
		}else{
			Logger.warn("markRepresentationController", "onRequestPermissionsResult");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (representationController != null) {
			// The controller resumes after the base class, so base setup is complete when it runs.
			representationController.onResume();
		}else{
			Logger.warn("markRepresentationController", "onResume");
		}
	}


	@Override
	public void onStart(){
		super.onStart();
	}

	@Override
	public void onStop(){
		super.onStop();
	}



	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (representationController != null) {
			// The controller decides on scrolling each time focus is gained or lost.
			representationController.scrollOnFocus(hasFocus);
		}else{
			Logger.warn("markRepresentationController", "onWindowFocusChanged");
		}
	}

	@Override
	public void saveState(Bundle outState) {

		// A null bundle is ignored. Any exception while writing stops the remaining writes
		// silently, so the bundle may hold only the keys written before the failure.
		if (outState == null)
			return;

		try {
			BundleUtils.putInt(outState, "mark_increment_id", markIncrementId);
			BundleUtils.putInt(outState, "mark_ser_id", markSerId);
			BundleUtils.putInt(outState, "mark_num_id", markNumId);
			// Written as one key from type and id so that onCreate can read it back through
			// ContactItem.parsePosition.
			BundleUtils.putString(outState, "bundle_param_element", ContactItem.makeKey(markElementType, markElementId));
			BundleUtils.putInt(outState, "mark_flag", markFlag);
			BundleUtils.putInt(outState, "mark_reminder", markReminder);
			// Null is stored as "", matching the "" default that onCreate reads.
			BundleUtils.putString(outState, "mark_periodic_reminder", StringUtils.orDefault(markPeriodicReminder, ""));
			BundleUtils.putInt(outState, "mark_date_modify", markDateModify);
			BundleUtils.putString(outState, "mark_text", StringUtils.orDefault(markText, ""));
			BundleUtils.putInt(outState, "mark_folder_id", markFolderId);
		}catch (Exception e1){

		}
	}

	@Override
	public String getInfoFor(Logger.ElementPosition elementPosition) {
		if (representationController != null) {
			return representationController.getAttachmentsFor(elementPosition);
		}else{
			Logger.warn("markRepresentationController", "getInfoForRVSID");
		}
		return "";
	}

	@Override
	public void onBackIconClick(){
		if (representationController!=null){
			representationController.saveAndFinish();
		}else{
			Logger.warn("markRepresentationController", "onBackIconClick");
		}
	}

    @Override
    public OptionItem createOptionItem(int id){
	    switch (id) {
		    case 10022:
		    case 10023:
		    case 10024:
		    case 10025:
			    // For example, for 10022 isSwitchOn is always false, because only 10023 is paired
			    // that way. isSwitchOff for 10022 equals whether 10023 is visible.
			    final boolean isEnabled = isOptionEnabled(id);
			    final boolean isTicked = isOptionTicked(id);
			    final boolean isSwitchOn = isSwitchOnOptionVisible(id);
			    final boolean isSwitchOff = isSwitchOffOptionVisible(id);
			    String icon = null;
			    switch (id) {
				    case 10022:
					    icon = "@drawable;vmg_empty_scale=2f;vmg_mark_folder_up_new";
					    break;
				    case 10023:
					    icon = "@drawable;vmg_empty_scale=2f;vmg_main_menu_item_marks_group";
					    break;
				    case 10024:
					    icon = "@drawable;vmg_empty_scale=2f;vmg_context_menu_take_picture";
					    break;
				    case 10025:
					    icon = "@drawable;vmg_empty_scale=2f;vmg_app_close";
					    break;
			    }
			    if (isTicked){
				    icon = "vmg_menu_tick";
			    }
			    return buildOptionItem(id, isEnabled, isSwitchOn, isSwitchOff, icon);
		    default:
			    break;
	    }
        return super.createOptionItem(id);
    }

    /**
     * A hidden option is never enabled. 10023 is enabled only while 10022 is hidden, so showing
     * both disables 10023. The other three are enabled whenever they are visible, and unknown ids
     * give false.
     */
    public boolean isOptionEnabled(int id) {
        if (!isOptionVisible(id))
            return false;

	    switch (id) {
		    case 10022:
			    return true;
		    case 10023:
			    return !isOptionVisible(10022);
		    case 10024:
		    case 10025:
			    return true;
	    }
        return false;

    }

	@Override
	public boolean processOptionClick(int id) {
		boolean answer = false;
		if (representationController != null) {
			answer = representationController.handleMenuAction(id);
		}else{
			Logger.warn("markRepresentationController", "processOptionClick");
		}
		if (!answer){
			return super.processOptionClick(id);
		}else {
			return answer;
		}
	}

	@Override
	public void collectOptionIds(ArrayList<Integer> ids) {
		if (ids == null) {
			return;
		}

        // menu options offered on this screen
        ids.add(10022);
        ids.add(10023);
        ids.add(10024);
        ids.add(10025);
    }
	/**
	 * Null until onCreate builds it, which is why every callback above checks it before use.
	 */
	private MarkEditView representationController;


	@Override
	public String describeScreen() {
		return String.format("MarkEditActivity>markIncrementId=%d;markSerId=%d;markNumId=%d;markEl=%d:%d;markFolderId=%d", markIncrementId, markSerId,
				markNumId, markElementType, markElementId, markFolderId);
	}
}
