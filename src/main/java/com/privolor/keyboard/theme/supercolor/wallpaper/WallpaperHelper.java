package com.privolor.keyboard.theme.supercolor.wallpaper;

import android.app.Activity;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;

import com.privolor.livewallpaper.WallpaperPlaybackManager;
import com.privolor.livewallpaper.data.LiveWallpaper;

/**
 * Sets a live wallpaper through the system's live wallpaper chooser. The device plays it with one
 * of the app's two wallpaper services: the default one, or the alternate one while the default
 * one is the current wallpaper (a service already shown would not restart for the new wallpaper).
 */
public class WallpaperHelper {
    private static final String DEFAULT_SERVICE = "com.privolor.livewallpaper.DefaultLiveWallpaperService";
    private static final String ALTERNATE_SERVICE = "com.privolor.livewallpaper.AlternateLiveWallpaperService";
    private static final int REQUEST_DEFAULT = 1234;
    private static final int REQUEST_ALTERNATE = 4321;

    /**
     * The services play the wallpaper named by "wallpaper_shortname"; the chooser's result comes
     * back to the activity as REQUEST_DEFAULT or REQUEST_ALTERNATE.
     */
    public static void setWallpaper(Activity activity, LiveWallpaper wallpaper) {
        WallpaperPlaybackManager.putString(activity, "wallpaper_shortname", wallpaper.shortName);
        ComponentName defaultService = new ComponentName(activity.getPackageName(), DEFAULT_SERVICE);
        WallpaperInfo current = WallpaperManager.getInstance(activity).getWallpaperInfo();
        boolean defaultShown = current != null && defaultService.equals(current.getComponent());
        ComponentName service = defaultShown
                ? new ComponentName(activity.getPackageName(), ALTERNATE_SERVICE) : defaultService;
        Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
                .putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, service);
        activity.startActivityForResult(intent, defaultShown ? REQUEST_ALTERNATE : REQUEST_DEFAULT);
    }
}
