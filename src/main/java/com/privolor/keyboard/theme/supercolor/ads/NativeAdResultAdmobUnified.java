/*
 * Wraps a loaded NativeAd and records whether it was clicked. Passing null as the error makes
 * isError false. The package-private setClicked is called from the loader's click callback.
 */
package com.privolor.keyboard.theme.supercolor.ads;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * A loaded AdMob native ad, with whether it has been clicked.
 */
public class NativeAdResultAdmobUnified extends NativeAdResult {
    public final NativeAd nativeAd;
    private boolean clicked;

    NativeAdResultAdmobUnified(NativeAd nativeAd) {
        super(null);
        this.nativeAd = nativeAd;
    }

    @Override
    public boolean isAdmobUnified() {
        return true;
    }

    public boolean isClicked() {
        return clicked;
    }

    void setClicked() {
        clicked = true;
    }
}
