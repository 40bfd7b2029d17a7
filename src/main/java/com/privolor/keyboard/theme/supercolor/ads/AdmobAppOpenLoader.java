package com.privolor.keyboard.theme.supercolor.ads;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.concurrent.TimeUnit;

/**
 * An app-open ad: one shown at startup, another when the app comes back to the foreground.
 */
public class AdmobAppOpenLoader extends FullscreenAdLoader<AppOpenAd> {
    private Runnable onAdClosedListener;

    public AdmobAppOpenLoader(Context context, String adUnitId) {
        super(context, adUnitId, TimeUnit.HOURS.toMillis(4));
    }

    /**
     * Runs once the shown ad is closed (or could not be shown).
     */
    public void setOnAdClosedListener(Runnable listener) {
        onAdClosedListener = listener;
    }

    /**
     * Shows the ad if one is ready; otherwise starts a load for a later time.
     */
    public void showIfAvailable(Activity activity) {
        if (isLoaded()) {
            show(activity);
        } else {
            load();
        }
    }

    @Override
    protected void request(AdRequest adRequest) {
        AppOpenAd.load(context, adUnitId, adRequest, new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd ad) {
                onLoaded(ad);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                onFailedToLoad(error);
            }
        });
    }

    @Override
    protected void present(AppOpenAd ad, Activity activity, FullScreenContentCallback callback) {
        ad.setFullScreenContentCallback(callback);
        ad.show(activity);
    }

    @Override
    protected void onClosed() {
        if (onAdClosedListener != null) {
            onAdClosedListener.run();
        }
    }
}
