package com.privolor.keyboard.theme.supercolor.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * Loads AdMob native ads of one ad unit and holds the latest result (ad or failure) until it is
 * shown or replaced. Clicks count toward the session's native click limit (ThemeSettings). Runs on
 * the main thread.
 */
public class AdmobNativeLoader {
    private static final String TAG = "AdmobNativeLoader";

    protected final Context context;
    private final String adUnitId;
    private final PublishSubject<NativeAdResult> results = PublishSubject.create();
    private NativeAdResult result;
    private boolean shown;
    private boolean loading;
    private int impressionCount;

    public AdmobNativeLoader(Context context, String adUnitId) {
        this.context = context.getApplicationContext();
        this.adUnitId = adUnitId;
    }

    /**
     * Requests an ad unless one is on its way; the result goes to onResult.
     */
    public void load() {
        if (loading) {
            return;
        }
        loading = true;
        Request request = new Request();
        new AdLoader.Builder(context, adUnitId)
                .forNativeAd(request)
                .withAdListener(request)
                .build()
                .loadAd(new AdRequest.Builder().build());
    }

    /**
     * Holds the result and hands it to getResult's observers.
     */
    protected void onResult(NativeAdResult result) {
        setResult(result);
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * An ad that is held, not expired and not yet shown.
     */
    public boolean isLoaded() {
        return result != null && !result.isError() && !result.isExpired() && !shown;
    }

    /**
     * The result held now, if any, then each one that follows.
     */
    public Observable<NativeAdResult> getResult() {
        return Observable.defer(() -> result != null ? results.startWith(result) : results);
    }

    /**
     * null drops the result held.
     */
    public void setResult(NativeAdResult result) {
        this.result = result;
        shown = false;
        if (result != null) {
            results.onNext(result);
        }
    }

    /**
     * The ad held has been shown: it stays held but no longer counts as loaded.
     */
    public void markShown() {
        shown = true;
    }

    /**
     * Impressions of this loader's ads in this process.
     */
    public int getImpressionCount() {
        return impressionCount;
    }

    private class Request extends AdListener implements NativeAd.OnNativeAdLoadedListener {
        private NativeAdResultAdmobUnified loaded;

        @Override
        public void onNativeAdLoaded(NativeAd nativeAd) {
            loading = false;
            loaded = new NativeAdResultAdmobUnified(nativeAd);
            onResult(loaded);
        }

        @Override
        public void onAdFailedToLoad(LoadAdError error) {
            Log.w(TAG, "onAdFailedToLoad " + error);
            loading = false;
            onResult(new NativeAdResult(error.toString()));
        }

        @Override
        public void onAdImpression() {
            impressionCount++;
        }

        @Override
        public void onAdClicked() {
            if (loaded != null) {
                loaded.setClicked();
            }
            ThemeSettings.incrementNativeAdClickCount(context);
            ThemeSettings.incrementNativeAdsClicks(context);
        }
    }
}
