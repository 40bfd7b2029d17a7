/*
 * Wraps the Firebase analytics instance and logs two custom events, an impression and a click,
 * each with the placement as its only parameter.
 */
package com.privolor.keyboard.theme.supercolor.ads;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Logs ad impressions and clicks to analytics, with the placement they happened in.
 */
public class AdAnalyticsHelper {
    private final FirebaseAnalytics analytics;

    public AdAnalyticsHelper(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
    }

    public void logAdImpression(String placement) {
        log("ad_impression_custom", placement);
    }

    public void logAdClick(String placement) {
        log("ad_click_custom", placement);
    }

    /**
     * A new Bundle is built for each event, so no parameter carries over from an earlier call.
     */
    private void log(String event, String placement) {
        Bundle params = new Bundle();
        params.putString("placement", placement);
        analytics.logEvent(event, params);
    }
}
