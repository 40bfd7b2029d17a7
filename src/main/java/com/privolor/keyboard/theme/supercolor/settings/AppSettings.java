package com.privolor.keyboard.theme.supercolor.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.WaveApp;
import com.privolor.keyboard.theme.utils.StringUtils;

/**
 * Server addresses. The API, tracker and geolocation base URLs come from string resources, and a
 * value stored under their key in the default SharedPreferences overrides them. The CDN URLs are
 * stored from the server config; until one arrives the API base URL stands in for it.
 */
public class AppSettings {

    public static final String PREF_KEY_BASE_URL = "pref_key_base_url";
    public static final String PREF_KEY_TRACKER_BASE_URL = "pref_key_tracker_base_url";
    public static final String PREF_KEY_GEOLOCATION_BASE_URL = "pref_key_geolocation_base_url";
    private static final String PREF_KEY_CDN = "pref_key_cdn";
    private static final String PREF_KEY_RES_CDN = "pref_key_res_cdn";
    private static final String PREF_KEY_RES_CDN_KEYBOARD = "pref_key_res_cdn_keyboard";
    private static final String PREF_KEY_RATIO_MATCH_ENABLED = "pref_key_ratio_match_enabled";

    public static String getBaseUrl() {
        return getUrl(WaveApp.getAppContext(), PREF_KEY_BASE_URL, R.string.base_url);
    }

    public static String getTrackerBaseUrl() {
        return getUrl(WaveApp.getAppContext(), PREF_KEY_TRACKER_BASE_URL, R.string.tracker_base_url);
    }

    public static String getGeolocationBaseUrl() {
        return getUrl(WaveApp.getAppContext(), PREF_KEY_GEOLOCATION_BASE_URL, R.string.geolocation_base_url);
    }

    /**
     * The content CDN, for videos.
     */
    public static String getBaseUrl(Context context) {
        return getUrl(context, PREF_KEY_CDN, getUrl(context, PREF_KEY_BASE_URL, R.string.base_url));
    }

    /**
     * The resource CDN, for wallpaper packages and effects; the API server's "res/" folder
     * without one.
     */
    public static String getResourcesBaseUrl(Context context) {
        return getUrl(context, PREF_KEY_RES_CDN, getUrl(context, PREF_KEY_BASE_URL, R.string.base_url) + "res/");
    }

    /**
     * The resource CDN for keyboard theme packages; the wallpapers' resource CDN without one.
     */
    public static String getKeyboardResourcesBaseUrl(Context context) {
        return getUrl(context, PREF_KEY_RES_CDN_KEYBOARD, getResourcesBaseUrl(context));
    }

    public static void setCdn(Context context, String url) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_KEY_CDN, url).apply();
    }

    public static void setResCdn(Context context, String url) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_KEY_RES_CDN, url).apply();
    }

    public static void setResCdnKeyboard(Context context, String url) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_KEY_RES_CDN_KEYBOARD, url).apply();
    }

    /**
     * Whether the wallpaper list asks the server for items that match the screen ratio.
     */
    public static boolean isRatioMatchEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_KEY_RATIO_MATCH_ENABLED, false);
    }

    private static String getUrl(Context context, String key, int defaultRes) {
        return getUrl(context, key, context.getString(defaultRes));
    }

    /**
     * An empty stored value counts as unset.
     */
    private static String getUrl(Context context, String key, String defaultUrl) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String url = settings.getString(key, null);
        return StringUtils.isNotEmpty(url) ? url : defaultUrl;
    }
}
