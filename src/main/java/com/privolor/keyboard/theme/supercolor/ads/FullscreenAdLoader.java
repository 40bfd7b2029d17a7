package com.privolor.keyboard.theme.supercolor.ads;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

/**
 * What the interstitial, rewarded and app-open loaders share: one ad of one unit, loaded ahead,
 * valid for a while after its load and shown once. The status goes LOADING, then READY or ERROR;
 * a shown ad goes SHOWING, then CLOSED. Runs on the main thread.
 *
 * @param <T> the SDK's ad class
 */
abstract class FullscreenAdLoader<T> {
    private static final String TAG = "FullscreenAdLoader";

    protected final Context context;
    protected final String adUnitId;
    private final long expiryMillis;
    private final MutableLiveData<AdStatus> status = new MutableLiveData<>();
    private T ad;
    private long loadTime;
    private boolean loading;
    private int impressionCount;

    FullscreenAdLoader(Context context, String adUnitId, long expiryMillis) {
        this.context = context.getApplicationContext();
        this.adUnitId = adUnitId;
        this.expiryMillis = expiryMillis;
    }

    /**
     * Starts a load unless one is running or a valid ad is held.
     */
    public void load() {
        if (loading || isLoaded()) {
            return;
        }
        loading = true;
        ad = null;
        status.setValue(AdStatus.LOADING);
        request(new AdRequest.Builder().build());
    }

    /**
     * Asks the SDK for an ad; the callback answers with onLoaded or onFailedToLoad.
     */
    protected abstract void request(AdRequest adRequest);

    /**
     * Sets the callback on the ad and shows it.
     */
    protected abstract void present(T ad, Activity activity, FullScreenContentCallback callback);

    protected void onLoaded(T ad) {
        loading = false;
        this.ad = ad;
        loadTime = SystemClock.elapsedRealtime();
        status.setValue(AdStatus.READY);
    }

    protected void onFailedToLoad(LoadAdError error) {
        Log.w(TAG, adUnitId + " onAdFailedToLoad " + error);
        loading = false;
        status.setValue(AdStatus.ERROR);
    }

    public boolean isLoaded() {
        return ad != null && SystemClock.elapsedRealtime() - loadTime < expiryMillis;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * A load has been started and has ended, with an ad or without.
     */
    public boolean isFinished() {
        return !loading && status.getValue() != null;
    }

    public LiveData<AdStatus> getStatusLiveData() {
        return status;
    }

    /**
     * Impressions of this loader's ads in this process.
     */
    public int getImpressionCount() {
        return impressionCount;
    }

    /**
     * Shows the ad held, once; does nothing without a valid one.
     */
    public void show(Activity activity) {
        if (!isLoaded()) {
            return;
        }
        T shown = ad;
        ad = null;
        present(shown, activity, new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                status.setValue(AdStatus.SHOWING);
            }

            @Override
            public void onAdImpression() {
                impressionCount++;
                onImpression();
            }

            @Override
            public void onAdClicked() {
                onClicked();
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                status.setValue(AdStatus.CLOSED);
                onClosed();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError error) {
                Log.w(TAG, adUnitId + " onAdFailedToShowFullScreenContent " + error);
                status.setValue(AdStatus.ERROR);
                onClosed();
            }
        });
    }

    protected void onImpression() {
    }

    protected void onClicked() {
    }

    protected void onClosed() {
    }
}
