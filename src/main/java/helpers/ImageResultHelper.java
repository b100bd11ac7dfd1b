package helpers;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.net.URLConnection;
import java.util.HashMap;

import ru.talvovan.app_288000005793.utils.CameraUtils;

/**
 * The picture a picker or the camera handed back: its Uri and a path for it.
 */
public class ImageResultHelper {

    /**
     * Puts the picture's Uri with its path into result: the camera's file made for cameraRequestCode
     * (CameraUtils.createCaptureFile), or the Uri the picker returned in data. Returns the number of
     * pictures found, or -1 when there is none.
     */
    public static int parseImageResult(Activity activity, HashMap<Object, String> result, Intent data, boolean fromCamera, int cameraRequestCode) {
        Uri uri = null;
        if (fromCamera) {
            File file = CameraUtils.captureFiles.get(cameraRequestCode);
            if (file != null && file.length() > 0) uri = CameraUtils.getFileUri(file);
        } else if (data != null) {
            uri = data.getData();
        }
        if (uri == null) return -1;
        result.put(uri, ContentResolver.SCHEME_FILE.equals(uri.getScheme()) ? uri.getPath() : uri.toString());
        return result.size();
    }

    /** The picture's MIME type: the provider's for a content Uri, else by its file name; null for none. */
    public static String getMimeType(Context context, Uri uri) {
        if (uri == null) return null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) return context.getContentResolver().getType(uri);
        return URLConnection.guessContentTypeFromName(uri.getPath());
    }
}
