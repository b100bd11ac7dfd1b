package config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import java.util.HashMap;
import java.util.Map;

import app.animation.Log;

/**
 * The app's switches, kept in the shared preferences "feature_flags": load reads them, refresh
 * stores the installed version and build, logEvent logs an event together with them.
 */
public class FeatureFlags {

    private static final String PREFS = "feature_flags";

    private static final Map<String, Object> flags = new HashMap<String, Object>();

    public static void load(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        synchronized (flags) {
            flags.clear();
            flags.putAll(prefs.getAll());
        }
    }

    public static void refresh(Context ctx) {
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            SharedPreferences.Editor editor = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
            editor.putString("version", String.valueOf(info.versionName));
            editor.putInt("build", info.versionCode);
            editor.apply();
            synchronized (flags) {
                flags.put("version", String.valueOf(info.versionName));
                flags.put("build", info.versionCode);
            }
        } catch (Exception e) {
            Log.warnException("FLAGS", "no package info", e);
        }
    }

    /** A switch stored as a boolean; def when it was never set. */
    public static boolean isOn(String name, boolean def) {
        synchronized (flags) {
            Object v = flags.get(name);
            return v instanceof Boolean ? (Boolean) v : def;
        }
    }

    /** The users catalogue entries are offered unless "catalog" is off. */
    public static boolean isCatalogEnabled() {
        return isOn("catalog", true);
    }

    /** The catalogue can't be opened while "catalog_blocked" is on. */
    public static boolean isCatalogBlocked() {
        return isOn("catalog_blocked", false);
    }

    /** Organizations are switched off ("organization_disabled"). */
    public static boolean isOrganizationDisabled() {
        return isOn("organization_disabled", false);
    }

    /** Communities are switched off ("community_disabled"). */
    public static boolean isCommunityDisabled() {
        return isOn("community_disabled", false);
    }

    /** The corporate version ("corporate"): staff, former staff and groups instead of users, organizations, communities. */
    public static boolean isCorporate() {
        return isOn("corporate", false);
    }

    /** The app works inside one organization ("organization_mode"). */
    public static boolean isOrganizationMode() {
        return isOn("organization_mode", false);
    }

    /** The group searches are limited to: the element keyed by "root_group" ("<kind>:<id>"), or null. */
    public static contacts.ContactItem getRootGroup() {
        Object key;
        synchronized (flags) {
            key = flags.get("root_group");
        }
        logging.Logger.ElementPosition p = contacts.ContactItem.parsePosition(key == null ? null : String.valueOf(key));
        return p.first < 0 || p.second < 0 ? null : elements.ElementFactory.create(p.second, p.first);
    }

    /** New communities can only be made inside the organization ("inner_org_only"). */
    public static boolean isInnerOrgOnly() {
        return isOn("inner_org_only", false);
    }

    /** New communities are made inside the organization, the types still offered ("inner_org_alt"). */
    public static boolean isInnerOrgAlt() {
        return isOn("inner_org_alt", false);
    }

    /** The platform area the app registers users in ("area", "" when not set). */
    public static String getArea() {
        synchronized (flags) {
            Object v = flags.get("area");
            return v == null ? "" : String.valueOf(v);
        }
    }

    /** The installed version name as refresh stored it ("" before). */
    public static String getVersion() {
        synchronized (flags) {
            Object v = flags.get("version");
            return v == null ? "" : String.valueOf(v);
        }
    }

    /** The installed build number as refresh stored it (0 before). */
    public static int getBuild() {
        synchronized (flags) {
            Object v = flags.get("build");
            return v instanceof Integer ? (Integer) v : 0;
        }
    }

    public static void logEvent(Context ctx, String event) {
        synchronized (flags) {
            Log.info("FLAGS", event + " " + flags);
        }
    }

    /** The public files (WebDAV) tabs are offered unless "public_files" is off. */
    public static boolean isPublicFilesEnabled() {
        return isOn("public_files", true);
    }
}
