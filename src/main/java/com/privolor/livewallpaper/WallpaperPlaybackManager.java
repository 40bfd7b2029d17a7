package com.privolor.livewallpaper;

import android.content.Context;

import com.privolor.keyboard.theme.supercolor.callscreen.MultiprocessPreferences;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;

/**
 * What the live wallpaper services play, kept where their process reads it too:
 * "wallpaper_shortname" is the wallpaper last chosen, and "wallpaper_set" the service
 * ("default" or "alternate") that the user then set as the live wallpaper.
 */
public class WallpaperPlaybackManager {
    private static final String KEY_WALLPAPER_SET = "wallpaper_set";
    private static final String KEY_WALLPAPER_SHORTNAME = "wallpaper_shortname";

    public static void putString(Context context, String key, String value) {
        MultiprocessPreferences.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key) {
        return MultiprocessPreferences.getDefaultSharedPreferences(context).getString(key, "");
    }

    public static boolean isPlayedByDefaultService(Context context, String shortName) {
        return isPlayedBy(context, "default", shortName);
    }

    public static boolean isPlayedByAlternateService(Context context, String shortName) {
        return isPlayedBy(context, "alternate", shortName);
    }

    /**
     * The Unity engine's wallpaper is kept in the theme settings.
     */
    public static boolean isPlayedByUnity(Context context, String shortName) {
        return shortName.equals(ThemeSettings.getUnityWallpaperShortname(context));
    }

    private static boolean isPlayedBy(Context context, String service, String shortName) {
        return service.equals(getString(context, KEY_WALLPAPER_SET))
                && shortName.equals(getString(context, KEY_WALLPAPER_SHORTNAME));
    }
}
