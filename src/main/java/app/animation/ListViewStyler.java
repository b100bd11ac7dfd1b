package app.animation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;

/**
 * The look of the app's lists: a thin divider (or none), no selector glow.
 */
public class ListViewStyler {

    public static void apply(ListView list, Context ctx, boolean divider) {
        if (list == null) return;
        if (divider) {
            list.setDivider(new ColorDrawable(Color.parseColor("#DDDDDD")));
            list.setDividerHeight(1);
        } else {
            list.setDivider(null);
            list.setDividerHeight(0);
        }
        list.setSelector(new ColorDrawable(Color.TRANSPARENT));
        list.setCacheColorHint(Color.TRANSPARENT);
    }
}
