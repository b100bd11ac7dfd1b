package ru.talvovan.app_288000005793.utils;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import androidx.core.app.NotificationCompat;

import java.util.Map;

import app.adapters.MarkItem;
import app.animation.EventBus;
import app.animation.Log;
import app.db.Database;
import app.db.MarkTable;
import app.element.tabs.ElementMarksController;
import contacts.ContactItem;
import elements.ElementFactory;
import helpers.StartupTasks;
import ru.talvovan.app_288000005793.ApplicationCustom;
import ru.talvovan.app_288000005793.R;

/**
 * Reminder alarms of marks. Each one is stored ("alarms" preferences, key
 * "increment_id:mark_id:modify_time", value the time in ms) and set with the AlarmManager;
 * schedule sets again, at app start, the stored ones still to come (the system drops them on
 * reboot or update) and forgets the past ones. As the receiver of a due alarm it shows the
 * mark's text as a notification that opens the mark in the editor, and announces it (60) to the
 * alarm rows.
 */
public class Alarmer extends BroadcastReceiver {

    private static final String ACTION_REMINDER = "ru.talvovan.app_288000005793.REMINDER";

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("alarms", Context.MODE_PRIVATE);
    }

    public static void set(int incrementId, int markId, int modifyTime, long time) {
        if (time <= 0) return; // no reminder set
        Context ctx = ApplicationCustom.getAppContext();
        String key = incrementId + ":" + markId + ":" + modifyTime;
        prefs(ctx).edit().putLong(key, time).apply();
        arm(ctx, key, time);
    }

    public static void schedule() {
        Context ctx = ApplicationCustom.getAppContext();
        long now = System.currentTimeMillis();
        SharedPreferences.Editor editor = prefs(ctx).edit();
        for (Map.Entry<String, ?> entry : prefs(ctx).getAll().entrySet()) {
            long time = (Long) entry.getValue();
            if (time > now) {
                arm(ctx, entry.getKey(), time);
            } else {
                editor.remove(entry.getKey());
            }
        }
        editor.apply();
    }

    private static void arm(Context ctx, String key, long time) {
        AlarmManager manager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) return;
        Intent intent = new Intent(ACTION_REMINDER).setPackage(ctx.getPackageName()).putExtra("alarm_key", key);
        PendingIntent pending = PendingIntent.getBroadcast(ctx, key.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.set(AlarmManager.RTC_WAKEUP, time, pending);
        Log.info("ALARM", "set " + key + " at " + time);
    }

    /** A due alarm: the mark of the key's increment id, if it still has the reminder the alarm was set for. */
    @Override
    public void onReceive(Context ctx, Intent intent) {
        String key = intent.getStringExtra("alarm_key");
        if (key == null) return;
        long time = prefs(ctx).getLong(key, 0);
        prefs(ctx).edit().remove(key).apply();
        Cursor c = Database.query(MarkTable.Query.select("*", Integer.parseInt(key.substring(0, key.indexOf(':')))));
        try {
            if (!c.moveToFirst() || c.getInt(10) < 0 || c.getInt(12) <= 0 || c.getInt(12) * 1000L != time) return;
            ContactItem element = ElementFactory.create(c.getInt(4), c.getInt(5));
            MarkItem mark = new MarkItem(element, c.getInt(2), c.getString(13), c.getInt(11), c.getInt(12), c.getInt(10),
                    c.getInt(7), c.getInt(8), c.getInt(14), -1, false, false, c.getInt(0), c.getInt(1));
            Intent open = ElementMarksController.editorIntent(ctx, mark, element).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, StartupTasks.CHANNEL_ID)
                    .setSmallIcon(R.drawable.vmg_alarm).setContentTitle("Пометка").setContentText(mark.text).setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(ctx, mark.incrementId, open,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(mark.incrementId, builder.build());
        } finally {
            c.close();
        }
        EventBus.post(60, 0, 0, null);
    }
}
