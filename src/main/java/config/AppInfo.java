package config;

import android.os.Build;

import ru.talvovan.app_288000005793.ApplicationCustom;

/**
 * One line about the running app and device, for the start log.
 */
public class AppInfo {

    public static String describe() {
        String version = "?";
        try {
            android.content.Context ctx = ApplicationCustom.getAppContext();
            version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // version stays "?"
        }
        return String.format("version=%s sdk=%d device=%s %s", version, Build.VERSION.SDK_INT,
                Build.MANUFACTURER, Build.MODEL);
    }
}
