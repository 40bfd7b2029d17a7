/*
 * A process-wide singleton that, once given a context, rebuilds the list of downloaded wallpapers
 * on each call from the subdirectories of the directory that WallpaperDiskManager.getAppsDir
 * returns for downloadedThemes/. It makes one LiveWallpaper per subdirectory and passes the whole
 * new list to the AppManagerWallpapers instance.
 */
package com.privolor.livewallpaper.data;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the live wallpapers unpacked under files/downloadedThemes/, one directory a package, and
 * hands them to AppManagerWallpapers.
 */
public class WallpapersRepository {
    private static final String DOWNLOADED_THEMES_DIR = "downloadedThemes/";
    private static final String TAG = "WallpapersRepository";
    private static final WallpapersRepository INSTANCE = new WallpapersRepository();

    /**
     * setContext must run before fetchInstalledApps, which uses this field for both the directory
     * lookup and the manager lookup.
     */
    private Context context;

    public static WallpapersRepository get() {
        return INSTANCE;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Scans the disk again; the reason is only logged.
     */
    public void fetchInstalledApps(String reason) {
        Log.d(TAG, "fetchInstalledApps " + reason);
        List<LiveWallpaper> apps = new ArrayList<>();
        // Only subdirectories are kept. listFiles gives null when the path is not a readable
        // directory, and the check below turns that into an empty list.
        File[] dirs = WallpaperDiskManager.getAppsDir(context, DOWNLOADED_THEMES_DIR).listFiles(File::isDirectory);
        if (dirs != null) {
            for (File dir : dirs) {
                LiveWallpaper app = new LiveWallpaper();
                app.init(dir);
                apps.add(app);
            }
        }
        // The list is handed over even when it is empty, so a scan that finds nothing still passes
        // an empty list on.
        AppManagerWallpapers.getInstance(context).setApps(apps);
    }
}
