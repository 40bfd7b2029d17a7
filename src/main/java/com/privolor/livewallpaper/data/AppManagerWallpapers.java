package com.privolor.livewallpaper.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The live wallpapers on disk, as WallpapersRepository last found them.
 */
public class AppManagerWallpapers {
    private static AppManagerWallpapers instance;

    private List<LiveWallpaper> apps = new ArrayList<>();

    private AppManagerWallpapers() {
    }

    public static synchronized AppManagerWallpapers getInstance(Context context) {
        if (instance == null) {
            instance = new AppManagerWallpapers();
        }
        return instance;
    }

    void setApps(List<LiveWallpaper> apps) {
        this.apps = apps;
    }

    /**
     * Null when no wallpaper of that package is on disk.
     */
    public LiveWallpaper getAppByPackageName(String packageName) {
        for (LiveWallpaper app : apps) {
            if (app.packageName.equals(packageName)) {
                return app;
            }
        }
        return null;
    }
}
