package com.privolor.keyboard.theme.supercolor.videocarousel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import com.privolor.keyboard.theme.supercolor.ads.MainAdsLoader;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResult;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResultAdmobUnified;

import io.reactivex.Observable;

/**
 * The native ad state of a carousel screen: the ads come from the shared native buffer, and the
 * last one handed out is kept to tell whether it is there, valid and clicked.
 */
public class VideoCarouselViewModel extends AndroidViewModel {
    private NativeAdResultAdmobUnified nativeAd;

    public VideoCarouselViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * See AdmobNativeBufferedLoader.getNativeAd.
     */
    public Observable<NativeAdResult> getNativeAd(boolean fresh) {
        return MainAdsLoader.getInstance(getApplication()).getNativeLoader().getNativeAd(fresh)
                .doOnNext(this::keep);
    }

    private void keep(NativeAdResult result) {
        if (result.isAdmobUnified()) {
            nativeAd = (NativeAdResultAdmobUnified) result;
        }
    }

    public boolean hasNativeAd() {
        return nativeAd != null;
    }

    public boolean isNativeAdExpired() {
        return nativeAd != null && nativeAd.isExpired();
    }

    public boolean isNativeAdReady() {
        return nativeAd != null && !nativeAd.isExpired();
    }

    public boolean isNativeAdClicked() {
        return nativeAd != null && nativeAd.isClicked();
    }
}
