/*
 * Builds and checks paths under the app's internal files directory, where items are kept per
 * package inside a type folder such as downloadedThemes/ or callerThemes/.
 */
package com.privolor.livewallpaper.data;

import android.content.Context;
import android.util.Log;

import java.io.File;

public class AppDiskManagerBase {

    public static final String CALLER_THEMES_DIR = "callerThemes/";
    private static final String TAG = "AppDiskManagerB";


    public static boolean appCallerDirectoryExists(Context context, String packageName) {
        File f = new File(context.getFilesDir(), CALLER_THEMES_DIR + packageName);
        // A plain file at that path counts as missing.
        if (f.exists() && f.isDirectory()) {
            return true;
        }
        Log.d(TAG, "theme dir does not exist ");
        return false;
    }

    /**
     * Only this app's own package gets a per-theme subfolder: with type "downloadedThemes/",
     * packageName equal to context.getPackageName() and theme "blue", the result is
     * files/downloadedThemes/<package>/blue. Any other package gives
     * files/downloadedThemes/<packageName>, and theme is ignored.
     */
    public static File getAppDir(Context context,
                                 String type,
                                 String packageName,
                                 String theme) {
        if (packageName.equals(context.getPackageName())) {
            return new File(getAppsDir(context, type), packageName + "/" + theme);
        }
        return new File(getAppsDir(context, type), packageName);
    }

    public static File getAppsDir(Context context, String type) {
        return new File(context.getFilesDir(), type);
    }

    public static boolean appDirectoryExists(Context context, String packageName, String packageSuffix) {
        File f = getAppDir(context, "downloadedThemes/", packageName, packageSuffix);
        if (f.exists() && f.isDirectory()) {
            return true;
        }
        Log.d(TAG, "theme dir does not exist ");
        return false;
    }

}
