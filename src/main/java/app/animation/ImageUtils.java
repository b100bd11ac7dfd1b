package app.animation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import ru.talvovan.app_288000005793.ApplicationCustom;

/** Image files of the app: storing attached images and decoding them back. */
public class ImageUtils {

    /**
     * Writes the image into the app's files ("<prefix>/<prefix>_<ser>_<num>_<mark>_<index>.<ext>")
     * and returns its file url.
     */
    public static String buildFileName(String prefix, int serId, int numId, int markId, int index, String mimeType,
                                       byte[] data) throws IOException {
        String ext = mimeType != null && mimeType.contains("png") ? "png" : "jpg";
        File dir = new File(ApplicationCustom.getAppContext().getFilesDir(), prefix);
        dir.mkdirs();
        File file = new File(dir, String.format(Locale.ROOT, "%s_%d_%d_%d_%d_%d.%s", prefix, serId, numId, markId, index,
                System.currentTimeMillis(), ext));
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        return Uri.fromFile(file).toString();
    }

    /** The image at a file or content url, or null when it can't be read. */
    public static Bitmap decodeBitmap(Object options, String url) {
        if (url == null || url.length() == 0) return null;
        try {
            InputStream in = ApplicationCustom.getAppContext().getContentResolver().openInputStream(Uri.parse(url));
            if (in == null) return null;
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.warn("ImageUtils", "can't read " + url);
            return null;
        }
    }
}
