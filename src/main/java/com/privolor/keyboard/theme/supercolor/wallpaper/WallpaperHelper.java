package com.privolor.keyboard.theme.supercolor.wallpaper;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;

import com.privolor.livewallpaper.WallpaperPlaybackManager;
import com.privolor.livewallpaper.data.LiveWallpaper;

/**
 * Sets a live wallpaper through the system's live wallpaper chooser. The device plays it with one
 * of the app's two wallpaper services: the default one, or the alternate one while the default
 * one is set (a service already set would not restart for the new wallpaper).
 */
public class WallpaperHelper {
    private static final String DEFAULT_SERVICE = "com.privolor.livewallpaper.DefaultLiveWallpaperService";
    private static final String ALTERNATE_SERVICE = "com.privolor.livewallpaper.AlternateLiveWallpaperService";

    /**
     * The services play the wallpaper named by "wallpaper_shortname"; the chooser's result comes
     * back to the activity as request 1234 (default service) or 4321 (alternate service).
     */
    public static void setWallpaper(Activity activity, LiveWallpaper wallpaper) {
        WallpaperPlaybackManager.putString(activity, "wallpaper_shortname", wallpaper.shortName);
        boolean alternate = "default".equals(WallpaperPlaybackManager.getString(activity, "wallpaper_set"));
        Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
                .putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                        new ComponentName(activity, alternate ? ALTERNATE_SERVICE : DEFAULT_SERVICE));
        activity.startActivityForResult(intent, alternate ? 4321 : 1234);
    }
}
