package app.animation;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;

/** The movement method that makes the links of a text view clickable. */
public class LinkMovementFactory {

    public static MovementMethod create(Context context) {
        return LinkMovementMethod.getInstance();
    }
}
