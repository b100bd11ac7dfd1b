/*
 * Each editable value has two copies: the stored one (text, flag, alarm) as last read or written,
 * and the shown one (the EditText's text, shownFlag, shownAlarm) that the views and spinners
 * change. bindViews must run before init, which fills both copies from the database. pause
 * compares the copies, writes only when they differ, and then makes the stored copy equal to the
 * shown one. Times are whole seconds since the epoch kept in int and turned into milliseconds only
 * for display. Taps on the flag and reminder rows open their spinners, whose selections update the
 * shown values and labels.
 */
package controllers;

import android.database.Cursor;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;


import adapters.NoteInfo;
import app.db.Database;
import data.DatabaseSchema;
import listeners.ElementClickListener;

import ru.talvovan.app_288000005793.BaseActivity;
import ru.talvovan.app_288000005793.R;
import strings.StringUtils;

/**
 * One note: its text (editable while active), content type, flag, reminder and dates. Changes
 * are written when the screen pauses; the version they replace goes to the note's history.
 */
public class NoteRepresentationController {

    /**
     * Flag names and icons share indexes, and the stored flag value is used directly as that
     * index, so it must lie in 0..3.
     */
    private static final String[] FLAGS = {"Без флага", "Красный", "Жёлтый", "Зелёный"};
    private static final int[] FLAG_ICONS = {R.drawable.vmg_atton_gray, R.drawable.vmg_atton_red,
        R.drawable.vmg_atton_yellow, R.drawable.vmg_atton_green};
    private static final String[] ALARMS = {"Напомнить...", "Через 15 минут", "Через час", "Завтра"};
    /**
     * Seconds added to now() for each ALARMS entry; entry 0 is the spinner's prompt, and its 0 is
     * never applied because the listener skips position 0.
     */
    private static final int[] ALARM_DELAYS = {0, 15 * 60, 60 * 60, 24 * 60 * 60};

    private final BaseActivity activity;
    /**
     * Key of the note; passed to the ONE query, ARCHIVE and UPDATE.
     */
    private final int noteId;

    private EditText textView;
    private TextView contentTypeText;
    private ImageView flagImage;
    private TextView flagText;
    private TextView reminderText;
    private LinearLayout cancelAlarmLayout;
    private Spinner alarmSpinner;
    private Spinner flagSpinner;

    /**
     * False until init finds the note; while it is false, setActive keeps the text disabled and
     * pause and invalidateActionBar do nothing.
     */
    private boolean loaded;
    private boolean active;
    private String name;
    private String format;
    /**
     * Stored copy: the values as last read from or written to the database, which pause compares
     * the shown values against.
     */
    private String text;
    private int flag;
    private int alarm;
    private int created;
    private int modified;
    /**
     * Shown copy: values chosen on screen and not saved yet; the spinners and the cancel button
     * change only these.
     */
    private int shownFlag;
    private int shownAlarm;

    public NoteRepresentationController(BaseActivity activity, int noteId, ElementClickListener elementClickListener) {
        this.activity = activity;
        this.noteId = noteId;
    }

    public void bindViews(EditText textView, ScrollView scrollView, LinearLayout mainLayout, TextView contentTypeText,
                          LinearLayout flagLayout, ImageView flagImage, TextView flagText, ImageView flagDropdown,
                          LinearLayout reminderLayout, ImageView reminderImage, TextView reminderText, ImageView reminderDropdown,
                          LinearLayout cancelAlarmLayout, ImageView cancelAlarmImage, TextView cancelAlarmBtn,
                          RelativeLayout textLayout, Spinner alarmSpinner, final Spinner flagSpinner) {
        this.textView = textView;
        this.contentTypeText = contentTypeText;
        this.flagImage = flagImage;
        this.flagText = flagText;
        this.reminderText = reminderText;
        this.cancelAlarmLayout = cancelAlarmLayout;
        this.alarmSpinner = alarmSpinner;
        this.flagSpinner = flagSpinner;

        flagSpinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, FLAGS));
        flagSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                shownFlag = position;
                showFlag();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        alarmSpinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, ALARMS));
        alarmSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0) {
                    // Worked example: choosing the one-hour entry (position 2) at now() =
                    // 1,000,000 sets shownAlarm to 1,003,600; position 0 leaves the reminder as it
                    // was.
                    shownAlarm = now() + ALARM_DELAYS[position];
                    showReminder();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        flagLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag and reminder rows act as the visible triggers; a tap opens the matching
                // spinner's dropdown.
                flagSpinner.performClick();
            }
        });
        reminderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NoteRepresentationController.this.alarmSpinner.performClick();
            }
        });
        cancelAlarmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zeroing shownAlarm makes showReminder hide the cancel row; resetting the spinner
                // to the prompt means a later pick of any delay is a change, and the spinner only
                // fires on a change.
                shownAlarm = 0;
                NoteRepresentationController.this.alarmSpinner.setSelection(0);
                showReminder();
            }
        });
    }

    /** Reads the note and shows it; a missing note leaves the views empty. */
    public void init() {
        // The column indexes below follow the ONE query's column order and must change with it.
        Cursor cursor = Database.query(DatabaseSchema.notes.ONE, noteId);
        try {
            loaded = cursor.moveToFirst();
            if (loaded) {
                name = cursor.getString(1);
                format = cursor.getString(2);
                text = cursor.getString(4);
                flag = cursor.getInt(5);
                alarm = cursor.getInt(6);
                created = cursor.getInt(7);
                modified = cursor.getInt(8);
            }
        } finally {
            cursor.close();
        }
        // loaded is now false, so pause and invalidateActionBar do nothing, while the views keep
        // whatever they showed before.
        if (!loaded) {
            return;
        }
        shownFlag = flag;
        shownAlarm = alarm;
        textView.setText(text);
        contentTypeText.setText("Тип: " + NoteInfo.formatName(format));
        // showFlag is called directly, so the label is right without waiting for the spinner's
        // listener; the alarm spinner goes back to its prompt because the chosen time shows in
        // reminderText instead.
        flagSpinner.setSelection(flag);
        alarmSpinner.setSelection(0);
        showFlag();
        showReminder();
        showDates();
        invalidateActionBar();
    }

    public void setActive(boolean active) {
        this.active = active;
        // Editing needs both an active screen and a loaded note; init does not change the enabled
        // state.
        textView.setEnabled(active && loaded);
    }

    public void invalidateActionBar() {
        if (loaded) {
            activity.setActionBarTitle(name);
            activity.updateActionBar();
        }
    }

    /** Message 3 with arg1 -10 tells that notes changed: keep what was typed, read this one again. Never consumes it. */
    public boolean handleMessage(Message msg) {
        if (msg.what == 3 && msg.arg1 == -10) {
            // pause must come first, because init overwrites the EditText with the stored text and
            // would drop unsaved typing.
            pause();
            init();
        }
        return false;
    }

    /** Writes what was changed; called on pause and stop, so a second call finds nothing new. */
    public void pause() {
        if (!active || !loaded) {
            return;
        }
        String newText = textView.getText().toString();
        // A change in any one of the three values writes all three.
        if (newText.equals(text) && shownFlag == flag && shownAlarm == alarm) {
            return;
        }
        // ARCHIVE runs before UPDATE, while the row still holds the version being replaced.
        Database.execute(DatabaseSchema.notes.ARCHIVE, noteId);
        // The same second goes into the row and into the field, so showDates matches the database.
        modified = now();
        Database.execute(DatabaseSchema.notes.UPDATE, newText, shownFlag, shownAlarm, modified, noteId);
        // Taking the shown values as the stored ones makes the next pause see no change.
        text = newText;
        flag = shownFlag;
        alarm = shownAlarm;
        showDates();
    }

    public void resume() {
        // Redraws the reminder line from shownAlarm, so an unsaved reminder choice is still shown
        // when the screen comes back.
        showReminder();
    }

    public void setWindowFocus(boolean hasFocus) {
        if (hasFocus) {
            showReminder();
        }
    }

    private void showFlag() {
        flagText.setText(FLAGS[shownFlag]);
        flagImage.setImageResource(FLAG_ICONS[shownFlag]);
    }

    private void showReminder() {
        if (shownAlarm > 0) {
            // shownAlarm holds seconds; multiplying by the long 1000L avoids int overflow, since
            // 2,000,000,000 × 1000 is beyond Integer.MAX_VALUE but fits a long.
            reminderText.setText("Напоминание: " + StringUtils.formatTime(shownAlarm * 1000L));
            cancelAlarmLayout.setVisibility(View.VISIBLE);
        } else {
            reminderText.setText("Без напоминания");
            cancelAlarmLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Looks the two date views up on the activity on every call instead of holding them, so they
     * must exist in the activity's current layout.
     */
    private void showDates() {
        ((TextView) activity.findViewById(R.id.oneNoteDateCreatedText)).setText("Создана: " + StringUtils.formatTime(created * 1000L));
        ((TextView) activity.findViewById(R.id.oneNoteDateModifiedText)).setText("Изменена: " + StringUtils.formatTime(modified * 1000L));
    }

    private static int now() {
        // Seconds since the epoch, cut to int to match the int values read in init.
        return (int) (System.currentTimeMillis() / 1000L);
    }
}
