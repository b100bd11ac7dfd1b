package app.favorites;

import app.animation.EventBus;

/**
 * Mark events for the open screens: post() sends the message (what, arg1, arg2, obj) to the
 * handler of every screen.
 */
public class MarkEvents {

    public static void post(int what, int arg1, int arg2, int obj) {
        EventBus.post(what, arg1, arg2, obj);
    }
}
