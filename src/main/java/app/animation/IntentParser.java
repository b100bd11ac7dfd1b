package app.animation;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Map;

import ru.talvovan.app_288000005793.utils.CameraUtils;

/** Reads the images a picker or the camera returned. */
public class IntentParser {

    public static final int OK = 0;
    public static final int NOTHING = 1;

    /**
     * Puts each returned image Uri with its mime type into out (at most max). With no Uri in the
     * result and captured true, the camera's picture file is taken.
     */
    public static int parse(Context context, Map<Object, String> out, Intent data, boolean captured, int max) {
        if (data != null) {
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount() && out.size() < max; i++) {
                    put(context, out, clip.getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                put(context, out, data.getData());
            }
        }
        if (out.isEmpty() && captured && CameraUtils.lastCapture != null) {
            out.put(CameraUtils.lastCapture, "image/jpeg");
        }
        return out.isEmpty() ? NOTHING : OK;
    }

    private static void put(Context context, Map<Object, String> out, Uri uri) {
        if (uri == null) return;
        String mime = context.getContentResolver().getType(uri);
        out.put(uri, mime == null ? "image/jpeg" : mime);
    }

    public static String errorText(int result) {
        return result == OK ? "" : "Не удалось получить изображение";
    }
}
