package com.privolor.keyboard.theme.supercolor.ads;

import android.content.Context;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.privolor.keyboard.theme.supercolor.helper.stats.SessionStats;

/**
 * The settings of the app's start (splash wait, onboarding, language screen) and its ads, read
 * from remote config.
 */
public class OnboardingConfigHelper {

    /**
     * Once per install, while enabled.
     */
    public static boolean shouldShowOnboarding(Context context) {
        return config().getBoolean("onboarding_enabled") && !SessionStats.isOnboardingShown(context);
    }

    /**
     * Once per install, while enabled.
     */
    public static boolean shouldShowLanguageScreen(Context context) {
        return config().getBoolean("language_screen_enabled") && !SessionStats.isLanguageScreenShown(context);
    }

    /**
     * The keyboard buttons open the keyboards carousel instead of the keyboard themes.
     */
    public static boolean shouldOpenKeyboards() {
        return config().getBoolean("open_keyboards");
    }

    /**
     * The splash waits for the startup ad, and loads it even after remote config has arrived.
     */
    public static boolean isStartAndFill() {
        return config().getBoolean("start_and_fill");
    }

    public static boolean isOnboardingNativeEnabled() {
        return config().getBoolean("onboarding_native_enabled");
    }

    public static boolean isMoreThemesHomeLayout() {
        return config().getBoolean("more_themes_home_layout");
    }

    /**
     * The longest the splash waits for the startup ads.
     */
    public static long getWaitAdsTimeoutMillis() {
        return config().getLong("wait_ads_timeout_millis");
    }

    /**
     * The wallpapers carousel may show an ad from the native buffer instead of its own.
     */
    public static boolean isPreloadNativeEnabled() {
        return config().getBoolean("preload_native_enabled");
    }

    private static FirebaseRemoteConfig config() {
        return FirebaseRemoteConfig.getInstance();
    }
}
