package app.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.WeakHashMap;

/**
 * Keeps, per view and animation id (111 alarm, 222 typing, 444 loading...), whether the
 * animation is on. updateTarget tells the caller what to do:
 * -1 nothing (already in that state), 0 the state changed, 1 the state changed and the view is
 * new to this animation (its image and size must be set).
 */
public class TagAnimator {

    private static final WeakHashMap<View, HashMap<Integer, Boolean>> states = new WeakHashMap<>();

    public static int updateTarget(int id, View target, boolean on, String logTag, Object owner) {
        if (target == null) return -1;
        synchronized (states) {
            HashMap<Integer, Boolean> byId = states.get(target);
            if (byId == null) {
                byId = new HashMap<>();
                states.put(target, byId);
            }
            Boolean was = byId.get(id);
            if (was != null && was == on) return -1;
            if (was == null && !on) return -1;
            byId.put(id, on);
            Log.debug("TagAnimator", logTag + " " + (on ? "on" : "off"));
            return was == null ? 1 : 0;
        }
    }

    /** A count badge: its container is shown while on (and hidden by the caller when off). */
    public static int updateTarget(int id, app.adapters.BadgeTarget target, boolean on, String logTag, Object owner) {
        if (target == null || target.container == null) return -1;
        if (on) target.container.setVisibility(View.VISIBLE);
        return updateTarget(id, target.container, on, logTag, owner);
    }

    /** Shows the view turning round (a loader), or stops and hides it. */
    public static void setAnimated(int id, ImageView target, boolean on, String logTag, Object owner) {
        if (updateTarget(id, target, on, logTag, owner) < 0) return;
        if (on) {
            RotateAnimation spin = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            spin.setDuration(1000);
            spin.setRepeatCount(Animation.INFINITE);
            spin.setInterpolator(new LinearInterpolator());
            target.setVisibility(View.VISIBLE);
            target.startAnimation(spin);
        } else {
            target.clearAnimation();
            target.setVisibility(View.GONE);
        }
    }
}
