/*
 * Shows one note whose id comes from the intent extra "note_id", and leaves nearly all behaviour
 * to a NoteRepresentationController. onCreate inflates the layout and looks up the text, flag,
 * reminder, alarm and spinner views. It hands them to the controller in one bindViews call, then
 * calls init and setActive(true). Pause, stop, resume, window focus and any message the base class
 * declines are forwarded to that controller, and each forward only logs a null reference when the
 * controller is missing. The archive menu item opens NoteArchiveActivity for the same note id.
 */
package ru.talvovan.app_288000005793;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import contacts.ContactItem;
import listeners.ElementClickListener;
import controllers.NoteRepresentationController;

import app.animation.BundleUtils;
import app.animation.ViewUtils;

import logging.Logger;

import ru.talvovan.app_288000005793.utils.EditTextWithKeyPrelistener;

public class OneNoteActivity extends BaseActivity implements View.OnClickListener {
  /**
   * Id of the shown note. It is 0 until onCreate and -1 when the intent is null or lacks
   * "note_id". It feeds the state key, the debug tag and the archive intent.
   */
  private int noteId = 0;
  private NoteRepresentationController noteRepresentationController;

  /**
   * Builds the state key from an id, e.g. 42 gives "note=42" and -1 gives "note=-1".
   */
  public static String formatNoteKey(int noteId) {
    return String.format("note=%d", noteId);
  }


  @Override
  public String getStateKey() {
    // Called before onCreate has read the intent, noteId is still 0, so the key is "note=0".
    return OneNoteActivity.formatNoteKey(noteId);
  }

  @Override
  public void refreshActionBar() {
    super.refreshActionBar();
    // The controller exists only once onCreate has built it; before that this only logs.
    if (noteRepresentationController != null) {
      noteRepresentationController.invalidateActionBar();
    } else {
      Logger.logNullReference("noteRepresentationController", "invalidateActionBarForActivity");
    }
  }

  @Override
  public void onStateChanged(int state) {
    super.onStateChanged(state);
  }

  @Override
  public boolean handleMessage(Message msg) {
    // The base class gets the first chance, and only messages it declines reach the controller,
    // whose answer becomes the result.
    if (super.handleMessage(msg)) {
      return true;
    }
    if (noteRepresentationController != null) {
      return noteRepresentationController.handleMessage(msg);
    }
    Logger.logNullReference("noteRepresentationController", "handleMessage");
    return false;
  }


  @Override
  public void onClick(View v) {

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Inflated with no parent; setContentView attaches it as the content root.
    View mainView = getInflater(this).inflate(R.layout.activity_one_note_view, null);
    setContentView(mainView);

    // Default kept when there is no intent or no "note_id" extra.
    noteId = -1;
    Intent intent = getIntent();
    if (intent != null) {
      noteId = BundleUtils.getIntExtra(intent, "note_id", -1);
    }

    RelativeLayout mainOneNoteViewTextLayout = (RelativeLayout) mainView.findViewById(R.id.oneNoteViewTextLayout);
    LinearLayout mainLayout = (LinearLayout) mainView.findViewById(R.id.oneNoteActivityMainLayout);
    EditTextWithKeyPrelistener mainOneNoteEditText = (EditTextWithKeyPrelistener) mainView.findViewById(R.id.oneNoteViewText);
    ScrollView mainScroll = (ScrollView) mainView.findViewById(R.id.oneNoteViewTextScroll);
    TextView mainContentType = (TextView) mainView.findViewById(R.id.oneNoteContentTypeText);

    // These lookups go through the activity rather than mainView, so they depend on setContentView
    // having attached mainView first.
    LinearLayout mainOneNoteActivityFlagLayout = (LinearLayout) findViewById(R.id.oneNoteActivityFlagLayout);
    ImageView mainOneNoteActivityFlagImage = (ImageView) findViewById(R.id.oneNoteActivityFlagImage);
    TextView mainOneNoteActivityFlagText = (TextView) findViewById(R.id.oneNoteActivityFlagText);
    ImageView mainOneNoteActivityFlagDropdown = (ImageView) findViewById(R.id.oneNoteActivityFlagDropdown);
    LinearLayout mainOneNoteActivityReminderLay = (LinearLayout) findViewById(R.id.oneNoteActivityReminderLayout);
    ImageView mainOneNoteActivityReminderImg = (ImageView) findViewById(R.id.oneNoteActivityReminderImage);
    TextView mainOneNoteActivityReminderBtn = (TextView) findViewById(R.id.oneNoteActivityReminderText);
    ImageView mainOneNoteActivityReminderDropDown = (ImageView) findViewById(R.id.oneNoteActivityReminderDropdown);
    LinearLayout mainOneNoteActivityCancelAlarmLay = (LinearLayout) findViewById(R.id.oneNoteActivityCancelAlarmLay);
    ImageView mainOneNoteActivityCancelAlarmImg = (ImageView) findViewById(R.id.oneNoteActivityCancelAlarmImg);
    TextView mainOneNoteActivityCancelAlarmBtn = (TextView) findViewById(R.id.oneNoteActivityCancelAlarmBtn);
    Spinner mainOneNoteActivityFlagSpinner = (Spinner) mainView.findViewById(R.id.activityOneNoteFlagSpinner);
    Spinner mainOneNoteActivityAlarmSpinner = (Spinner) mainView.findViewById(R.id.activityOneNoteAlarmSpinner);


    ViewUtils.applyTextStyle(mainView.findViewById(R.id.oneNoteDateCreatedText));
    ViewUtils.applyTextStyle(mainView.findViewById(R.id.oneNoteDateModifiedText));

    // Clicked contact items are opened through openElement with the constant 7; a null item is
    // ignored.
    noteRepresentationController = new NoteRepresentationController(this, noteId, new ElementClickListener() {
      @Override
      public void onElementClick(ContactItem contactItem, int position) {
        if (contactItem != null) {
          OneNoteActivity.this.openElement(contactItem, 7);
        }
      }
    });
    // Several arguments share a type, so a swapped pair still compiles; the order must be checked
    // against the controller's parameter list.
    noteRepresentationController.bindViews(mainOneNoteEditText, mainScroll, mainLayout, mainContentType,
      mainOneNoteActivityFlagLayout, mainOneNoteActivityFlagImage, mainOneNoteActivityFlagText,
      mainOneNoteActivityFlagDropdown, mainOneNoteActivityReminderLay,
      mainOneNoteActivityReminderImg, mainOneNoteActivityReminderBtn, mainOneNoteActivityReminderDropDown,
      mainOneNoteActivityCancelAlarmLay, mainOneNoteActivityCancelAlarmImg,
      mainOneNoteActivityCancelAlarmBtn, mainOneNoteViewTextLayout, mainOneNoteActivityAlarmSpinner, mainOneNoteActivityFlagSpinner);
    // init and setActive come after bindViews, so both run with the views already bound.
    noteRepresentationController.init();
    noteRepresentationController.setActive(true);
  }


  @Override
  public String getDebugTag() {
    return String.format("OneNoteActivity>noteId=%d", noteId);
  }


  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The menu is filled first, then the base class result is returned.
    getMenuInflater().inflate(R.menu.one_note_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    switch (id) {
      case R.id.action_one_note_archive: {
        Intent intent = new Intent(this, NoteArchiveActivity.class);
        // The archive screen gets the same id under the same "note_id" key, and the tracking tag
        // becomes e.g. "ona:note_archive>42".
        BundleUtils.putIntExtra(intent, "note_id", noteId);
        startTrackedActivity(this, intent, "ona:note_archive>" + noteId);
        return true;
      }
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (noteRepresentationController != null) {
      // Both onPause and onStop call pause, so a normal pause followed by stop calls it twice;
      // only onResume calls resume.
      noteRepresentationController.pause();
    } else {
      Logger.logNullReference("noteRepresentationController", "onPause");
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (noteRepresentationController != null) {
      noteRepresentationController.resume();
    } else {
      Logger.logNullReference("noteRepresentationController", "onResume");
    }
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
    if (noteRepresentationController != null) {
      noteRepresentationController.pause();
    } else {
      Logger.logNullReference("noteRepresentationController", "onStop");
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (noteRepresentationController != null) {
      // Focus gained or lost is passed on unchanged.
      noteRepresentationController.setWindowFocus(hasFocus);
    } else {
      Logger.logNullReference("noteRepresentationController", "onWindowFocusChanged");
    }
  }
}
