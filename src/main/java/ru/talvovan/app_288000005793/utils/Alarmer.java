package ru.talvovan.app_288000005793.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Map;

import app.animation.Log;
import ru.talvovan.app_288000005793.ApplicationCustom;

/**
 * Reminder alarms of marks. Each one is stored ("alarms" preferences, key
 * "increment_id:mark_id:modify_time", value the time in ms) and set with the AlarmManager;
 * schedule sets again, at app start, the stored ones still to come (the system drops them on
 * reboot or update) and forgets the past ones.
 */
public class Alarmer {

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
}
