/*
 * Robolectric tests of the ad loaders. Before each test, setUp clears the MainAdsLoader singleton
 * and the loader held by NativeFullscreenAd.startupInstance, then loads the remote config
 * defaults; after each test, tearDown turns MobileAds.failLoads back off. Loads complete when the
 * main looper is idled, and ShadowSystemClock.advanceBy moves the clock forward to test expiry.
 * The tests cover the startup interstitial shown through InterstitialAdActivity and counted in
 * ThemeSettings, the one-hour lifetime of a loaded ad, and the errors reported for failed rewarded
 * and native loads. They also cover the native buffer that hands out ads at once and refills, the
 * native click limit, rewards reaching only observers that were present, and the native
 * full-screen ad shown in its own screen.
 */
package com.privolor.keyboard.theme.supercolor.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.privolor.keyboard.theme.supercolor.InterstitialAdActivity;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdLoadersTest {
    /**
     * The application under test; MainAdsLoader, the loaders and the ThemeSettings calls all
     * receive it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // MainAdsLoader keeps the application of the test that made it: each test gets its own.
        Field instance = MainAdsLoader.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // startupInstance is static, so the loader it holds is cleared as well; otherwise an ad
        // loaded in one test would already be loaded in the next.
        Field loader = NativeFullscreenAd.class.getDeclaredField("loader");
        loader.setAccessible(true);
        loader.set(NativeFullscreenAd.startupInstance, null);
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults);
    }

    @After
    public void tearDown() {
        // failLoads is static, so a test that turns it on relies on this reset to keep later tests
        // loading normally.
        MobileAds.failLoads = false;
    }

    @Test
    public void startupInterstitialIsShownOnceAndCounted() {
        // loadInterstitial reports loading at once, but the ad is ready only after the main looper
        // has run the result of the load.
        MainAdsLoader.getInstance(context).loadInterstitial();
        assertTrue(MainAdsLoader.getInstance(context).isInterstitialLoading());
        ShadowLooper.idleMainLooper();
        assertTrue(MainAdsLoader.getInstance(context).isInterstitialReady());

        // Starting the activity with a ready ad shows it straight away: the activity finishes with
        // RESULT_OK, the session count becomes 1, the place is recorded as startup, and the ad is
        // used up.
        Activity activity = Robolectric.buildActivity(InterstitialAdActivity.class,
                InterstitialAdActivity.createIntent(context)).setup().get();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1, ThemeSettings.getInterstImpressionsThisSession(context));
        assertEquals("startup", ThemeSettings.getCurrInterstPlace(context));
        assertFalse(MainAdsLoader.getInstance(context).isInterstitialReady());

        // No ready ad is left, so a second start finishes at once with RESULT_CANCELED.
        Activity second = Robolectric.buildActivity(InterstitialAdActivity.class,
                InterstitialAdActivity.createIntent(context)).setup().get();
        assertTrue(second.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(second).getResultCode());
    }

    @Test
    public void fullscreenAdExpiresAnHourAfterItsLoad() {
        AdmobInterstitialLoader loader = new AdmobInterstitialLoader(context, "unit");
        loader.load();
        ShadowLooper.idleMainLooper();
        // Worked case: 59 minutes after the load the ad is still loaded and load() starts nothing.
        // At 60 minutes it counts as expired, so load() starts a new request and the status goes
        // back to LOADING.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(59));
        assertTrue(loader.isLoaded());
        loader.load();
        assertFalse(loader.isLoading());

        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        assertFalse(loader.isLoaded());
        loader.load();
        assertTrue(loader.isLoading());
        assertEquals(AdStatus.LOADING, loader.getStatusLiveData().getValue());
    }

    @Test
    public void failedLoadsReportErrors() {
        // With failing loads, the rewarded loader is not finished until the failure arrives on the
        // main looper. It then reports ERROR and is finished but not loaded.
        MobileAds.failLoads = true;
        AdmobRewardedLoader rewarded = new AdmobRewardedLoader(context, "unit");
        rewarded.load();
        assertFalse(rewarded.isFinished());
        ShadowLooper.idleMainLooper();
        assertEquals(AdStatus.ERROR, rewarded.getStatusLiveData().getValue());
        assertTrue(rewarded.isFinished());
        assertFalse(rewarded.isLoaded());

        AdmobNativeBufferedLoader natives = new AdmobNativeBufferedLoader(context, "unit");
        List<NativeAdResult> results = new ArrayList<>();
        // A subscriber waiting on getNativeAd receives exactly one result, and that result is an
        // error rather than a unified ad.
        natives.getNativeAd(true).subscribe(results::add);
        ShadowLooper.idleMainLooper();
        assertEquals(1, results.size());
        assertTrue(results.get(0).isError());
        assertFalse(results.get(0).isAdmobUnified());
        // A failure does not start the refill again and again.
        assertFalse(natives.isLoading());
        assertFalse(natives.hasAd());
    }

    @Test
    public void nativeBufferHandsOutAdsAtOnceAndRefills() {
        AdmobNativeBufferedLoader loader = new AdmobNativeBufferedLoader(context, "unit");
        // After loading, the buffer holds two ads, as the next steps show: one is handed out on
        // subscribe and one on reload.
        loader.load();
        ShadowLooper.idleMainLooper();
        assertTrue(loader.hasAd());

        List<NativeAdResult> shown = new ArrayList<>();
        // The subscription gets the first buffered ad at once, and reload hands the second to the
        // same subscriber; the buffer is then empty.
        loader.getNativeAd(true).subscribe(shown::add);
        loader.reload();
        assertEquals(2, shown.size());
        assertNotSame(shown.get(0), shown.get(1));
        assertFalse(loader.hasAd());

        // Empty: the next ad goes out as soon as it loads, and the buffer fills up behind it.
        loader.reload();
        assertEquals(2, shown.size());
        ShadowLooper.idleMainLooper();
        assertEquals(3, shown.size());
        assertTrue(shown.get(2).isAdmobUnified());
        assertTrue(loader.hasAd());
        loader.reload();
        loader.reload();
        assertEquals(5, shown.size());

        ShadowLooper.idleMainLooper();
        assertTrue(loader.hasAd());
        // Buffered ads expire as well: 61 minutes later, hasAd turns false.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(61));
        assertFalse(loader.hasAd());
    }

    @Test
    public void nativeClicksReachTheSessionClickLimit() {
        AdmobNativeBufferedLoader loader = new AdmobNativeBufferedLoader(context, "unit");
        List<NativeAdResult> shown = new ArrayList<>();
        loader.getNativeAd(true).subscribe(shown::add);
        ShadowLooper.idleMainLooper();
        NativeAdResultAdmobUnified ad = (NativeAdResultAdmobUnified) shown.get(0);
        // The presenter binds the ad's body text into the view it inflates, and wires the
        // call-to-action clicks to the session click count.
        View adView = new AdmobNativePresenterWithBody(context)
                .createAdView(ad.nativeAd, R.layout.admob_native_carousel_full_width_ad_label_no_bg, true);
        assertEquals(ad.nativeAd.getBody(), ((TextView) adView.findViewById(R.id.body)).getText().toString());

        View callToAction = adView.findViewById(R.id.call_to_action);
        // Two clicks mark the ad as clicked but stay under the limit; the third click reaches it,
        // with a stored count of 3.
        callToAction.performClick();
        callToAction.performClick();
        assertTrue(ad.isClicked());
        assertFalse(ThemeSettings.hasReachedNativeAdClickLimit(context));
        callToAction.performClick();
        assertTrue(ThemeSettings.hasReachedNativeAdClickLimit(context));
        assertEquals(3, ThemeSettings.getNativeAdClickCount(context));
    }

    @Test
    public void rewardGoesOnlyToObserversThatWereThere() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AdmobRewardedLoader loader = new AdmobRewardedLoader(context, "unit");
        List<RewardItem> early = new ArrayList<>();
        List<RewardItem> late = new ArrayList<>();
        List<AdStatus> statuses = new ArrayList<>();
        // This observer is attached before load and show; show delivers one reward to it without
        // idling, and the status ends at CLOSED.
        loader.getRewardLiveData().observe(activity, early::add);
        loader.getStatusLiveData().observe(activity, statuses::add);
        loader.load();
        ShadowLooper.idleMainLooper();
        loader.show(activity);

        assertEquals(1, early.size());
        assertEquals(AdStatus.CLOSED, statuses.get(statuses.size() - 1));
        // An observer attached after the reward gets nothing, even after idling, so the reward is
        // not replayed; the early list still holds one item.
        loader.getRewardLiveData().observe(activity, late::add);
        ShadowLooper.idleMainLooper();
        assertTrue(late.isEmpty());
        assertEquals(1, early.size());
    }

    @Test
    public void nativeFullscreenAdShowsInItsScreenUntilClosed() {
        // show returns false before any load. After the load it returns true, uses up the ad and
        // starts InterstitialAdActivity, whose intent is taken from the application's started
        // activities.
        NativeFullscreenAd ad = MainAdsLoader.getInstance(context).getNativeFullscreenAd();
        assertFalse(ad.show());
        ad.load(context);
        ShadowLooper.idleMainLooper();
        assertTrue(ad.isLoaded());
        assertTrue(ad.show());
        assertFalse(ad.isLoaded());
        assertEquals(AdStatus.SHOWING, ad.getStatusLiveData().getValue());

        Intent started = shadowOf((Application) context).getNextStartedActivity();
        ActivityController<InterstitialAdActivity> screen =
                Robolectric.buildActivity(InterstitialAdActivity.class, started).setup();
        assertEquals("Test Ad", ((TextView) screen.get().findViewById(R.id.headline)).getText().toString());
        // Clicking close and then destroying the screen moves the status from SHOWING to CLOSED.
        screen.get().findViewById(R.id.close).performClick();
        screen.destroy();
        assertEquals(AdStatus.CLOSED, ad.getStatusLiveData().getValue());
    }
}
