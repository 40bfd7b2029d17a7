package com.privolor.keyboard.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The user's full-screen ad record, which the placements' FsAdConfig check: when the last one was
 * asked for, and whether placement ads are on in this run of the app.
 */
public class UserSettings {
    private static final String PREF_KEY_INTERSTITIAL_TIMESTAMP = "key_pref_interstitial_timestamp";
    private static final String PREF_KEY_ENABLED = "key_pref_fullscreen_ads_enabled";

    /**
     * On the first run the launch counts as the last full-screen ad, so the first one waits for
     * a placement's interval too.
     */
    public static void init(Context context) {
        if (!prefs(context).contains(PREF_KEY_INTERSTITIAL_TIMESTAMP)) {
            updateInterstitialTimestamp(context);
        }
    }

    /**
     * The app turns placement ads off at start, and on once the startup ad has had its turn.
     */
    public static void setEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(PREF_KEY_ENABLED, enabled).apply();
    }

    public static boolean isEnabled(Context context) {
        return prefs(context).getBoolean(PREF_KEY_ENABLED, false);
    }

    /**
     * Records now as the time of the last full-screen ad shown or asked for.
     */
    public static void updateInterstitialTimestamp(Context context) {
        prefs(context).edit().putLong(PREF_KEY_INTERSTITIAL_TIMESTAMP, System.currentTimeMillis()).apply();
    }

    public static long getInterstitialTimestamp(Context context) {
        return prefs(context).getLong(PREF_KEY_INTERSTITIAL_TIMESTAMP, 0L);
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
