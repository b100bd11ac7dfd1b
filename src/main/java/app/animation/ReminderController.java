/*
 * Edits and stores the reminder of one element in the AttentionSettings marks. The chosen moment
 * lives in a single Calendar that the pickers, the default button, setElement and setReminder all
 * change and that showTime displays. The view fields may stay null, and the display steps check
 * for that, so the controller can still load, save and delete without a screen. With no default
 * text view, bindViews keeps the views but wires no buttons. The stored flag tells canDelete
 * whether a reminder exists in the marks.
 */
package app.animation;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import attention.AttentionSettings;
import core.MessageCodes;

import ru.talvovan.app_288000005793.BaseActivity;

/**
 * The reminder of one element: its time (seconds, stored under the element id) and its text
 * (stored under "xmsg" + id) in the reminder marks (MessageCodes.code(3, 36)). Time and date are
 * picked with the system pickers; the default is one hour from now.
 */
public class ReminderController {

    private static final int REMINDER_SUBTYPE = 36;

    private final BaseActivity activity;
    /**
     * The one moment being edited, in local time; each picker sets only its own fields, so a new
     * time keeps the date and a new date keeps the time.
     */
    private final Calendar when = Calendar.getInstance();

    private TextView captionText;
    private TextView timeText;
    private TextView dateText;
    private EditText reminderText;

    private int objectId;
    private String text = "";
    /**
     * True only while the marks hold a positive time for objectId.
     */
    private boolean stored;

    public ReminderController(BaseActivity activity) {
        this.activity = activity;
    }

    public void bindViews(TextView captionText, TextView timeText, ImageButton setTimeButton, TextView dateText,
                          ImageButton setDateButton, TextView defaultText, ImageButton setDefaultButton, EditText reminderText) {
        this.captionText = captionText;
        this.timeText = timeText;
        this.dateText = dateText;
        this.reminderText = reminderText;
        // the element pages bind no views: they only keep the reminder
        if (defaultText == null) {
            return;
        }
        defaultText.setText("Через час");
        setTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        when.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        when.set(Calendar.MINUTE, minute);
                        showTime();
                    }
                }, when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE), true).show();
            }
        });
        setDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // The month comes zero-based from the picker, as Calendar expects it.
                        when.set(year, month, dayOfMonth);
                        showTime();
                    }
                }, when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        setDefaultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDefaultTime();
                showTime();
            }
        });
    }

    /** Shows the stored reminder of the element, or the default time and no text. */
    public void setElement(int objectId, int objectCatId) {
        this.objectId = objectId;
        AttentionSettings.Entry marks = marks();
        // A missing time reads as "0", meaning no reminder, and a non-numeric value would throw
        // here. Values are whole seconds, so 3600 becomes 3600000 ms.
        long seconds = Long.parseLong(marks.getValue(String.valueOf(objectId), "0"));
        stored = seconds > 0;
        if (stored) {
            when.setTimeInMillis(seconds * 1000L);
        } else {
            setDefaultTime();
        }
        text = marks.getValue("xmsg" + objectId, "");
        // Caption and text field are filled together, so a bound caption requires a bound
        // reminderText.
        if (captionText != null) {
            captionText.setText(stored ? "Напоминание установлено" : "Новое напоминание");
            reminderText.setText(text);
        }
        showTime();
    }

    /** Shows a reminder without storing it. */
    public void setReminder(long utcMillis, String text) {
        // Neither the marks nor stored change, so canDelete keeps its earlier answer.
        when.setTimeInMillis(utcMillis);
        this.text = text;
        if (reminderText != null) {
            reminderText.setText(text);
        }
        showTime();
    }

    public boolean canDelete() {
        return stored;
    }

    public int getRequestCode() {
        return REMINDER_SUBTYPE;
    }

    /** Stores the reminder; a time that has already passed is refused with a toast. */
    public boolean save() {
        // A default time set at 10:00 is one hour ahead; if it is saved after 11:00, it is
        // refused.
        if (when.getTimeInMillis() <= System.currentTimeMillis()) {
            Toast.makeText(activity, "Время напоминания уже прошло", Toast.LENGTH_LONG).show();
            return false;
        }
        AttentionSettings.Entry marks = marks();
        // Milliseconds are dropped: 3600500 ms is stored as 3600.
        marks.setValue(String.valueOf(objectId), String.valueOf(when.getTimeInMillis() / 1000L));
        // The field's current text wins; the kept text is used only when no field is bound.
        marks.setValue("xmsg" + objectId, reminderText != null ? reminderText.getText().toString() : text);
        stored = true;
        return true;
    }

    public void delete() {
        AttentionSettings.Entry marks = marks();
        // Both keys are removed, and canDelete answers false until the next save.
        marks.remove(String.valueOf(objectId));
        marks.remove("xmsg" + objectId);
        stored = false;
    }

    private AttentionSettings.Entry marks() {
        return AttentionSettings.forType(MessageCodes.code(3, REMINDER_SUBTYPE));
    }

    private void setDefaultTime() {
        // The seconds and milliseconds are zeroed so the default lands on a whole minute, as the
        // pickers show it.
        when.setTimeInMillis(System.currentTimeMillis() + 60 * 60 * 1000L);
        when.set(Calendar.SECOND, 0);
        when.set(Calendar.MILLISECOND, 0);
    }

    private void showTime() {
        // Only timeText is checked, so a bound timeText requires a bound dateText.
        if (timeText == null) {
            return;
        }
        timeText.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(when.getTime()));
        dateText.setText(new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(when.getTime()));
    }
}
