/*
 * Builds the add-channel screen by inflating its layout, finding its views and handing them to a
 * ManageForumsController, which then drives the lists, the search box, the empty-state caption and
 * the preloader. The activity keeps only that controller and forwards loading state and unhandled
 * messages to it. The controller's add-channel callback opens a web screen at the create-channel
 * URL. The controller exists only once onCreate has run, so the forwarding methods check it for
 * null.
 */
package ru.talvovan.app_288000005793;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.element.tabs.ManageForumsController;

import logging.Logger;

import app.animation.BundleUtils;
import app.animation.ServerConfig;
import app.animation.ViewUtils;

public class ManageForumsActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Created in onCreate and null before then; setLoading and handleMessage depend on that check.
	 */
	private ManageForumsController forumsController;

	@Override
	public void setupTitle()
	{
		// Установка заголовка
		super.setupTitle();

		setActionBarTitle("Добавить канал");

		// Установка стиля
		applyActionBarStyle();
	}

	@Override
	public void setLoading(boolean state)
	{
		// A loading change that arrives before onCreate has built the controller is dropped
		// silently.
		if (forumsController != null)
			forumsController.setLoading(state);
	}

	@Override
	public String getScreenTag()
	{
		return "ManageForumsActivity";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		LayoutInflater inflater = getInflater(this);
		// The inflated root is kept in a variable so the later lookups can search it directly;
		// after setContentView it is the same tree that the activity's own findViewById searches.
		View manageForumsActivity = inflater.inflate(R.layout.activity_manage_forums, null);
		setContentView(manageForumsActivity);

		LinearLayout addFormLayout = (LinearLayout) findViewById(R.id.manageForumsAddBtnLayout);
		TextView addFormPlusText = (TextView) findViewById(R.id.manageForumsAddBtnPlusText);
		TextView addFormCaptionText = (TextView) findViewById(R.id.manageForumsAddBtnCaptionText);
		ListView addedListView = (ListView) findViewById(R.id.manageForumsAvailableForumsListView);
		ListView currentListView = (ListView) findViewById(R.id.manageForumsCurrentSearchListView);

		LinearLayout availableListViewNothingLayout = (LinearLayout) manageForumsActivity.findViewById(R.id.manageForumsNothingAvailableLayout);
		LinearLayout nothingAvailableCaptionLayout = (LinearLayout) manageForumsActivity.findViewById(R.id.manageForumsNothingAvailableCaptionLayout);
		TextView nothingAvailableCaptionText = (TextView) manageForumsActivity.findViewById(R.id.manageForumsNothingAvailableCaption);

		LinearLayout searchButtonLayout = (LinearLayout) manageForumsActivity.findViewById(R.id.manageForumsBtnSearch);
		ImageView searchButtonImage = (ImageView) manageForumsActivity.findViewById(R.id.manageForumsImgSearch);
		EditText searchEdit = (EditText) manageForumsActivity.findViewById(R.id.manageForumsSearchText);
		ImageView searchImage = (ImageView) manageForumsActivity.findViewById(R.id.manageForumsSearchTextClearImage);

		LinearLayout preloaderLayout = (LinearLayout) manageForumsActivity.findViewById(R.id.manageForumsActivityPreloaderLayout);
		ImageView preloaderImage = (ImageView) manageForumsActivity.findViewById(R.id.manageForumsActivityPreloaderImageView);

		ViewUtils.applyTextStyle(addFormPlusText); // Стиль плюса
		ViewUtils.applyTextStyle(addFormCaptionText); // Стиль заголовка
		ViewUtils.applyTextStyle(nothingAvailableCaptionText);
		ViewUtils.applyTextStyle(searchEdit);

		// The controller calls this listener when the user asks to add a channel; it opens a web
		// screen titled "Create a new channel" and passes its settings as intent extras.
		forumsController = new ManageForumsController(this, new ManageForumsController.AddChannelListener() {
			@Override
			public void onAddChannel()
			{
				// The server's create-channel URL goes through Logger.prepareUrl before it becomes
				// the web screen's start URL.
				String url = Logger.prepareUrl(ServerConfig.getCreateChannelUrl());

				// Запускаем активность создания канала
				Intent addNewForumActivityIntent = new Intent(ManageForumsActivity.this, WebAddTalvovanOrgCommunityActivity.class);
				BundleUtils.putString(addNewForumActivityIntent, "web_app_title_param", "Создать новый канал");
				BundleUtils.putString(addNewForumActivityIntent, "web_app_start_url_param", url);
				BundleUtils.putString(addNewForumActivityIntent, "web_app_tag_for_log_param", "WEBNEWCHANNEL");
				BundleUtils.putString(addNewForumActivityIntent, "web_app_own_urls_param", "");
				BundleUtils.putBoolean(addNewForumActivityIntent, "web_app_need_token_param", false);
				BundleUtils.putBoolean(addNewForumActivityIntent, "web_app_show_error_as_dialog_param", false);
				BundleUtils.putBoolean(addNewForumActivityIntent, "web_app_back_is_arrow_param", true);
				startTrackedActivity(ManageForumsActivity.this, addNewForumActivityIntent, "mfa:onAddNewClick>createNewChannel");
			}
		});
		// The fourteen views must follow the order of bindViews' parameters. Two are ListViews and
		// several are TextViews or LinearLayouts, so swapping two views of the same type still
		// compiles but wires the wrong view.
		forumsController.bindViews(
				addFormLayout,
				addFormPlusText,
				addFormCaptionText,
				addedListView,
				currentListView,
				searchEdit,
				searchImage,
				availableListViewNothingLayout,
				nothingAvailableCaptionText,
				nothingAvailableCaptionLayout,
				searchButtonLayout,
				searchButtonImage,
				preloaderLayout,
				preloaderImage
		);
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		// The base activity gets the first chance at each message; only messages it does not
		// handle reach the controller.
		if (super.handleMessage(msg)) return true;

		if (forumsController != null)
			return forumsController.handleMessage(msg);
		else Logger.logNullReference("manageForumsRepresentationController", "handleMessage");
		// If the controller is missing, the null reference is logged and the message is reported
		// as unhandled.
		return false;
	}

	@Override
	public void onClick(View v)
	{
	}
}
