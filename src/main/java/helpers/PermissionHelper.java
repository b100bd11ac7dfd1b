package helpers;

import android.app.Activity;
import android.content.Intent;

import controllers.WebDavController;

/** Hands the results of the file pickers and permission requests of the files pages to their controller. */
public class PermissionHelper {

    /** A picked file (request 118) goes to the files page's controller. */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data, WebDavController controller) {
        if (controller != null) {
            controller.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** The files pages ask for no permissions (they use the app's own folder): false, not handled here. */
    public static boolean handlePermissionResult(int requestCode, String[] permissions, int[] grantResults, Activity activity) {
        return false;
    }
}
