package config;

/** The kind of installation: business or community, as the switches "business_mode" / "community_mode" say. */
public class AppMode {

    public static boolean isBusinessMode() {
        return FeatureFlags.isOn("business_mode", false);
    }

    public static boolean isCommunityMode() {
        return FeatureFlags.isOn("community_mode", false);
    }
}
