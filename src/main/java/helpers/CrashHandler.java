package helpers;

import android.content.Context;

import app.animation.Log;

/**
 * Logs an uncaught exception with its thread, then hands it to the handler that was installed
 * before (the platform's, which ends the process).
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Context context;
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context) {
        this.context = context;
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        Log.error("CRASH", "uncaught in " + thread.getName() + " of " + context.getPackageName(), e);
        if (previous != null) {
            previous.uncaughtException(thread, e);
        }
    }
}
