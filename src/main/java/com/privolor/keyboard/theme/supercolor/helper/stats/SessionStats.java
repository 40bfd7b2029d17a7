package com.privolor.keyboard.theme.supercolor.helper.stats;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Counts the app's sessions (one per start of the main screen) and remembers what the user has
 * been shown, so the first sessions can be told apart and measured.
 */
public class SessionStats {
    private static final String PREF_KEY_SESSION_COUNT = "key_pref_session_count";
    private static final String PREF_KEY_ONBOARDING_SHOWN = "key_pref_onboarding_shown";
    private static final String PREF_KEY_LANGUAGE_SCREEN_SHOWN = "key_pref_language_screen_shown";
    /**
     * Sessions up to this number get their own analytics events.
     */
    private static final int TRACKED_SESSIONS = 5;

    /**
     * Apply and wallpaper-set counts of this process.
     */
    public static int applyCount;
    public static int wallpaperSetCount;

    public static void onSessionStart(Context context) {
        prefs(context).edit().putInt(PREF_KEY_SESSION_COUNT, getSessionCount(context) + 1).apply();
    }

    /**
     * 0 before the first session has started.
     */
    public static int getSessionCount(Context context) {
        return prefs(context).getInt(PREF_KEY_SESSION_COUNT, 0);
    }

    public static boolean isFirstSession(Context context) {
        return getSessionCount(context) <= 1;
    }

    public static boolean isTrackedSession(Context context) {
        return getSessionCount(context) <= TRACKED_SESSIONS;
    }

    /**
     * Logs the event only in the first session.
     */
    public static void logFirstSessionEvent(Context context, String eventName) {
        if (isFirstSession(context)) {
            FirebaseAnalytics.getInstance(context).logEvent(eventName, new Bundle());
        }
    }

    public static void markOnboardingShown(Context context) {
        prefs(context).edit().putBoolean(PREF_KEY_ONBOARDING_SHOWN, true).apply();
    }

    public static boolean isOnboardingShown(Context context) {
        return prefs(context).getBoolean(PREF_KEY_ONBOARDING_SHOWN, false);
    }

    public static void markLanguageScreenShown(Context context) {
        prefs(context).edit().putBoolean(PREF_KEY_LANGUAGE_SCREEN_SHOWN, true).apply();
    }

    public static boolean isLanguageScreenShown(Context context) {
        return prefs(context).getBoolean(PREF_KEY_LANGUAGE_SCREEN_SHOWN, false);
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
