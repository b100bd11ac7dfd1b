package app.animation;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Build;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * The reminder dialog (date and time) and the snooze choices of a due reminder.
 */
public class ReminderDialogs {

    public interface ReminderCallback {
        /** resultCode 0: set to seconds (epoch); 1: cleared; 2: cancelled. */
        void onReminderResult(int resultCode, int seconds, String reminderKey);
    }

    /** Snooze choices; periodOffsets holds for each a Calendar field (x) and the amount to add (y),
     *  a negative amount meaning "then at the default start time". */
    public static final String[] atTimeLabels = {"Через 10 минут", "Через час", "Через 3 часа", "Завтра утром", "Через неделю"};
    public static final Point[] periodOffsets = {new Point(Calendar.MINUTE, 10), new Point(Calendar.HOUR_OF_DAY, 1),
            new Point(Calendar.HOUR_OF_DAY, 3), new Point(Calendar.DAY_OF_MONTH, -1), new Point(Calendar.DAY_OF_MONTH, -7)};

    public static int getDefaultStartHour() {
        return 9;
    }

    public static int getDefaultStartMinute() {
        return 0;
    }

    public static boolean canScheduleExactAlarms(Context context) {
        if (Build.VERSION.SDK_INT < 31) return true;
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        return manager != null && manager.canScheduleExactAlarms();
    }

    /**
     * Asks for the date and time of a reminder, starting at seconds (now + 1 hour when not set).
     * With canClear a "Убрать" button clears it.
     */
    public static AlertDialog showReminderDialog(final Activity activity, int seconds, final String reminderKey, boolean canClear,
                                                 final ReminderCallback callback) {
        final Calendar cal = Calendar.getInstance();
        if (seconds > 0) {
            cal.setTimeInMillis(seconds * 1000L);
        } else {
            cal.add(Calendar.HOUR_OF_DAY, 1);
        }
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        final DatePicker datePicker = new DatePicker(activity);
        datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        final TimePicker timePicker = new TimePicker(activity);
        timePicker.setIs24HourView(true);
        timePicker.setHour(cal.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(cal.get(Calendar.MINUTE));
        layout.addView(datePicker);
        layout.addView(timePicker);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("Напоминание")
                .setView(layout)
                .setPositiveButton("Установить", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Calendar picked = Calendar.getInstance();
                        picked.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                                timePicker.getHour(), timePicker.getMinute(), 0);
                        picked.set(Calendar.MILLISECOND, 0);
                        callback.onReminderResult(0, (int) (picked.getTimeInMillis() / 1000L), null);
                        // the reminder comes as a notification, which needs this permission from SDK 33
                        if (Build.VERSION.SDK_INT >= 33) activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 0);
                    }
                })
                .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onReminderResult(2, 0, reminderKey);
                    }
                });
        if (canClear) {
            builder.setNeutralButton("Убрать", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.onReminderResult(1, 0, null);
                }
            });
        }
        return builder.show();
    }
}
