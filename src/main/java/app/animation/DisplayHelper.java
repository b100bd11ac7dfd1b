package app.animation;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.DisplayMetrics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Screen sizes and the shrinking of pictures before they are sent.
 */
public class DisplayHelper {

    /** The screen's size in px. */
    public static Point getScreenSize(Activity activity) {
        DisplayMetrics m = activity.getResources().getDisplayMetrics();
        return new Point(m.widthPixels, m.heightPixels);
    }

    /**
     * The picture scaled down so that its longer side is at most maxSide px, in the given format;
     * null when the stream is not a picture. The given stream is closed.
     */
    public static InputStream compress(InputStream in, int maxSide, Bitmap.CompressFormat format) throws IOException {
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(in);
        } finally {
            if (in != null) in.close();
        }
        if (bitmap == null) return null;
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer > maxSide) {
            float f = maxSide / (float) longer;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * f)),
                    Math.max(1, Math.round(bitmap.getHeight() * f)), true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, 85, out);
        return new ByteArrayInputStream(out.toByteArray());
    }
}
