// Stand-in for Google Analytics v4 (the service is not rebuilt): logs what it is given.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void setAppOptOut(boolean optOut) {
        Log.i("GoogleAnalytics", "app opt out " + optOut);
    }
}
