/*
 * Edits the reminder attached to one element, which is named by the intent extras "objectCatID"
 * and "objectID" (both default to 0). onCreate styles the views, binds them to a
 * ReminderController, reads the ids, then calls refreshView. refreshView points the controller at
 * the element, retitles the action bar and shows the delete button only when canDelete allows.
 * Save and delete go through onClick and close the screen. A message with what 66 whose arg1
 * equals the controller's request code runs refreshView again.
 */
package ru.talvovan.app_288000005793;

import android.content.Intent;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import app.animation.BundleUtils;
import app.animation.DrawableHelper;
import app.animation.ReminderController;
import app.animation.ResourceUtils;
import app.animation.ViewUtils;

public class OneReminderActivity extends BaseActivity implements View.OnClickListener {
  private ReminderController reminderController;
  private TextView dateText;
  private EditText reminderEditText;
  private Button saveButton;
  private Button deleteButton;
  private TextView captionText;
  private TextView timeText;
  private ImageButton setTimeButton;
  private ImageButton setDateButton;
  private ImageButton setDefaultButton;
  private TextView setDefaultText;
  private int objectCatId;
  private int objectId;


  public void refreshView() {
    // Uses the current ids, so onCreate must read the intent before its first call here.
    reminderController.setElement(objectId, objectCatId);
    refreshActionBar();
    // GONE rather than INVISIBLE, so the layout also frees the button's space.
    deleteButton.setVisibility(reminderController.canDelete() ? View.VISIBLE : View.GONE);
  }

  @Override
  public void refreshActionBar() {
    super.refreshActionBar();
    setActionBarTitle("Напоминание");
    updateActionBar();
  }

  @Override
  public boolean handleMessage(Message msg) {
    if (super.handleMessage(msg)) {
      return true;
    }
    switch (msg.what) {
      case 66: {
        // Only the matching request code refreshes; other messages with what 66 are left alone.
        if (msg.arg1 == reminderController.getRequestCode()) {
          refreshView();
        }
      }
    }
    return false;
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.oneReminderBtnSave: {
        // A false result from save keeps the activity open instead of finishing.
        if (!reminderController.save()) {
          return;
        }
        finish();
        break;
      }
      case R.id.oneReminderBtnDelete: { //Сохранил - уходи, удалил - уходи
        // The screen closes whatever delete did.
        reminderController.delete();
        finish();
        break;
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    View oneReminderView = BaseActivity.getInflater(this).inflate(R.layout.activity_one_reminder, null);
    captionText = (TextView) oneReminderView.findViewById(R.id.oneReminderCaption);
    timeText = (TextView) oneReminderView.findViewById(R.id.oneReminderTimeText);
    dateText = (TextView) oneReminderView.findViewById(R.id.oneReminderDateText);
    reminderEditText = (EditText) oneReminderView.findViewById(R.id.oneReminderText);
    ViewUtils.applyTextStyle(reminderEditText);
    saveButton = (Button) oneReminderView.findViewById(R.id.oneReminderBtnSave);
    deleteButton = (Button) oneReminderView.findViewById(R.id.oneReminderBtnDelete);
    // The cast needs msg_bg_in to resolve to a nine-patch; any other drawable type throws
    // ClassCastException here.
    NinePatchDrawable background = (NinePatchDrawable) ResourceUtils.getDrawable(this, R.drawable.msg_bg_in);
    DrawableHelper.setBackground(reminderEditText, background);
    setTimeButton = (ImageButton)oneReminderView.findViewById(R.id.oneReminderSetTimeBtn);
    setTimeButton.setImageDrawable(ResourceUtils.getSystemDrawable(android.R.drawable.ic_menu_recent_history));
    setDateButton = (ImageButton) oneReminderView.findViewById(R.id.oneReminderSetDateBtn);
    setDateButton.setImageDrawable(ResourceUtils.getSystemDrawable(android.R.drawable.ic_menu_today));
    setDefaultButton = (ImageButton) oneReminderView.findViewById(R.id.oneReminderSetDefaultBtn);
    setDefaultButton.setImageDrawable(ResourceUtils.getSystemDrawable(android.R.drawable.ic_menu_more));
    setDefaultText = (TextView)oneReminderView.findViewById(R.id.oneReminderSetDefault);

    ViewUtils.applyTextStyle(captionText);
    ViewUtils.applyTextStyle(setDefaultText);
    ViewUtils.applyTextStyle(dateText);
    ViewUtils.applyTextStyle(timeText);



    // Created and bound before the ids are read; refreshView below needs both the views and the
    // ids.
    reminderController = new ReminderController(this);
    reminderController.bindViews(captionText, timeText, setTimeButton,
      dateText, setDateButton, setDefaultText, setDefaultButton, reminderEditText);

    objectCatId = 0;
    objectId = 0;
    Intent intent = getIntent();
    if (intent != null) {
      objectCatId = BundleUtils.getIntExtra(intent, "objectCatID", 0);
      objectId = BundleUtils.getIntExtra(intent, "objectID", 0);
    }

    saveButton.setOnClickListener(this);
    deleteButton.setOnClickListener(this);

    // Runs before setContentView; the views come from the inflated tree, so they already exist.
    refreshView();
    setContentView(oneReminderView);
  }

  @Override
  public String getDebugTag() {
    return String.format("OneReminderActivity>element=%d:%d", objectCatId, objectId);
  }
}
