/*
 * Robolectric tests that start the Main activity as a fresh app process would and check where
 * startup lands: the splash and its ad wait, onboarding, the language screen, the home screen and
 * its ad slots, and link parameters. setUp clears process-wide singletons through reflection,
 * makes RxJava io work run on the calling thread and starts a content server from files under
 * stubs/content. tearDown stops that server, clears the ad failure flag and undoes the RxJava
 * hook. Tests go through startMain or finishStartup, which step the main looper with settle and
 * replay a startup interstitial if one was launched. Assertions read views, saved settings and
 * FirebaseAnalytics log lines counted by countLogs.
 */
package com.privolor.keyboard.theme.supercolor;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.privolor.keyboard.theme.supercolor.ads.MainAdsLoader;
import com.privolor.keyboard.theme.supercolor.callscreen.CallerSettings;
import com.privolor.keyboard.theme.supercolor.helper.stats.SessionStats;
import com.privolor.keyboard.theme.supercolor.language.LanguageActivity;
import com.privolor.keyboard.theme.supercolor.reward.RewardItem;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.keyboard.theme.supercolor.wallpaper.WallpaperActivity;
import com.privolor.keyboard.theme.utils.Funnies;
import com.privolor.keyboard.theme.utils.GDPRHelper;
import com.privolor.livewallpaper.util.Config;
import com.privolor.server.ContentServer;
import com.yariksoffice.lingver.Lingver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher as the app starts it: WaveApp, then Main through consent, the splash and its ad
 * wait to the home screen, against the content server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * Fetched in setUp; every settings read and write in the tests goes through this application.
     */
    private Application app;
    /**
     * One server per test, started in setUp and stopped in tearDown.
     */
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Runs before any test builds Main, so Main never reuses an ad loader or view model
        // factory left by the previous test.
        server = startProcess(app);
    }

    /**
     * A new process of the app, its content server started and the overlay permission asked for.
     */
    static ContentServer startProcess(Application app) throws Exception {
        // a new process: no ad loader of an earlier one
        Field loaders = MainAdsLoader.class.getDeclaredField("instance");
        loaders.setAccessible(true);
        // The null receiver is how a static field is set through reflection, leaving no loader for
        // MainAdsLoader to return from the previous test.
        loaders.set(null, null);
        // and no view model factory bound to an earlier application
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        factory.set(null, null);
        // Every io scheduler becomes trampoline, so work subscribed on io runs synchronously on
        // the subscribing thread instead of on a background thread that settle's looper idling
        // would not wait for; RxJavaPlugins.reset in tearDown undoes this.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        // The stubs/content path is relative to the working directory the tests run in, and
        // pointAppAt ties this server to the application before Main is built.
        ContentServer server = ContentServer.start(new File("stubs/content"));
        server.pointAppAt(app);
        // the overlay permission was asked for on an earlier start
        CallerSettings.setAskOverlayPermission(app, false);
        return server;
    }

    @After
    public void tearDown() {
        // failLoads is static, so it is cleared here or a test that set it would carry failing ad
        // loads into the next one.
        MobileAds.failLoads = false;
        RxJavaPlugins.reset();
        server.stop();
    }

    static void settle(long seconds) throws InterruptedException {
        // Each step moves the main looper 100 ms, ten steps per second, so settle(6) runs 60 steps
        // covering 6 s of posted delays; the 5 ms sleep gives other threads, such as the splash
        // poll thread, time to post their work.
        for (int step = 0; step < seconds * 10; step++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
    }

    private Main startMain(boolean onboardingDone) throws InterruptedException {
        // With true, the language screen and onboarding are both recorded as shown, so startup
        // heads for the home screen; with false neither flag is set here and Main chooses what to
        // show.
        if (onboardingDone) {
            SessionStats.markLanguageScreenShown(app);
            SessionStats.markOnboardingShown(app);
        }
        return finishStartup(Robolectric.buildActivity(Main.class, new Intent(app, Main.class)).setup());
    }

    /**
     * The splash's poll thread and the ad loads race: when the startup interstitial won, its screen
     * is run and Main comes back to the front with its result.
     */
    static Main finishStartup(ActivityController<Main> controller) throws InterruptedException {
        // Six seconds outlasts the splash's 5 s timeout, so by now the splash has either timed out
        // or handed over to an ad.
        settle(6);
        Main main = controller.get();
        // Peeking leaves the started activity queued, so a language screen started instead can
        // still be read by the test; only an InterstitialAdActivity is taken off the queue.
        ShadowActivity.IntentForResult next = shadowOf(main).peekNextStartedActivityForResult();
        if (next != null && next.intent.getComponent().getClassName().equals(InterstitialAdActivity.class.getName())) {
            shadowOf(main).getNextStartedActivityForResult();
            // The interstitial is built from the intent Main sent and given a second to set its
            // result.
            InterstitialAdActivity ad = Robolectric.buildActivity(InterstitialAdActivity.class, next.intent).setup().get();
            settle(1);
            // Feeding that result back, then pausing, stopping, restarting and resuming, replays
            // what Main goes through when it returns to the front after the ad.
            shadowOf(main).receiveResult(next.intent, shadowOf(ad).getResultCode(), shadowOf(ad).getResultIntent());
            controller.pause().stop().restart().resume();
            settle(2);
        }
        return main;
    }

    static long countLogs(String text) {
        // Matches by substring, so "event wait_ads_" counts every event whose name starts with it.
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().filter(log -> log.msg.contains(text)).count();
    }

    @Test
    public void startsThroughTheSplashToTheHomeScreen() throws Exception {
        // Onboarding done, so Main should end on the home screen with the loading screen hidden
        // and progress at 100%.
        Main main = startMain(true);

        assertEquals(View.GONE, main.findViewById(R.id.loadingScreen).getVisibility());
        assertEquals("100%", ((TextView) main.findViewById(R.id.main_splash_progress_text)).getText().toString());
        TextView setWallpaper = main.findViewById(R.id.set_wallpaper);
        assertTrue(setWallpaper.isShown());
        assertEquals("Set wallpaper", setWallpaper.getText().toString());
        assertTrue(ThemeSettings.isMainScreenSeen(app));
        assertEquals(View.GONE, main.findViewById(R.id.onboardingSlidesContainer).getVisibility());
        // consent answered at once, the 5 s timeout passed: the splash ran once
        assertEquals(1, countLogs("event wait_ads_"));
        // the geolocation of this install and the remote config defaults
        assertTrue(GDPRHelper.isGeolocalizationFinished(app));
        assertEquals("US", GDPRHelper.getCountryCode(app));
        assertTrue(Config.THEMES_FROM_LOCAL_DISK.isEnabled());
    }

    @Test
    public void theSplashPicksEveryFunnyText() throws Exception {
        Main main = startMain(true);
        // The method is not public, so it is reached by reflection; idling the looper after each
        // call lets any posted text change land before it is read.
        Method show = Main.class.getDeclaredMethod("showRandomFunnyText");
        show.setAccessible(true);
        TextView funny = main.findViewById(R.id.main_splash_progress_funny);
        Set<String> seen = new HashSet<>();
        // 400 draws make it very unlikely that a text picked with even odds is never seen.
        for (int i = 0; i < 400; i++) {
            show.invoke(main);
            shadowOf(Looper.getMainLooper()).idle();
            seen.add(funny.getText().toString());
        }
        Set<String> all = new HashSet<>();
        for (int id : Funnies.texts) {
            all.add(app.getString(id));
        }
        // Equality fails both on a text never shown and on any shown text not in Funnies.texts.
        assertEquals(all, seen);
    }

    @Test
    public void theSplashWaitsForTheStartupAppOpenAndShowsIt() throws Exception {
        // The app-open ad is loaded and the looper idled before failLoads is set, so it is the
        // only ad ready when the splash starts.
        MainAdsLoader.getInstance(app).getAppOpenLoader().load();
        shadowOf(Looper.getMainLooper()).idle();
        // only the app-open ad is there to wait for
        MobileAds.failLoads = true;

        Main main = startMain(true);

        // One success event and one impression mean the splash waited for that ad and showed it
        // rather than timing out.
        assertEquals(1, countLogs("event wait_ads_success_time_seconds"));
        assertEquals(1, MainAdsLoader.getInstance(app).getAppOpenLoader().getImpressionCount());
        assertTrue(main.findViewById(R.id.set_wallpaper).isShown());
    }

    @Test
    public void theHomeNativeAdShowsOnceAdsAreReady() throws Exception {
        Main main = startMain(true);

        View nativeSlot = main.findViewById(R.id.main_native_ad_button);
        assertEquals(View.VISIBLE, nativeSlot.getVisibility());
        // The slot holds exactly one child once startup has finished.
        assertEquals(1, ((android.view.ViewGroup) nativeSlot).getChildCount());
    }

    @Test
    public void withoutAdsTheSplashTimesOutToAnEmptyNativeSlot() throws Exception {
        // Set before Main starts, so no ad loads during the splash and it can only time out.
        MobileAds.failLoads = true;
        Main main = startMain(true);

        assertEquals(1, countLogs("event wait_ads_timeout"));
        assertTrue(main.findViewById(R.id.set_wallpaper).isShown());
        // Without an ad the native slot has no children.
        assertEquals(0, ((android.view.ViewGroup) main.findViewById(R.id.main_native_ad_button)).getChildCount());
    }

    @Test
    public void onboardingPagesShowWhenDue() throws Exception {
        // Only the language screen is marked, so onboarding alone is due.
        SessionStats.markLanguageScreenShown(app);
        Main main = startMain(false);

        View pages = main.findViewById(R.id.onboardingSlidesContainer);
        TextView title = main.findViewById(R.id.onboardingTitle);
        TextView next = main.findViewById(R.id.onboardingNextTv);
        assertEquals(View.VISIBLE, pages.getVisibility());
        assertEquals(app.getString(R.string.onboarding_page_1_title), title.getText().toString());
        // Each click advances one page and settle(1) lets it land; by the third page the button
        // reads the get-started text, and one more click hides the pages and records onboarding as
        // shown.
        next.performClick();
        settle(1);
        assertEquals(app.getString(R.string.onboarding_page_2_title), title.getText().toString());
        next.performClick();
        settle(1);
        assertEquals(app.getString(R.string.onboarding_get_started), next.getText().toString());
        next.performClick();
        settle(1);
        assertEquals(View.GONE, pages.getVisibility());
        assertTrue(SessionStats.isOnboardingShown(app));
    }

    @Test
    public void theLanguageScreenComesFirstOnAFreshInstall() throws Exception {
        // Neither flag is marked, so Main should start the language screen for a result.
        Main main = startMain(false);

        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LanguageActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(107, started.requestCode);

        LanguageActivity language = Robolectric.buildActivity(LanguageActivity.class, started.intent).setup().get();
        ListView list = language.findViewById(R.id.language_list);
        // Position 1 is the second row, which the assertion below expects to be Spanish; the
        // screen sets the locale, RESULT_OK, and finishes.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("es", Lingver.getInstance().getLocale().getLanguage());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(language).getResultCode());
        assertTrue(language.isFinishing());
        // Lingver is a process-wide singleton, so the locale is put back to en after the check.
        Lingver.getInstance().setLocale(app, "en");
    }

    @Test
    public void setWallpaperOpensTheWallpaperScreen() throws Exception {
        Main main = startMain(true);
        // Startup may have queued activities; clearing them makes the next started one the screen
        // the click opens.
        shadowOf(main).clearNextStartedActivities();

        main.findViewById(R.id.set_wallpaper).performClick();
        settle(1);

        Intent started = shadowOf(main).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(WallpaperActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(ThemeSettings.isClickSetWallpaper(app));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theDailyRewardBadgeShowsAnUnclaimedReward() throws Exception {
        RewardItem reward = new RewardItem();
        // A reward saved before Main starts, for the badge below to reflect.
        reward.seen = true;
        ThemeSettings.saveRewardItems(app, Collections.singletonList(reward));
        SessionStats.markLanguageScreenShown(app);
        SessionStats.markOnboardingShown(app);
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        finishStartup(controller);
        Field values = FirebaseRemoteConfig.class.getDeclaredField("values");
        values.setAccessible(true);
        ((Map<String, String>) values.get(FirebaseRemoteConfig.getInstance())).put("split_variant", "02_b");
        try {
            controller.pause().resume();
            assertEquals(View.VISIBLE, controller.get().findViewById(R.id.main_reward_group).getVisibility());
            assertEquals(View.VISIBLE, controller.get().findViewById(R.id.main_reward_badge).getVisibility());
        } finally {
            ((Map<String, String>) values.get(FirebaseRemoteConfig.getInstance())).remove("split_variant");
        }
    }

    @Test
    public void aFacebookAppLinkSetsTheKeyboardAppWhoseStoreListingTheDownloadPageOpens() throws Exception {
        SessionStats.markLanguageScreenShown(app);
        SessionStats.markOnboardingShown(app);
        // keyboardapp names the keyboard package, while firstbutton, mainfeature and color are
        // each expected to be saved in ThemeSettings.
        Uri link = Uri.parse("https://example.com/?keyboardapp=com.example.keyboard&firstbutton=lw&mainfeature=lw&color=red");
        Main main = finishStartup(Robolectric.buildActivity(Main.class, new Intent(app, Main.class).setData(link)).setup());

        assertEquals("lw", ThemeSettings.getFirstButton(app));
        assertTrue(ThemeSettings.isLwMainFeature(app));
        assertEquals("red", ThemeSettings.getColor(app));
        assertEquals(1, countLogs("event test_deeplink"));
        // as on a phone, the store opens links
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Main");
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("https");
        // Registering the store with an https VIEW filter gives the test package manager an
        // activity for such links.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, links);
        shadowOf(main).clearNextStartedActivities();
        // The started page must be the store listing for the package from the link's keyboardapp
        // parameter, with a referrer appended.
        Main.openKeyboardDownloadPage(main);
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString()
                .startsWith("https://play.google.com/store/apps/details?id=com.example.keyboard&referrer="));
    }
}
