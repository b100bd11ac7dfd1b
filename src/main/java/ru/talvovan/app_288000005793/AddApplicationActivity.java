/*
 * Sets up an Android screen by inflating its layout, looking up the search field, two list views,
 * the empty-state views and the preloader views, and handing them all to a controller that drives
 * the screen. Once onCreate has built that controller, loading-state changes are forwarded to it,
 * and so are messages the base class does not consume.
 */
package ru.talvovan.app_288000005793;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.animation.ViewUtils;
import app.element.tabs.AddApplicationController;
import logging.Logger;

public class AddApplicationActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Stays null until onCreate creates it, which is why each callback below checks it before
	 * forwarding.
	 */
	private AddApplicationController representationController;

	@Override
	public void initToolbar()
	{
		super.initToolbar();
		setActionBarTitle("\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u0441\u0435\u0440\u0432\u0438\u0441");
		updateActionBar();
	}

	@Override
	public void onLoadingStateChanged(boolean isLoading)
	{
		// A loading change that arrives before onCreate is dropped without effect.
		if (representationController != null)
		{
			representationController.setLoading(isLoading);
		}
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		// The base class handles each message first; only messages it does not consume reach the
		// controller.
		if (super.handleMessage(msg))
		{
			return true;
		}

		if (representationController != null)
		{
			return representationController.handleMessage(msg);
		}

		// Reached only when a message arrives before the controller exists; it is logged and
		// reported as unhandled by returning false.
		Logger.logNullReference("addApplicationsRepresentationController", "handleMessage");

		return false;
	}

	@Override
	public void onClick(View view)
	{

	}

	@Override
	protected void onCreate(Bundle savedInstatnceState)
	{
		super.onCreate(savedInstatnceState);

		// The root is inflated with no parent and then set as the content view, so lookups on the
		// activity and on rootView resolve within the same hierarchy.
		View rootView = BaseActivity.getInflater(this).inflate(R.layout.activity_add_application, null);

		setContentView(rootView);

		ListView availableAppsListView = (ListView) findViewById(R.id.addApplicationAvailableAppsListView);
		ListView currentSearchListView = (ListView) findViewById(R.id.addApplicationCurrentSearchListView);

		LinearLayout btnSearch = (LinearLayout) findViewById(R.id.addApplicationBtnSearch);

		ImageView btnSearchIcon = (ImageView) findViewById(R.id.addApplicationImgSearch);

		EditText txtSearch = (EditText) findViewById(R.id.addApplicationSearchText);

		ImageView imgSearchButton = (ImageView) findViewById(R.id.addApplicationSearchTextClearImage);

		ViewUtils.applyTextStyle(txtSearch);

		LinearLayout nothingAvailableLayout = (LinearLayout) rootView.findViewById(R.id.addApplicationNothingAvailableLayout);

		LinearLayout nothingAvailableCaptionLayout = (LinearLayout) rootView.findViewById(R.id.addApplicationNothingAvailableCaptionLayout);

		TextView nothingAvailableCaption = (TextView) rootView.findViewById(R.id.addApplicationNothingAvailableCaption);

		LinearLayout preloaderLayout = (LinearLayout) rootView.findViewById(R.id.addApplicationActivityPreloaderLayout);

		ImageView preloaderImageView = (ImageView) rootView.findViewById(R.id.addApplicationActivityPreloaderImageView);

		ViewUtils.applyTextStyle(nothingAvailableCaption);

		representationController = new AddApplicationController(this);

		// bindViews takes its arguments by position, so their order must match the controller's
		// parameter order.
		representationController.bindViews(availableAppsListView, currentSearchListView, nothingAvailableLayout, nothingAvailableCaption, txtSearch, imgSearchButton,
				btnSearch, btnSearchIcon, nothingAvailableCaptionLayout, preloaderLayout, preloaderImageView);
	}

	@Override
	public String getScreenName()
	{
		// Returns a fixed literal, so renaming the class does not change the reported screen name.
		return "AddApplicationActivity";
	}
}
