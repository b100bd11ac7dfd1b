package app.animation;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import ru.talvovan.app_288000005793.ApplicationCustom;

/** An icon from the image at a URL (file or content), or null when there is none. */
public class IconUtils {

    public static Drawable getDrawable(String url) {
        Bitmap bitmap = ImageUtils.decodeBitmap(null, url);
        return bitmap == null ? null : new BitmapDrawable(ApplicationCustom.getAppContext().getResources(), bitmap);
    }
}
