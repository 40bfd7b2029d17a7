package com.privolor.keyboard.data;

import android.content.Context;

import com.privolor.keyboard.settings.UserSettings;

import java.util.concurrent.TimeUnit;

/**
 * The remote setting of one full-screen ad placement (a home button, a carousel's back or call to
 * action...), read from JSON.
 */
public class FsAdConfig {
    public boolean enabled;
    /**
     * Seconds that must pass after the last full-screen ad before this placement shows one.
     */
    public long interval;

    /**
     * Whether this placement shows a full-screen ad now.
     */
    public boolean showAd(Context context) {
        return enabled && UserSettings.isEnabled(context)
                && System.currentTimeMillis() - UserSettings.getInterstitialTimestamp(context)
                >= TimeUnit.SECONDS.toMillis(interval);
    }
}
