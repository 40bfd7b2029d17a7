package com.privolor.keyboard.utils;

import android.content.Context;
import android.os.Bundle;

import com.privolor.keyboard.ApkStatusListener;
import com.privolor.keyboard.AppManager;
import com.privolor.keyboard.model.Theme;
import com.privolor.keyboard.theme.GlobalEventBus;
import com.privolor.keyboard.theme.supercolor.settings.AppSettings;
import com.privolor.keyboard.ui.ReinitEvent;
import com.privolor.livewallpaper.inappcontent.DownloadPackageService;
import com.privolor.livewallpaper.util.Utility;

import java.io.File;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * Downloads a keyboard theme package (&lt;package name&gt;.zip on the keyboard resource CDN) through
 * DownloadPackageService and unpacks it into the theme's folder, files/themes/&lt;shortname&gt;, where
 * InstalledAppRepository and Theme find it; and makes a theme the keyboard's current one.
 */
public class ThemeDownloadHelper {
    private final Context context;
    private final PublishSubject<Result> results = PublishSubject.create();
    private DownloadPackageService.DownloadStateHandler stateHandler;

    public ThemeDownloadHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Starts the download; its progress and outcome come through observeDownload. With apply, the
     * theme becomes the current one once unpacked.
     */
    public void download(String packageName, boolean apply) {
        String shortname = Utility.getShortnameFromPackage(packageName);
        unregister();
        stateHandler = new DownloadPackageService.DownloadStateHandler(context, shortname,
                status -> onStatus(packageName, apply, status));
        DownloadPackageService.doStartDownloadWithFullUrl(context, shortname,
                AppSettings.getKeyboardResourcesBaseUrl(context) + packageName + ".zip",
                new File(context.getFilesDir(), Theme.THEMES_FOLDER).getPath(), null);
    }

    /**
     * The installed themes are fetched again (NewThemeDownloaded) before SUCCESS goes out.
     */
    private void onStatus(String packageName, boolean apply, Bundle status) {
        switch (status.getString("package_status")) {
            case "zip_success":
                unregister();
                GlobalEventBus.getInstance().post(new ApkStatusListener.NewThemeDownloaded());
                if (apply) {
                    setCurrentTheme(packageName);
                }
                results.onNext(new Result(Result.Status.SUCCESS, 100));
                break;
            case "download_error":
                unregister();
                results.onNext(new Result(Result.Status.ERROR, 0));
                break;
            default:
                results.onNext(new Result(Result.Status.IN_PROGRESS, status.getInt("package_progress")));
                break;
        }
    }

    private void unregister() {
        if (stateHandler != null) {
            stateHandler.unregister(context);
            stateHandler = null;
        }
    }

    public Observable<Result> observeDownload() {
        return results;
    }

    /**
     * Stores the theme as the keyboard's current one and asks the keyboard to reload.
     */
    public void setCurrentTheme(String packageName) {
        AppManager.getInstance(context).getPreferences().edit()
                .putString(AppManager.PREF_CURRENT_THEME, Utility.getShortnameFromPackage(packageName))
                .apply();
        GlobalEventBus.getInstance().post(new ReinitEvent(ReinitEvent.Type.global));
    }

    public static class Result {
        public enum Status {
            SUCCESS, IN_PROGRESS, ERROR
        }

        public final Status status;
        public final int progress;

        public Result(Status status, int progress) {
            this.status = status;
            this.progress = progress;
        }
    }
}
