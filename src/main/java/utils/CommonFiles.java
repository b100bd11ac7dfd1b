package utils;

import config.FeatureFlags;

/**
 * The shared files service: the file entries of the contact menus show only while it is switched
 * on (feature flag "common_files", on unless turned off).
 */
public class CommonFiles {

    public static boolean isEnabled() {
        return FeatureFlags.isOn("common_files", true);
    }
}
