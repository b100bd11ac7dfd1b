package app.animation;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Sets the background drawable of a view; null clears it.
 */
public class DrawableHelper {

    public static void setBackground(View v, Drawable d) {
        if (v != null) v.setBackground(d);
    }

    public static void setBackgroundDrawable(View v, Drawable d) {
        setBackground(v, d);
    }

    public static void setBackgroundPatch(LinearLayout v, NinePatchDrawable d) {
        setBackground(v, d);
    }

    public static void applyBackground(View v, Drawable d) {
        setBackground(v, d);
    }

    public static void applyDrawable(View v, Drawable d) {
        setBackground(v, d);
    }

    public static void setDrawable(View v, Drawable d) {
        setBackground(v, d);
    }
}
