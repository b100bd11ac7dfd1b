package helpers;

import android.os.Handler;
import android.os.Looper;

/** Runs tasks on the main thread at a later time. */
public class MainThread {

    private static final Handler handler = new Handler(Looper.getMainLooper());

    /** Runs the task at toTime, times in Unix seconds counted from fromTime (now). */
    public static void postAt(Runnable task, int toTime, int fromTime) {
        handler.removeCallbacks(task);
        handler.postDelayed(task, Math.max(0, toTime - fromTime) * 1000L);
    }

    public static void cancel(Runnable task) {
        handler.removeCallbacks(task);
    }
}
