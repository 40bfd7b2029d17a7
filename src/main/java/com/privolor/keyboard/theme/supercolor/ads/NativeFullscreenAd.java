package com.privolor.keyboard.theme.supercolor.ads;

import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.ads.nativead.NativeAd;
import com.privolor.keyboard.theme.supercolor.InterstitialAdActivity;
import com.privolor.keyboard.theme.supercolor.R;

/**
 * A native ad shown over the whole screen, like an interstitial (in InterstitialAdActivity). Its
 * status follows the full-screen loaders': LOADING, READY or ERROR, then SHOWING and CLOSED.
 */
public class NativeFullscreenAd {
    /**
     * The app's one instance; the startup tries it before the other startup ads.
     */
    public static final NativeFullscreenAd startupInstance = new NativeFullscreenAd();

    private final MutableLiveData<AdStatus> status = new MutableLiveData<>();
    private AdmobNativeLoader loader;
    private NativeAdResult loaded;
    private NativeAdResultAdmobUnified shown;

    public void load(Context context) {
        if (loader == null) {
            loader = new AdmobNativeLoader(context, context.getString(R.string.admob_native_fullscreen));
            loader.getResult().subscribe(this::onResult);
        }
        if (!loader.isLoading() && !loader.isLoaded()) {
            status.setValue(AdStatus.LOADING);
            loader.load();
        }
    }

    private void onResult(NativeAdResult result) {
        loaded = result;
        status.setValue(result.isError() ? AdStatus.ERROR : AdStatus.READY);
    }

    public boolean isLoaded() {
        return loader != null && loader.isLoaded();
    }

    /**
     * Opens the ad screen; false when no ad is ready.
     */
    public boolean show() {
        if (!isLoaded()) {
            return false;
        }
        shown = (NativeAdResultAdmobUnified) loaded;
        loader.markShown();
        status.setValue(AdStatus.SHOWING);
        Intent intent = InterstitialAdActivity.createIntent(loader.context)
                .putExtra(InterstitialAdActivity.EXTRA_NATIVE_FULLSCREEN, true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        loader.context.startActivity(intent);
        return true;
    }

    public LiveData<AdStatus> getStatusLiveData() {
        return status;
    }

    /**
     * The ad being shown, for the ad screen.
     */
    public NativeAd getShownAd() {
        return shown != null ? shown.nativeAd : null;
    }

    /**
     * The ad screen has closed.
     */
    public void onClosed() {
        shown = null;
        status.setValue(AdStatus.CLOSED);
    }
}
