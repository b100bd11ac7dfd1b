package ru.talvovan.app_288000005793.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.StrictMode;
import android.provider.MediaStore;

import java.io.File;

/**
 * Camera and gallery helpers. The camera gets a plain file Uri for its picture, so prepare lifts
 * the process's check against file Uris leaving the app.
 */
public class CameraUtils {

    public static void prepare() {
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }

    /** The file the camera was last asked to write its picture to (request code 12). */
    public static Uri lastCapture;

    public static void startCamera(Activity activity, String tag, String title) {
        File file = new File(activity.getExternalCacheDir() != null ? activity.getExternalCacheDir() : activity.getCacheDir(),
                "capture_" + System.currentTimeMillis() + ".jpg");
        lastCapture = Uri.fromFile(file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, lastCapture)
                .putExtra(Intent.EXTRA_TITLE, title);
        activity.startActivityForResult(intent, 12);
    }

    /** The files made for the camera's pictures, by the request code they were made for. */
    public static final java.util.HashMap<Integer, File> captureFiles = new java.util.HashMap<Integer, File>();

    /** A new file for the camera's picture of that request, in the app's cache. */
    public static File createCaptureFile(int requestCode) {
        android.content.Context c = ru.talvovan.app_288000005793.ApplicationCustom.getAppContext();
        File dir = c.getExternalCacheDir() != null ? c.getExternalCacheDir() : c.getCacheDir();
        File file = new File(dir, "capture_" + requestCode + "_" + System.currentTimeMillis() + ".jpg");
        captureFiles.put(requestCode, file);
        return file;
    }

    /** The plain file Uri the camera writes to (see prepare). */
    public static Uri getFileUri(File file) {
        return Uri.fromFile(file);
    }

    /** Opens the picker of images; its result comes back with requestCode. */
    public static void startGallery(Activity activity, int requestCode, String tag) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(intent, requestCode);
    }
}
