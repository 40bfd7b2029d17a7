// Stand-in for Google Analytics v4's Tracker: logs the hits it is given.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    public void send(Map<String, String> hit) {
        Log.i("GoogleAnalytics", "hit " + hit);
    }
}
