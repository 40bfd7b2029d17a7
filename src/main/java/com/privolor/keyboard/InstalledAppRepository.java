/*
 * Keeps one process-wide map from package name to Theme. updateThemes sets the catalogue to check
 * and setContext supplies the application context. fetchInstalledApps then rebuilds the map, which
 * the static getTheme and isInstalled read. Until setContext has been called, a fetch returns at
 * once and the map stays as it was.
 */
package com.privolor.keyboard;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.privolor.keyboard.data.ConfigManager;
import com.privolor.keyboard.data.ThemeAttrib;
import com.privolor.keyboard.model.Theme;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The keyboard themes on this device, by package name: catalogue themes whose app is installed,
 * and themes downloaded into the app's themes folder.
 */
public class InstalledAppRepository {
    private static final String TAG = "InstalledAppRepository";
    private static final InstalledAppRepository INSTANCE = new InstalledAppRepository();

    /**
     * Concurrent, so the static lookups may run on other threads while a fetch clears and refills
     * it.
     */
    private final Map<String, Theme> installed = new ConcurrentHashMap<>();
    private List<ThemeAttrib> themes = new ArrayList<>();
    private Context context;

    public static InstalledAppRepository getInstance() {
        return INSTANCE;
    }

    public static Theme getTheme(String packageName) {
        return INSTANCE.installed.get(packageName);
    }

    public static boolean isInstalled(String packageName) {
        return INSTANCE.installed.containsKey(packageName);
    }

    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The catalogue whose installed apps are looked for.
     */
    public void updateThemes(List<ThemeAttrib> themes) {
        // Copied, so later changes to the caller's list do not reach the next fetch.
        this.themes = new ArrayList<>(themes);
    }

    public void fetchInstalledApps(String reason) {
        if (context == null) {
            return;
        }
        Log.d(TAG, "fetchInstalledApps - " + reason);
        PackageManager packageManager = context.getPackageManager();
        installed.clear();
        for (ThemeAttrib theme : themes) {
            try {
                // Used only as an existence probe: a package that is not installed throws
                // NameNotFoundException, and the put is skipped.
                packageManager.getPackageInfo(theme.getPackageName(), 0);
                installed.put(theme.getPackageName(), new Theme(theme.shortname, theme.shortname));
            } catch (PackageManager.NameNotFoundException e) {
                // not installed as an app; it may still be downloaded
            }
        }
        // Each subfolder of the themes folder counts as a downloaded theme. listFiles returns null
        // when the folder is missing or cannot be listed, which the check below covers.
        File[] downloaded = new File(context.getFilesDir(), Theme.THEMES_FOLDER).listFiles(File::isDirectory);
        if (downloaded != null) {
            for (File folder : downloaded) {
                // The key is the same as the one ThemeAttrib.getPackageName builds for a theme
                // without a package name. For example, folder "neon" gives
                // THEME_WAVE_PACKAGE_SUFFIX + ".neon". Such an entry replaces an installed-app
                // entry with the same key.
                installed.put(ConfigManager.THEME_WAVE_PACKAGE_SUFFIX + "." + folder.getName(),
                        new Theme(folder.getName(), folder.getName()));
            }
        }
    }
}
