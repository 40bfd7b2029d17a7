/*
 * Loads and shows interstitials through FullscreenAdLoader, each counted as loaded for one hour.
 * request sends the SDK's load outcome to onLoaded or onFailedToLoad. present attaches the base
 * class's callback, so impressions and clicks come back through onImpression and onClicked. Those
 * two hooks update the session counters in ThemeSettings and log to analytics under the current
 * placement.
 */
package com.privolor.keyboard.theme.supercolor.ads;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;

import java.util.concurrent.TimeUnit;

/**
 * The interstitial that the screens share. Its impressions and clicks count toward the session's
 * interstitial counters (ThemeSettings), tagged with the placement set before showing it.
 */
public class AdmobInterstitialLoader extends FullscreenAdLoader<InterstitialAd> {
    private final AdAnalyticsHelper analytics;

    public AdmobInterstitialLoader(Context context, String adUnitId) {
        // One hour is 3,600,000 ms; an ad held longer than that no longer counts as loaded, and
        // load fetches a new one.
        super(context, adUnitId, TimeUnit.HOURS.toMillis(1));
        analytics = new AdAnalyticsHelper(context);
    }

    @Override
    protected void request(AdRequest adRequest) {
        InterstitialAd.load(context, adUnitId, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                onLoaded(ad);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                onFailedToLoad(error);
            }
        });
    }

    @Override
    protected void present(InterstitialAd ad, Activity activity, FullScreenContentCallback callback) {
        // The callback is set before show, or the show, impression and dismiss events would never
        // reach the base class.
        ad.setFullScreenContentCallback(callback);
        ad.show(activity);
    }

    @Override
    protected void onImpression() {
        ThemeSettings.incrementInterstImpressionsThisSession(context);
        // The placement is read when the impression arrives, so it has to be set in ThemeSettings
        // before show is called.
        analytics.logAdImpression(ThemeSettings.getCurrInterstPlace(context));
    }

    @Override
    protected void onClicked() {
        // Each click raises two separate counters in ThemeSettings.
        ThemeSettings.incrementInterstitialClickCount(context);
        ThemeSettings.incrementInterstitialAdsClicks(context);
        analytics.logAdClick(ThemeSettings.getCurrInterstPlace(context));
    }
}
