package com.privolor.keyboard.theme.supercolor.ads;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.ResponseInfo;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;

/**
 * Reports the revenue of each paid ad event and adds it to the revenue the app has earned.
 */
public class AdRevenueManager {
    public static final String AD_FORMAT_BANNER = "banner";

    /**
     * The value comes in micros of its currency; it is logged and added up in whole units.
     */
    public static void logPaidEvent(Context context, AdValue adValue, ResponseInfo responseInfo, String adUnitId,
                                    String adFormat) {
        double value = adValue.getValueMicros() / 1_000_000d;
        Bundle params = new Bundle();
        params.putString("ad_platform", "admob");
        params.putString("ad_unit_name", adUnitId);
        params.putString("ad_format", adFormat);
        params.putString("currency", adValue.getCurrencyCode());
        params.putDouble("value", value);
        FirebaseAnalytics.getInstance(context).logEvent("ad_impression", params);
        ThemeSettings.setAccumulatedAdRevenue(context, (float) (ThemeSettings.getAccumulatedAdRevenue(context) + value));
    }
}
