package animation;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;

/**
 * Makes the links in a text view clickable.
 */
public class LinkHelper {

    public static MovementMethod getMovementMethod(Context context) {
        return LinkMovementMethod.getInstance();
    }
}
