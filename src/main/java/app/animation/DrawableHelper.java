package app.animation;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Sets the background drawable of a view; null clears it.
 */
public class DrawableHelper {

    public static void setBackground(View v, Drawable d) {
        if (v != null) v.setBackground(d);
    }
}
