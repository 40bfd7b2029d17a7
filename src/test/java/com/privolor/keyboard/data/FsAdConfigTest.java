/*
 * Checks when the carousel CTA click placement may show a full-screen ad: the user setting must be
 * enabled, the placement's own enabled flag must be on, and at least 30 seconds must have passed
 * since the stored last full-screen ad time. setLastFullscreenAd writes that time straight into
 * default preferences, so each assertion sees an exact age: 29 seconds stays blocked, while 30 and
 * 31 pass.
 */
package com.privolor.keyboard.data;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.privolor.keyboard.settings.UserSettings;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.ads.AdConfigHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FsAdConfigTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void placementWaitsForTheStartupCheckAndItsInterval() {
        // The bundled defaults are set before the placement is read, so its interval comes from
        // remote_config_defaults.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults);
        FsAdConfig config = AdConfigHelper.getAdConfig().getCarouselCtaClickAdConfig();

        // The first launch counts as the last full-screen ad; placements are off until enabled.
        UserSettings.init(context);
        UserSettings.setEnabled(context, false);
        setLastFullscreenAd(System.currentTimeMillis() - 31_000);
        assertFalse(config.showAd(context));
        UserSettings.setEnabled(context, true);
        assertTrue(config.showAd(context));

        // Recording an interstitial now sets the age back to zero, which blocks the placement
        // again.
        UserSettings.updateInterstitialTimestamp(context);
        assertFalse(config.showAd(context));
        setLastFullscreenAd(System.currentTimeMillis() - 29_000);
        assertFalse(config.showAd(context));
        setLastFullscreenAd(System.currentTimeMillis() - 30_000);
        assertTrue(config.showAd(context));

        // init keeps the time once there is one.
        UserSettings.init(context);
        assertTrue(config.showAd(context));
        // The placement's own flag turns it off even when the time passes.
        config.enabled = false;
        assertFalse(config.showAd(context));
    }

    private void setLastFullscreenAd(long time) {
        // commit writes synchronously, unlike apply, so the next showAd already reads the new
        // time.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("key_pref_interstitial_timestamp", time).commit();
    }
}
