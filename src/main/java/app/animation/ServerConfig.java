package app.animation;

import logging.Logger;

/**
 * The web service's addresses. Each one is the base URL from SettingsStore plus a path, so the one
 * setting points the whole app at a server. Placeholders in __CAPS__ are filled in by the callers.
 */
public class ServerConfig {

    private static String base() {
        return Logger.normalizeBaseUrl(SettingsStore.getBaseUrl());
    }

    // the search service (users, groups, channels, messages, applications)
    public static String getServerUrl() {
        return base() + "search";
    }

    // creating a community
    public static String getPrimaryUrl() {
        return base() + "community/create";
    }

    // renaming a community
    public static String getSecondaryUrl() {
        return base() + "community/rename?id=__COMMUNITY_ID__&name=__NAME__";
    }

    // inviting users to a community
    public static String getTertiaryUrl() {
        return base() + "community/invite";
    }

    // the web page that creates a channel
    public static String getCreateChannelUrl() {
        return base() + "channels/new";
    }

    public static String getRegionListUrl() {
        return base() + "geo/regions?country=__COUNTRY_ID__";
    }

    // a Russian region is split into provinces; other regions list their cities
    public static String getRegionChildrenUrl(boolean withProvinces) {
        return withProvinces ? base() + "geo/provinces?region=__REGION_ID__"
                : base() + "geo/cities?region=__REGION_ID__";
    }

    public static String getCityListUrl() {
        return base() + "geo/cities?region=__REGION_ID__&province=__REGION_PART_ID__";
    }

    // the signed-in user's contact list; its changes are posted to paths below it
    public static String getContactsUrl() {
        return base() + "contacts";
    }

    public static String getCatalogUrl() {
        return base() + "catalog";
    }

    // the black list; its changes are posted to paths below it
    public static String getBlacklistUrl() {
        return base() + "blacklist";
    }

    // the e-mail is appended
    public static String getEmailCheckUrl() {
        return base() + "reg/check_email?email=";
    }

    public static String getRegistrationUrl() {
        return base() + "reg/register?time=__TIME__&key=__KEY__&area=__AREA__";
    }

    // the web page that registers a new user (WebRegisterUserActivity)
    public static String getWebRegistrationUrl() {
        return base() + "reg/web";
    }

    // posting a material (news, press release, article) to a channel
    public static String getAddMaterialUrl() {
        return base() + "materials/add";
    }

    // a file path of the server made into a full address; full addresses stay as they are
    public static String toAbsoluteUrl(String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) return url;
        return base() + (url.startsWith("/") ? url.substring(1) : url);
    }
}
