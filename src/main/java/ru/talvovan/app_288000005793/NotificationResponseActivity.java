package ru.talvovan.app_288000005793;

import app.animation.Log;

/**
 * Answers the app's notifications. Screens report here (to the log) which one is in front.
 */
public class NotificationResponseActivity extends BaseActivity {

    /** last: the screen is the top one. */
    public static void reportScreen(String screenName, boolean last) {
        Log.info("SCREEN", screenName + (last ? "" : " (under)"));
    }
}
