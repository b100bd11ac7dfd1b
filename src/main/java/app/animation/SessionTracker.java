package app.animation;

/** When the user last had a screen of the app in front (ms), for the session's idle time. */
public class SessionTracker {

    private static long lastTouch = 0;

    public static void touch() {
        lastTouch = System.currentTimeMillis();
    }
}
