/*
 * Opens a forum message editor. onCreate applies ViewUtils defaults to the check box, text fields
 * and button, then reads the action type and target element from the intent. For action types 1
 * and 2 it also reads a message ser/num id pair. All of these go to a ForumMessagePresenter, which
 * takes over the views, supplies the action bar title, receives messages the base class leaves
 * unhandled, and closes the screen through its close callback. saveState writes back only the
 * values that are set, under the same keys the intent uses.
 */
package ru.talvovan.app_288000005793;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import app.animation.BundleUtils;
import app.animation.ViewUtils;

import contacts.ContactItem;

import messages.Utility;
import logging.Logger;

import tabs.ForumMessagePresenter;

import ru.talvovan.app_288000005793.utils.FlowLayout;

public class OneForumMessageActivity extends BaseActivity {

	private ForumMessagePresenter presenter;
	private int actionType;
	private int elementId;
	private int elementType;
	private int tempModSerId;
	private int tempModNumId;
	
	private int sourceSerId;
	private int sourceNumId;
	
	private int serId;
	private int numId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View view = getInflater(this).inflate(R.layout.activity_one_forum_message,	null);
		setContentView(view);

		CheckBox importantCheckBox = (CheckBox) view.findViewById(R.id.oneForumMessageImportantCheckBox);
		TextView captionView = (TextView) view.findViewById(R.id.oneForumMessageCaption);
		EditText subjectText = (EditText) view.findViewById(R.id.oneForumMessageSubjectValue);
		EditText messageText = (EditText) view.findViewById(R.id.oneForumMessageText);
		ScrollView attachmentsScrollView = (ScrollView) view.findViewById(R.id.oneForumMessageAttachmentsScrollView);
		FlowLayout attachmentsPanel = (FlowLayout) view.findViewById(R.id.oneForumMessageAttachmentsPanel);
		TextView button = (TextView) view.findViewById(R.id.oneForumMessageSaveBtnTxt);
		
		ViewUtils.applyDefaults(importantCheckBox);
		ViewUtils.applyDefaults(captionView);
		ViewUtils.applyDefaults(subjectText);
		ViewUtils.applyDefaults(messageText);
		ViewUtils.applyDefaults(button);

		// Sentinels for "not passed": -1 action type, -2 element id, -1 element type. saveState
		// skips the element unless both id and type are positive.
		actionType = -1;
		elementId = -2;
		elementType = -1;
		
		tempModSerId = 0;
		tempModNumId = 0;
		
		sourceSerId = 0;
		sourceNumId = 0;
		
		serId = 0;
		numId = 0;
		
		Intent intent = getIntent();
		if (intent != null) {
			actionType = BundleUtils.getIntExtra(intent, "forum_action_type", -1);
			String elementValue = BundleUtils.getStringExtra(intent, "bundle_param_element", "");
			// The element string is parsed even when it is the empty default, so parsePosition
			// decides the id and type in that case.
			Logger.ElementPosition position = ContactItem.parsePosition(elementValue);
			elementId = position.id;
			elementType = position.type;
			
			switch (actionType) {
				case 1:
				// Only action types 1 and 2 read the ser/num pair; every other type keeps 0 for
				// both.
				case 2: {
					tempModSerId = BundleUtils.getIntExtra(intent, "forum_msg_ser_id", 0);
					tempModNumId = BundleUtils.getIntExtra(intent, "forum_msg_num_id", 0);
				}
				break;
			}
		}

		// sourceSerId, sourceNumId, serId and numId are still 0 at this point; only the
		// intent-derived values vary.
		ForumMessagePresenter controller = new ForumMessagePresenter(this, new ForumMessagePresenter.CloseListener() {
			@Override
			public void onClose() {
				finish();
			}
		}, actionType, elementId, elementType, tempModSerId, tempModNumId, sourceSerId, sourceNumId, serId, numId);
		presenter = controller;
		controller.bindViews(importantCheckBox, captionView, subjectText, messageText, attachmentsScrollView, attachmentsPanel, button);
	}
	
	@Override
	public void refreshActionBar() {
		super.refreshActionBar();
		String title = "";
		if (presenter != null) {
			title = presenter.getTitle();
		} else {
			Utility.warn("forumMessageRepresentationController", "invalidateActionBarForActivity");
		}
		setActionBarTitle(title);
		updateActionBar();
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (super.handleMessage(msg)) {
			return true;
		}
		if (presenter != null) {
			return presenter.dispatchMessage(msg);
		} else {
			Utility.warn("forumMessageRepresentationController", "handleMessage");
		}
		return false;
	}

	@Override
	public void saveState(Bundle outState) {
		if (outState == null) {
			return;
		}
		try {
			BundleUtils.putInt(outState, "forum_action_type", actionType);
			if (elementId > 0 && elementType > 0) {
				// The element is stored as the ContactItem.makeKey string under the key onCreate
				// parses.
				BundleUtils.putString(outState, "bundle_param_element", ContactItem.makeKey(elementType, elementId));
			}
			// Zero ids are left out, and reading a missing key yields the default 0 again.
			if (tempModSerId > 0) {
				BundleUtils.putInt(outState, "forum_msg_ser_id", tempModSerId);
			}
			if (tempModNumId > 0) {
				BundleUtils.putInt(outState, "forum_msg_num_id", tempModNumId);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public String getDebugTag() {
		return String.format("OneForumMessageActivity>element=%d:%d;actionType=%d;tempModSerID=%d;tempModNumID=%d", elementType, elementId, actionType, tempModSerId, tempModNumId);
	}

}
