/*
 * Creates the notification channel for reminders, named after the app, on API 26 and later; older
 * versions have no channels, so nothing happens there.
 */
package helpers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import ru.talvovan.app_288000005793.R;

/**
 * Work done once per process start: the notification channel the reminders are posted on.
 */
public class StartupTasks {

    public static final String CHANNEL_ID = "reminders";

    public static void run(Context ctx) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                // Creating a channel whose id already exists adds no second channel, so running
                // this at each start is harmless.
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        ctx.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
    }
}
