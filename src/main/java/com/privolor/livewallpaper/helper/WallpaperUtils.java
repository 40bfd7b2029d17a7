package com.privolor.livewallpaper.helper;

import android.content.Context;
import android.util.Log;

import com.privolor.livewallpaper.inappcontent.DownloadPackageService;

import java.io.File;
import java.io.IOException;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The wallpaper effects on disk: each one unpacked into files/vfx/&lt;type&gt;/&lt;title&gt;/.
 */
public class WallpaperUtils {
    private static final String TAG = "WallpaperUtils";

    /**
     * Whether the directory at that path under the app's files holds anything.
     */
    public static boolean vfxResourcesExist(Context context, String relativeDir) {
        String[] files = new File(context.getFilesDir(), relativeDir).list();
        return files != null && files.length > 0;
    }

    /**
     * Downloads the effect's zip and unpacks it, on a background thread; the states (progress,
     * then success or error) arrive on the main thread.
     */
    public static Observable<WallpaperDownloadState> downloadVfxResources(Context context, String title, String type,
                                                                          String url) {
        File dir = new File(context.getFilesDir(), "vfx" + File.separator + type + File.separator + title);
        File zipFile = new File(context.getCacheDir(), "vfx_" + type + "_" + title + ".zip");
        return Observable.<WallpaperDownloadState>create(emitter -> {
            try {
                DownloadPackageService.download(url, zipFile,
                        percent -> emitter.onNext(new WallpaperDownloadState(percent, false, false)));
                DownloadPackageService.unzip(zipFile, dir);
                emitter.onNext(new WallpaperDownloadState(100, true, false));
            } catch (IOException e) {
                Log.e(TAG, "downloadVfxResources " + url, e);
                emitter.onNext(new WallpaperDownloadState(0, false, true));
            } finally {
                zipFile.delete();
            }
            emitter.onComplete();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
}
