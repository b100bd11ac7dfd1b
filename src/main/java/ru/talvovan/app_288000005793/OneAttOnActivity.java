/*
 * Edits a mark attached to one object. The intent supplies a subtype and an object id, and the
 * subtype selects an AttentionSettings entry through MessageCodes.code(3, subtype). onCreate binds
 * the text field, three radio buttons and their images to an AttentionOnController, loads the
 * stored value into it, and spaces the radio buttons evenly, all before setting the content view.
 * The stored value holds a date before ';' and an encoded message after it. Set and Cancel call
 * save or cancel on the controller and close the screen, and message 66 for the same subtype
 * reloads the stored value.
 */
package ru.talvovan.app_288000005793;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import app.animation.AttentionOnController;
import app.animation.BundleUtils;

import attention.AttentionSettings;

import core.MessageCodes;

import strings.StringUtils;

public class OneAttOnActivity extends BaseActivity implements View.OnClickListener {
	
	private AttentionOnController attachController;
	/**
	 * Left null when there is no intent; applyStoredAttachment then does nothing.
	 */
	private AttentionSettings.Entry attachmentValue;
	private LinearLayout imagesLayout;
	private RadioButton simpleRadioButton;
	private RadioButton importantRadioButton;
	private RadioButton doNotForgetRadioButton;
	private ImageView simpleImage;
	private ImageView importantImage;
	private ImageView doNotForgetImage;
	
	/**
	 * Both default to 0 when the intent or its extras are missing.
	 */
	private int subtype;
	private int objectId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View view = getInflater(this).inflate(R.layout.activity_one_atton, null);
		
		attachController = new AttentionOnController(this);
		
		imagesLayout = (LinearLayout) view.findViewById(R.id.oneAttOnActImages);
		EditText editText = (EditText) view.findViewById(R.id.oneAttOnActText);
		simpleRadioButton = (RadioButton) view.findViewById(R.id.oneAttOnActRadioBtnSimple);
		importantRadioButton = (RadioButton) view.findViewById(R.id.oneAttOnActRadioBtnImportant);
		doNotForgetRadioButton = (RadioButton) view.findViewById(R.id.oneAttOnActRadioBtnDoNotForget);
		simpleImage = (ImageView) view.findViewById(R.id.oneAttOnActSimpleImg);
		importantImage = (ImageView) view.findViewById(R.id.oneAttOnActImportantImg);
		doNotForgetImage = (ImageView) view.findViewById(R.id.oneAttOnActDoNotForgetImg4);
		attachController.bindViews(editText, simpleRadioButton, importantRadioButton, doNotForgetRadioButton, simpleImage, importantImage, doNotForgetImage);
		
		bindClickListener(view, R.id.oneAttOnActBtnSet);
		bindClickListener(view, R.id.oneAttOnActBtnCancel);
		
		subtype = 0;
		objectId = 0;
		Intent intent = getIntent();
		if (intent != null) {
			subtype = BundleUtils.getIntExtra(intent, "oosubtype", 0);
			objectId = BundleUtils.getIntExtra(intent, "objectID", 0);
			attachmentValue = AttentionSettings.forType(MessageCodes.code(3, subtype));
		}
		
		// Runs before setContentView, so adjustRadioMargins measures views that are not yet
		// attached to the window.
		applyStoredAttachment();
		adjustRadioMargins();
		
		setContentView(view);
	}

	private void adjustRadioMargins() {
		if (imagesLayout == null) {
			return;
		}
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imagesLayout.getLayoutParams();
		// UNSPECIFIED specs make every measured height the view's natural size, independent of the
		// screen.
		imagesLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int itemsHeight = 0;
		itemsHeight += measureViewHeight(simpleRadioButton);
		itemsHeight += measureViewHeight(importantRadioButton);
		itemsHeight += measureViewHeight(doNotForgetRadioButton);
		int count = 3;
		// The leftover height is split into 2*3 slices. Example: a 300 px layout with 60 px of
		// buttons gives 240/6 = 40 px as the top margin of each button, plus a 40 px bottom margin
		// on the last. abs keeps the margin non-negative when the buttons are taller than the
		// layout.
		int margins = Math.abs((imagesLayout.getMeasuredHeight() - itemsHeight) / (2 * count));
		// These casts require each radio button's parent to be a LinearLayout.
		layoutParams = (LinearLayout.LayoutParams) simpleRadioButton.getLayoutParams();
		layoutParams.setMargins(0, margins, 0, 0);
		simpleRadioButton.setLayoutParams(layoutParams);
		layoutParams = (LinearLayout.LayoutParams) importantRadioButton.getLayoutParams();
		layoutParams.setMargins(0, margins, 0, 0);
		importantRadioButton.setLayoutParams(layoutParams);
		layoutParams = (LinearLayout.LayoutParams) doNotForgetRadioButton.getLayoutParams();
		layoutParams.setMargins(0, margins, 0, margins);
		doNotForgetRadioButton.setLayoutParams(layoutParams);
	}

	private int measureViewHeight(View view) {
		int height = 0;
		if (view != null) {
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
			view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			height = view.getMeasuredHeight();
		}
		return height;
	}

	private void applyStoredAttachment() {
		if (attachmentValue == null) {
			return;
		}
		// The object id as a string is the key, so each object has its own stored mark. A missing
		// entry gives "", which parses to date 0 and clears the mark.
		String value = attachmentValue.getValue(String.valueOf(objectId), "");
		StringUtils.DelimitedReader reader = new StringUtils.DelimitedReader(value);
		String strDate = reader.readUntil(';');
		String message = reader.readRest();
		message = StringUtils.decodeUrl(message);
		// A non-numeric date falls back to 0 and takes the clearing branch in saveAttachment.
		int date = StringUtils.parseInt(strDate, 0);
		saveAttachment(date, message);
	}

	private void saveAttachment(int date, String message) {
		// A date of zero or less is submitted as date 0 with an empty message. Both branches pass
		// false as the last argument.
		if (date > 0) {
			attachController.submit(subtype, objectId, date, message, false);
		} else {
			String clear = "";
			attachController.submit(subtype, objectId, 0, clear, false);
		}
	}
	
	private void bindClickListener(View view, int itemId) {
		Button button = (Button) view.findViewById(itemId);
		if (button != null) {
			button.setOnClickListener(OneAttOnActivity.this);
		}
	}

	@Override
	public void refreshActionBar() {
		super.refreshActionBar();
		setActionBarTitle("\u041f\u043e\u043c\u0435\u0442\u043a\u0430");
		updateActionBar();
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case 66:
				// Reloads only when arg1 matches this screen's subtype. Unlike the other screens,
				// it does not call super.handleMessage first, and it always returns false.
				if (msg.arg1 == subtype) {
					applyStoredAttachment();
				}
				break;
		}
		return false;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.oneAttOnActBtnSet:
				// Both buttons end in finish, so the screen closes whichever one is pressed.
				attachController.save();
				finish();
				break;
			case R.id.oneAttOnActBtnCancel:
				attachController.cancel();
				finish();
				break;
		}
	}

	@Override
	public String getDebugTag() {
		return String.format("OneAttOnActivity>attenOnSubtype=%d;objectID=%d", subtype, objectId);
	}

}
