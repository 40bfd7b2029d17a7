/*
 * Robolectric tests of CallscreensCarouselActivity against a local ContentServer that reads
 * stubs/content; pointAppAt directs the app to it. setUp also registers Picasso's content
 * provider, loads the remote config defaults, and builds a fresh MainAdsLoader for this app. It
 * then makes RxJava io work run on the calling thread, zeroes the session apply count and marks
 * the keyboard enabled. tearDown closes any started activity, resets RxJava, turns failing ad
 * loads off and stops the server. Tests open the activity through start(), which waits for
 * carousel items, and use settle() to run the main looper until a condition holds. They cover the
 * carousel and its activate sheet, the native ad, download and apply after an interstitial, the
 * permission flow with and without ads, and the back interstitial.
 */
package com.privolor.keyboard.theme.supercolor.callscreen;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.privolor.keyboard.settings.UserSettings;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.ads.AdStatus;
import com.privolor.keyboard.theme.supercolor.ads.MainAdsLoader;
import com.privolor.keyboard.theme.supercolor.helper.stats.SessionStats;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.keyboard.theme.supercolor.wallpaper.dialog.PostNotificationsPermissionDialog;
import com.privolor.server.ContentServer;
import com.squareup.picasso.PicassoProvider;
import com.yarolegovich.discretescrollview.DiscreteScrollView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The call screen carousel against the content server stand-in, with the ads stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CallscreensCarouselActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ContentServer server;
    /**
     * The activity of the current test, set by start(); when a test starts the activity twice,
     * tearDown closes the last one.
     */
    private ActivityController<CallscreensCarouselActivity> controller;

    @Before
    public void setUp() throws Exception {
        // A server is started for each test and stopped in tearDown.
        server = ContentServer.start(new File("stubs/content"));
        server.pointAppAt(app);
        Robolectric.setupContentProvider(PicassoProvider.class);
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults);
        Field instance = MainAdsLoader.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // the ads of this test's app, whoever asks first
        MainAdsLoader.getInstance(app);
        // Work scheduled on the io scheduler runs on the calling thread instead of a pool, so
        // loading steps finish inside the looper idles.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        // applyCount is static; zeroing it gives each test the session's first apply, which the
        // download test expects when it counts dialogs.
        SessionStats.applyCount = 0;
        // as after the app's startup ad
        UserSettings.setEnabled(app, true);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        RxJavaPlugins.reset();
        MobileAds.failLoads = false;
        server.stop();
    }

    private CallscreensCarouselActivity start(Intent intent) throws InterruptedException {
        // setup runs the activity up to resumed; settle then waits until the server's items have
        // reached the adapter.
        controller = Robolectric.buildActivity(CallscreensCarouselActivity.class, intent).setup();
        settle(() -> carousel().getAdapter().getItemCount() > 0);
        return controller.get();
    }

    private CallscreensCarouselActivity start() throws InterruptedException {
        return start(new Intent(app, CallscreensCarouselActivity.class));
    }

    private DiscreteScrollView carousel() {
        return controller.get().findViewById(R.id.carousel);
    }

    private ViewGroup adContainer() {
        return controller.get().findViewById(R.id.wallpaper_native_ad_container);
    }

    private Fragment fragment(String tag) {
        return controller.get().getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void settle(BooleanSupplier done) throws InterruptedException {
        // Polls up to 100 rounds, each advancing the main looper 100 ms and sleeping 20 ms of real
        // time so that other threads can post back. A condition that never holds costs 10 s of
        // looper time; a last 100 ms idle runs whatever the final change posted.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    @SuppressWarnings("unchecked")
    private static void setRemoteConfig(String key, String value) throws Exception {
        // Puts the key into the remote config's private values map, so it overrides the default
        // for the rest of this test.
        Field values = FirebaseRemoteConfig.class.getDeclaredField("values");
        values.setAccessible(true);
        ((Map<String, String>) values.get(FirebaseRemoteConfig.getInstance())).put(key, value);
    }

    /**
     * Answers the permission request in progress, as the system's permission screen does.
     */
    private void answer(ShadowActivity shadow, String permission, boolean grant) {
        // Granting first means the app already holds the permission when it handles the result.
        if (grant) {
            shadowOf(app).grantPermissions(permission);
        }
        // The result is delivered for the intent that the permission request started, with the
        // permission names and grant results under the platform's request-permissions extra keys.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{grant
                        ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The launch counts as the last full-screen ad: placements without a waiting interval.
     */
    private void loadInterstitialWithoutInterval() throws Exception {
        // Both placements are enabled with interval 0, so back and the carousel call to action may
        // each show an interstitial at once; the interstitial is then loaded and the looper idled
        // until it is ready.
        setRemoteConfig("ad_config", "{\"backCarousel\": {\"enabled\": true, \"interval\": 0},"
                + " \"carouselCtaClick\": {\"enabled\": true, \"interval\": 0}}");
        MainAdsLoader.getInstance(app).loadInterstitial();
        ShadowLooper.idleMainLooper();
    }

    private void grantAll() {
        // With both runtime permissions and overlay drawing granted, the activity has none of them
        // to request.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_PHONE_STATE);
        ShadowSettings.setCanDrawOverlays(true);
    }

    @Test
    public void showsTheServersCallScreensScrolledToTheExtraAndOffersActivationOnce() throws Exception {
        // The extra scrolls to the item named wave, which is position 2 of the server's three call
        // screens.
        CallscreensCarouselActivity activity = start(new Intent(app, CallscreensCarouselActivity.class)
                .putExtra("extra_scroll_to_item", "wave"));

        assertEquals(3, carousel().getAdapter().getItemCount());
        assertEquals(2, carousel().getCurrentItem());
        assertEquals(View.GONE, activity.findViewById(R.id.loadingContainer).getVisibility());
        assertEquals("Download", ((TextView) activity.findViewById(R.id.downloadTv)).getText().toString());

        // first run without the permissions: the activate sheet, which asks for the first one
        assertTrue(ThemeSettings.isActivateCsDisplayed(app));
        // The sheet is found by its tag; isActivateCsDisplayed, asserted above, is what keeps it
        // from opening again after the restart below.
        Fragment sheet = fragment("ActivateCallscreenBSD");
        sheet.requireView().findViewById(R.id.activate).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        controller.pause().stop().destroy();
        start();
        assertNull(fragment("ActivateCallscreenBSD"));
    }

    @Test
    public void nativeAdFollowsTheSelectionRefreshesAndHidesAtTheClickLimit() throws Exception {
        grantAll();
        CallscreensCarouselActivity activity = start();
        // The container becomes visible once a native ad loads; its first child is kept so a later
        // replacement can be detected.
        settle(() -> adContainer().getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, adContainer().getVisibility());
        View first = adContainer().getChildAt(0);

        // Changing the selection puts a new ad view into the container.
        carousel().scrollToPosition(1);
        settle(() -> adContainer().getChildAt(0) != first);
        View second = adContainer().getChildAt(0);
        assertNotSame(first, second);

        // shown after an impression: replaced once the refresh time has passed
        ShadowLooper.idleMainLooper(refreshMillis(), TimeUnit.MILLISECONDS);
        assertNotSame(second, adContainer().getChildAt(0));

        // and so again after the user has left the screen and come back
        controller.pause().stop().start().resume();
        View third = adContainer().getChildAt(0);
        ShadowLooper.idleMainLooper(refreshMillis(), TimeUnit.MILLISECONDS);
        assertNotSame(third, adContainer().getChildAt(0));

        // Three call-to-action clicks reach the native click limit; on the next resume, the
        // container is made INVISIBLE and emptied.
        for (int i = 0; i < 3; i++) {
            adContainer().getChildAt(0).findViewById(R.id.call_to_action).performClick();
        }
        controller.pause().resume();
        assertEquals(View.INVISIBLE, adContainer().getVisibility());
        assertEquals(0, adContainer().getChildCount());
    }

    private static long refreshMillis() {
        // The refresh delay is read from remote config, so the looper is advanced by exactly that
        // many milliseconds.
        return FirebaseRemoteConfig.getInstance().getLong("native_ad_refresh_millis");
    }

    @Test
    public void noNativeAdWhenNoneLoads() throws Exception {
        // With every ad load failing, settle runs all 100 rounds and the container stays INVISIBLE
        // and empty.
        MobileAds.failLoads = true;
        grantAll();
        start();
        settle(() -> false);
        assertEquals(View.INVISIBLE, adContainer().getVisibility());
        assertEquals(0, adContainer().getChildCount());
    }

    @Test
    public void downloadAfterTheInterstitialUnlocksDownloadsAppliesAndStartsTheService() throws Exception {
        grantAll();
        CallscreensCarouselActivity activity = start();
        loadInterstitialWithoutInterval();

        // The click shows the interstitial at once, counted as one impression at place
        // cs_carousel; the test then waits for the rewarded ad before it uses the unlock sheet.
        activity.findViewById(R.id.downloadTv).performClick();
        assertEquals(1, MainAdsLoader.getInstance(app).getInterstitialLoader().getImpressionCount());
        assertEquals("cs_carousel", ThemeSettings.getCurrInterstPlace(app));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        settle(() -> MainAdsLoader.getInstance(app).getRewardedLoader().isLoaded());

        Fragment unlock = fragment("UnlockApplyCallscreenBSD");
        TextView cta = unlock.requireView().findViewById(R.id.cta);
        assertEquals("Watch a video to unlock", cta.getText().toString());
        cta.performClick();
        // Watching the video unlocks glow, downloads its video file, selects it and enables the
        // call screen, and the activity starts PhoneCallService.
        settle(() -> CallerSettings.isCallscreenEnabled(app));

        assertTrue(ThemeSettings.isUnlockedCs(app, "glow"));
        assertTrue(CallScreenDownloadHelper.getVideoFile(app, "glow").isFile());
        assertEquals("glow", CallerSettings.getSelectedCallscreen(app));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(PhoneCallService.class.getName(), service.getComponent().getClassName());
        // After applying, the button reads Apply and item 0 shows its current mark.
        assertEquals("Apply", ((TextView) activity.findViewById(R.id.downloadTv)).getText().toString());
        assertEquals(View.VISIBLE, carousel().findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.current).getVisibility());
        // the applied dialog, over the session's first-apply dialog
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Because applyCount starts at 0, two dialogs are shown: the applied dialog last and the
        // first-apply dialog just before it.
        assertEquals("glow will show on your next incoming call.", message(dialogs.get(dialogs.size() - 1)));
        assertEquals(app.getString(R.string.ifyoulike), message(dialogs.get(dialogs.size() - 2)));
    }

    @Test
    public void withAdsTheActivateSheetGetsThePermissionsThenHandsTheCallScreenOn() throws Exception {
        // Marking the sheet as already displayed stops it opening at start; with ads on and
        // permissions missing, the download click opens it instead.
        ThemeSettings.setActivateCsDisplayed(app);
        CallscreensCarouselActivity activity = start();
        activity.findViewById(R.id.downloadTv).performClick();
        ShadowLooper.idleMainLooper();

        grantAll();
        // With everything granted before activate is clicked, the activate sheet closes and the
        // unlock sheet takes its place.
        fragment("ActivateCallscreenBSD").requireView().findViewById(R.id.activate).performClick();
        ShadowLooper.idleMainLooper();

        assertNull(fragment("ActivateCallscreenBSD"));
        assertNotNull(fragment("UnlockApplyCallscreenBSD"));
    }

    @Test
    public void withoutAdsThePermissionsAreAskedInTurnThenTheOverlayWatchRestarts() throws Exception {
        // With ads off, the download click asks for the permissions directly: request code 111 for
        // notifications, then 1111 for phone state once the first is answered.
        setRemoteConfig("ads_enabled", "false");
        CallscreensCarouselActivity activity = start();
        ShadowActivity shadow = shadowOf(activity);

        activity.findViewById(R.id.downloadTv).performClick();
        assertEquals(111, shadow.getLastRequestedPermission().requestCode);

        answer(shadow, Manifest.permission.POST_NOTIFICATIONS, true);
        assertEquals(1111, shadow.getLastRequestedPermission().requestCode);
        answer(shadow, Manifest.permission.READ_PHONE_STATE, true);
        // After both grants, the next resume opens the overlay settings for this package with
        // request code 9797.
        controller.pause().resume();
        ShadowActivity.IntentForResult overlay = shadow.getNextStartedActivityForResult();
        assertEquals(9797, overlay.requestCode);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        assertEquals("package:" + app.getPackageName(), overlay.intent.getDataString());

        // Drains the started activities, so the next one seen is the restart.
        while (shadow.getNextStartedActivity() != null) {
            // the permission requests and the overlay settings, seen above
        }
        // Once overlay drawing is allowed, the activity starts itself again with CLEAR_TOP and
        // SINGLE_TOP, found by polling with settle.
        ShadowSettings.setCanDrawOverlays(true);
        settle(() -> shadow.peekNextStartedActivity() != null);
        Intent restart = shadow.getNextStartedActivity();
        assertEquals(CallscreensCarouselActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, restart.getFlags());
    }

    @Test
    public void aPermissionTurnedDownWithARationaleIsExplainedInsteadOfAsked() throws Exception {
        setRemoteConfig("ads_enabled", "false");
        // When a rationale should be shown for notifications, the click opens the explanation
        // dialog instead of requesting anything, and the rationale flag is stored.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        CallscreensCarouselActivity activity = start();

        activity.findViewById(R.id.downloadTv).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(fragment("PostNotificationsDialog") instanceof PostNotificationsPermissionDialog);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(ThemeSettings.isShowNotificationsPermissionRationale(app));
    }

    @Test
    public void backShowsTheInterstitialAndFinishesOnlyOnceItIsClosed() throws Exception {
        CallscreensCarouselActivity activity = start();
        loadInterstitialWithoutInterval();
        LiveData<AdStatus> status = MainAdsLoader.getInstance(app).getInterstitialLoader().getStatusLiveData();
        List<Boolean> finishingWhenShown = new ArrayList<>();
        // Records whether the activity was already finishing at the moment the ad turned SHOWING;
        // it must not be then, but must be finishing once the ad has closed.
        status.observeForever(s -> {
            if (s == AdStatus.SHOWING) finishingWhenShown.add(activity.isFinishing());
        });

        activity.findViewById(R.id.back).performClick();

        assertEquals(1, finishingWhenShown.size());
        assertFalse(finishingWhenShown.get(0));
        assertTrue(activity.isFinishing());
    }
}
