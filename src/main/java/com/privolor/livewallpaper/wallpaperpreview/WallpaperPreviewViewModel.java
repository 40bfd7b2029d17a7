/*
 * Loads the effects config from WThemeApi on an io thread the first time getVfxConfig is called,
 * and posts it to the LiveData on the main thread. Later calls return the same LiveData without
 * fetching again, and a failure logs the error and posts null.
 */
package com.privolor.livewallpaper.wallpaperpreview;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.privolor.keyboard.http.WThemeApi;
import com.privolor.livewallpaper.data.VfxServerConfig;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The effects catalogue of the wallpaper preview, fetched from the content server once per
 * screen; a failed fetch gives null.
 */
public class WallpaperPreviewViewModel extends ViewModel {
    private final MutableLiveData<VfxServerConfig> vfxConfig = new MutableLiveData<>();
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Set before subscribing, so later calls, such as after a rotation, start no second fetch.
     */
    private boolean requested;

    public LiveData<VfxServerConfig> getVfxConfig() {
        if (!requested) {
            requested = true;
            disposables.add(WThemeApi.getInstance().getVfxConfig()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(vfxConfig::setValue, this::onVfxConfigError));
        }
        return vfxConfig;
    }

    /**
     * Observers must treat null as a failed fetch; nothing retries it.
     */
    private void onVfxConfigError(Throwable error) {
        Log.e("WallpaperPreviewVM", "getVfxConfig", error);
        vfxConfig.setValue(null);
    }

    @Override
    protected void onCleared() {
        // Cancels a fetch still running, so it cannot post to a cleared ViewModel.
        disposables.dispose();
    }
}
