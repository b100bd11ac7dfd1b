package app.system;

import android.os.Build;

/** Facts about the device. */
public class DeviceInfo {

    public static boolean isApiAtLeast(int api) {
        return Build.VERSION.SDK_INT >= api;
    }
}
