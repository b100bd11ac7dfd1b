package app.animation;

import android.app.ActivityThread;
import android.graphics.drawable.Drawable;

/**
 * Drawables by spec ("@drawable;name;name..." as ResourceUtils reads them) and the display's
 * density as a whole number of px per dp.
 */
public class ResourceLoader {

    public static class DisplayInfo {
        public final int density;

        DisplayInfo(int density) {
            this.density = density;
        }
    }

    public static Drawable load(String spec) {
        return ResourceUtils.getDrawable(spec);
    }

    public static DisplayInfo getDisplayInfo() {
        return new DisplayInfo(Math.round(ActivityThread.currentApplication().getResources().getDisplayMetrics().density));
    }
}
