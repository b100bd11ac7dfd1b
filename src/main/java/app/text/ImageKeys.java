package app.text;

import java.util.Locale;

/** Keys of the images attached to a message or mark: "img:<prefix>:<ser>:<num>" and "#<index>". */
public class ImageKeys {

    public static String baseKey(String prefix, int serId, int numId) {
        return String.format(Locale.ROOT, "img:%s:%d:%d", prefix == null ? "" : prefix, serId, numId);
    }

    public static String withIndex(String baseKey, int index) {
        return baseKey + "#" + index;
    }
}
