package helpers;

import config.FeatureFlags;

/** Switches for interface variants still being tried out. */
public class Experiments {

    /** The new interface (e.g. the source popup of the public files tab), on unless "new_ui" is off. */
    public static boolean isNewUiEnabled() {
        return FeatureFlags.isOn("new_ui", true);
    }
}
