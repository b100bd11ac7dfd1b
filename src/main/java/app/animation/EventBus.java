package app.animation;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * App-wide messages: post() sends a Message (what, arg1, arg2, obj) to the handler of every
 * registered screen (each BaseActivity registers its own while it exists), where it arrives in
 * handleMessage on the main thread.
 */
public class EventBus {

    private static final ArrayList<Handler> handlers = new ArrayList<Handler>();

    public static void register(Handler handler) {
        synchronized (handlers) {
            if (!handlers.contains(handler)) handlers.add(handler);
        }
    }

    public static void unregister(Handler handler) {
        synchronized (handlers) {
            handlers.remove(handler);
        }
    }

    public static void post(int what, int arg1, int arg2, Object obj) {
        ArrayList<Handler> targets;
        synchronized (handlers) {
            targets = new ArrayList<Handler>(handlers);
        }
        for (Handler h : targets) {
            h.obtainMessage(what, arg1, arg2, obj).sendToTarget();
        }
    }

    private static Handler main;

    /** Runs the task after delay ms on the main thread, unless it is unsubscribed before. */
    public static void subscribe(int delay, Runnable task) {
        synchronized (handlers) {
            if (main == null) main = new Handler(Looper.getMainLooper());
        }
        main.postDelayed(task, delay);
    }

    public static void unsubscribe(int delay, Runnable task) {
        synchronized (handlers) {
            if (main != null) main.removeCallbacks(task);
        }
    }
}
