package com.privolor.keyboard.theme.supercolor.ads;

import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

/**
 * The outcome of one native ad load: a failure here, an ad in NativeAdResultAdmobUnified.
 */
public class NativeAdResult {
    /**
     * A native ad is to be shown within an hour of its load; later it counts as expired.
     */
    static final long EXPIRY_MILLIS = TimeUnit.HOURS.toMillis(1);

    private final String error;
    private final long loadTime = SystemClock.elapsedRealtime();

    NativeAdResult(String error) {
        this.error = error;
    }

    public boolean isError() {
        return error != null;
    }

    public boolean isAdmobUnified() {
        return false;
    }

    public boolean isExpired() {
        return SystemClock.elapsedRealtime() - loadTime > EXPIRY_MILLIS;
    }

    @Override
    public String toString() {
        return isError() ? "NativeAdResult error " + error : "NativeAdResult";
    }
}
