/*
 * Exercises the home screen of a started Main end to end: its buttons, drawer, dialogs and bottom
 * sheets, and the launch extras, deferred deeplinks, notifications and install referrer it
 * handles, checking the screen or store link each one starts. setUp starts the process and content
 * server through MainTest and registers an activity in the Play Store package that takes market
 * and https VIEW intents, so store links resolve. startHome marks the language and onboarding
 * screens as shown and runs Main through startup. setRemoteConfig writes straight into
 * FirebaseRemoteConfig's values map, and tearDown reloads the bundled defaults after every test.
 * Each interaction is followed by MainTest.settle, and the intents Main started are read from its
 * shadow queue.
 */
package com.privolor.keyboard.theme.supercolor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.TextView;

import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.privolor.keyboard.data.ThemeAttrib;
import com.privolor.keyboard.theme.supercolor.ads.MainAdsLoader;
import com.privolor.keyboard.theme.supercolor.callscreen.CallscreensCarouselActivity;
import com.privolor.keyboard.theme.supercolor.customization.CustomizationActivity;
import com.privolor.keyboard.theme.supercolor.help.HelpActivity;
import com.privolor.keyboard.theme.supercolor.helper.ThemeUtils;
import com.privolor.keyboard.theme.supercolor.helper.stats.SessionStats;
import com.privolor.keyboard.theme.supercolor.morethemes.MoreThemesActivity;
import com.privolor.keyboard.theme.supercolor.reward.RewardItem;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettingsActivity;
import com.privolor.keyboard.theme.supercolor.test.MainControlPanel;
import com.privolor.keyboard.theme.supercolor.wallpaper.ForgotApplyWallpaperBSD;
import com.privolor.keyboard.theme.supercolor.wallpaper.WallpaperActivity;
import com.privolor.keyboard.theme.supercolor.wavenotifications.model.WaveNotification;
import com.privolor.keyboard.theme.utils.Constants;
import com.privolor.keyboard.theme.utils.GDPRHelper;
import com.privolor.keyboard.theme.utils.ModuleHelper;
import com.privolor.livewallpaper.WallpaperPlaybackManager;
import com.privolor.livewallpaper.data.AppAttrib;
import com.privolor.server.ContentServer;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import io.reactivex.plugins.RxJavaPlugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen's actions, from the running Main: its buttons, drawer, dialogs and sheets, the
 * launch extras and deeplinks it handles, and where each one leads.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private Application app;
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = MainTest.startProcess(app);
        Robolectric.setupContentProvider(PicassoProvider.class);
        // as on a phone, the store opens links
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        // startActivity resolves implicit intents as if they carried CATEGORY_DEFAULT, so the
        // filter needs it to match store links.
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("market");
        links.addDataScheme("https");
        installApp("com.android.vending", links);
    }

    @After
    public void tearDown() {
        // Defaults are set again so that values put by setRemoteConfig do not reach the next test.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults);
        RxJavaPlugins.reset();
        server.stop();
    }

    /**
     * Main launched with the intent, up to the home screen; what it started on the way is kept.
     */
    private ActivityController<Main> startHome(Intent intent) throws InterruptedException {
        SessionStats.markLanguageScreenShown(app);
        SessionStats.markOnboardingShown(app);
        // setClass makes the caller's intent explicit for Main and keeps its extras; it changes
        // and returns that same intent.
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class, intent.setClass(app, Main.class)).setup();
        MainTest.finishStartup(controller);
        return controller;
    }

    private Main startHome() throws InterruptedException {
        Main main = startHome(new Intent()).get();
        // The queue of started activities is cleared, so each later read sees only what the test
        // itself triggered.
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    /**
     * An installed app whose activity takes the intents of the filter.
     */
    private void installApp(String packageName, IntentFilter filter) throws Exception {
        // The activity is named packageName + ".Main"; addActivityIfNotPresent leaves an existing
        // entry as it is.
        ComponentName activity = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    private void installKeyboardApp() throws Exception {
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The keyboard app is registered as launchable, which is what the rating notification and
        // jumpToWaveKeyboard tests rely on.
        installApp(Constants.KEYBOARD_PACKAGE_NAME, launcher);
    }

    @SuppressWarnings("unchecked")
    private static void setRemoteConfig(String key, String value) throws Exception {
        // The private field named values is read by reflection and the key is put into that
        // instance's map. The value holds for reads after this call until tearDown sets the
        // defaults again.
        Field values = FirebaseRemoteConfig.class.getDeclaredField("values");
        values.setAccessible(true);
        ((Map<String, String>) values.get(FirebaseRemoteConfig.getInstance())).put(key, value);
    }

    /**
     * A home button tap; taps closer than two seconds apart count once.
     */
    private static Intent tap(Activity activity, int id) throws InterruptedException {
        // 2100 ms clears the two-second window between taps with 100 ms to spare, so every tap
        // counts.
        Thread.sleep(2100);
        activity.findViewById(id).performClick();
        MainTest.settle(1);
        // Returns null when the tap started nothing, as in the premium split test.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertOpens(Class<?> screen, Intent started) {
        // The screen's simple name is the failure message when nothing was started.
        assertNotNull(screen.getSimpleName(), started);
        assertEquals(screen.getName(), started.getComponent().getClassName());
    }

    private static Fragment shown(Main main, String tag) throws InterruptedException {
        MainTest.settle(1);
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void click(Fragment fragment, int id) {
        fragment.requireView().findViewById(id).performClick();
    }

    @Test
    public void homeButtonsOpenTheirScreens() throws Exception {
        Main main = startHome();

        Intent keyboards = tap(main, R.id.set_keyboard);
        assertOpens(CustomizationActivity.class, keyboards);
        // The fallback is true, so false means the button set the extra to false.
        assertFalse(keyboards.getBooleanExtra("extra_apply_keyboard", true));
        Intent best = tap(main, R.id.set_best_live_wallpaper);
        assertOpens(WallpaperActivity.class, best);
        assertTrue(best.getBooleanExtra("extra_show_best_wallpapers", false));
        Intent keyboardThemes = tap(main, R.id.set_keyboard_theme);
        assertOpens(MoreThemesActivity.class, keyboardThemes);
        assertTrue(keyboardThemes.getBooleanExtra("extra_use_kb_Carousel_content", false));
        assertOpens(MoreThemesActivity.class, tap(main, R.id.more_themes));
        assertOpens(CallscreensCarouselActivity.class, tap(main, R.id.main_btn_callscreens));
        // The premium button opens a link whose data contains the premium app package from
        // resources.
        assertTrue(tap(main, R.id.best_theme_parent).getDataString().contains(app.getString(R.string.premium_app_package)));
    }

    @Test
    public void aHomeButtonShowsAnInterstitialOnTheWayUntilTheSessionCap() throws Exception {
        Main main = startHome();
        // An interval of 0 lets every home button click qualify for an interstitial on time alone.
        setRemoteConfig("ad_config", "{\"homeBtnClick\": {\"enabled\": true, \"interval\": 0}}");
        // An interstitial is loaded up front, so one is ready when the first tap comes.
        MainAdsLoader.getInstance(app).loadInterstitial();
        MainTest.settle(1);

        assertTrue(tap(main, R.id.set_wallpaper).getBooleanExtra("extra_show_interstitial", false));
        // Three recorded interstitial clicks reach the session cap, so the next tap goes without
        // one.
        ThemeSettings.setInterstitialAdsClicks(app, 3);
        assertFalse(tap(main, R.id.set_wallpaper).getBooleanExtra("extra_show_interstitial", true));
    }

    @Test
    public void googleDeferredDeeplinksSetTheWallpaperAndRerouteTheHomeButtons() throws Exception {
        // Deferred deeplinks are read from this preferences file under the key deeplink.
        SharedPreferences deeplinks = app.getSharedPreferences("google.analytics.deferred.deeplink.prefs", 0);
        deeplinks.edit().putString("deeplink", "https://play.example/?type=lw&lw_shortname=snow").commit();
        Main main = startHome();
        // The lw_shortname value from the deeplink's query is stored in ThemeSettings.
        assertEquals("snow", ThemeSettings.getDeeplinkLwShortname(app));

        // a call screens deeplink that arrives later
        deeplinks.edit().putString("deeplink", "https://play.example/?type=cs").commit();
        // After the call screens deeplink is stored, the premium button's text reads
        // keyboard_themes.
        assertEquals(app.getString(R.string.keyboard_themes), ((TextView) main.findViewById(R.id.best_theme_text)).getText().toString());
        // Two ads_deeplink events are expected by now, with both deeplinks stored.
        assertEquals(2, MainTest.countLogs("event ads_deeplink"));
        // The set wallpaper button now opens the call screens, and the premium button opens more
        // themes instead of the store.
        assertOpens(CallscreensCarouselActivity.class, tap(main, R.id.set_wallpaper));
        assertOpens(MoreThemesActivity.class, tap(main, R.id.best_theme_parent));
        main.findViewById(R.id.animatedCallScreen).performClick();
        MainTest.settle(1);
        // The animated call screen starts a VIEW intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void rateThemeAsksForARatingOnlineAndForTheInternetOffline() throws Exception {
        Main main = startHome();

        main.findViewById(R.id.rate_theme).performClick();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.rateapp), shadowOf(rate).getTitle().toString());
        // The positive button opens this app's own store page.
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainTest.settle(1);
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());

        // With no active network, the same button shows the internet message instead of the rating
        // dialog.
        shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        main.findViewById(R.id.rate_theme).performClick();
        assertEquals(app.getString(R.string.you_need_internet),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void theDailyChestsOpenAChestAndAskBeforeLeavingOneUnopened() throws Exception {
        // A chest marked seen is saved before launch, so the home screen has one to offer.
        RewardItem ready = new RewardItem();
        ready.seen = true;
        ThemeSettings.saveRewardItems(app, new ArrayList<>(Collections.singletonList(ready)));
        Main main = startHome();

        main.findViewById(R.id.main_btn_daily_reward).performClick();
        // Closing with a chest unopened first asks through RewardChestsWarnLeave, and yes there
        // closes the chests dialog too.
        click(shown(main, "RewardChestsDialog"), R.id.chests_close);
        click(shown(main, "RewardChestsWarnLeave"), R.id.btnYes);
        assertNull(shown(main, "RewardChestsDialog"));

        // The reward group is a second way into the same dialog.
        main.findViewById(R.id.main_reward_group).performClick();
        Fragment chests = shown(main, "RewardChestsDialog");
        ViewGroup list = chests.requireView().findViewById(R.id.chests);
        // Opening the first chest saves it as claimed and disables its view, after which close
        // needs no warning.
        list.getChildAt(0).performClick();
        assertTrue(((RewardItem) ThemeSettings.readRewardItems(app).get(0)).claimed);
        assertFalse(list.getChildAt(0).isEnabled());
        click(chests, R.id.chests_close);
        assertNull(shown(main, "RewardChestsDialog"));
    }

    @Test
    public void theDrawerOpensEachOfItsScreens() throws Exception {
        Main main = startHome();
        main.findViewById(R.id.ic_drawer_menu).performClick();
        assertNotNull(shown(main, "DrawerBSD"));

        int[] entries = {R.id.drawer_settings, R.id.drawer_help, R.id.drawer_more_themes, R.id.drawer_keyboard_themes,
                R.id.drawer_premium_app};
        Class<?>[] screens = {ThemeSettingsActivity.class, HelpActivity.class, MoreThemesActivity.class,
                MoreThemesActivity.class, null};
        for (int i = 0; i < entries.length; i++) {
            // A drawer entry closes the drawer, so from the second entry on it is shown again
            // under the same tag.
            if (i > 0) {
                new DrawerBSD().show(main.getSupportFragmentManager(), "DrawerBSD");
            }
            click(shown(main, "DrawerBSD"), entries[i]);
            MainTest.settle(1);
            Intent started = shadowOf(main).getNextStartedActivity();
            // The premium entry has no screen class; its store link is checked for kbt_premium
            // instead.
            if (screens[i] != null) {
                assertOpens(screens[i], started);
            } else {
                assertTrue(started.getDataString().contains("kbt_premium"));
            }
        }
    }

    @Test
    public void settingsShowMyDataWhereTrackingIsSwitchedOff() throws Exception {
        // With DE as the country code, the my data section shows DE in its location.
        GDPRHelper.setCountryCode(app, "DE");
        ThemeSettingsActivity settings = Robolectric.buildActivity(ThemeSettingsActivity.class).setup().get();
        settings.findViewById(R.id.my_data).performClick();
        MainTest.settle(1);

        assertEquals(1, MainTest.countLogs("event screen_settings"));
        assertTrue(((TextView) settings.findViewById(R.id.my_data_location)).getText().toString().contains("DE"));
        // Tracking starts on, and the tracking row switches it off.
        assertTrue(GDPRHelper.isDataTrackingEnabled(app));
        settings.findViewById(R.id.my_data_tracking).performClick();
        assertFalse(GDPRHelper.isDataTrackingEnabled(app));
        // Back from the my data view returns to SettingsFragment with its view in place.
        settings.onBackPressed();
        MainTest.settle(1);
        assertNotNull(settings.getSupportFragmentManager().findFragmentByTag("SettingsFragment").getView());
    }

    @Test
    public void theLogoTappedSevenTimesOpensTheControlPanel() throws Exception {
        Main main = startHome();
        // Seven logo taps in a row, with no delay between them, open the control panel.
        for (int i = 0; i < 7; i++) {
            main.findViewById(R.id.main_icon).performClick();
        }
        Intent started = shadowOf(main).getNextStartedActivity();
        assertOpens(MainControlPanel.class, started);

        // The panel is started with the very intent that Main started.
        Activity panel = Robolectric.buildActivity(MainControlPanel.class, started).setup().get();
        ((TextView) panel.findViewById(R.id.control_first_setting)).setText("a");
        panel.findViewById(R.id.control_save).performClick();
        // Save stores the typed text as the first dev setting and finishes the panel.
        assertEquals("a", WaveApp.getFirstDevSetting());
        assertTrue(panel.isFinishing());
    }

    @Test
    public void moreThemesListsTheServersThemesAndOpensTheirStorePagesOrLeavesOffline() throws Exception {
        // Without the extra, the list shows the more themes content, galaxy first as in
        // ServerApiTest.moreThemes.
        Activity more = Robolectric.buildActivity(MoreThemesActivity.class).setup().get();
        MainTest.settle(1);
        ListView list = more.findViewById(R.id.more_themes_list);
        assertEquals("galaxy", ((ThemeAttrib) list.getItemAtPosition(0)).shortname);
        // Clicking position 0 opens the store page of the galaxy package.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(shadowOf(more).getNextStartedActivity().getDataString()
                .startsWith("market://details?id=com.privolor.keyboard.theme.galaxy"));

        // The extra switches the list to keyboard content, which starts with neon as the kb page
        // does.
        Intent keyboards = new Intent(app, MoreThemesActivity.class).putExtra("extra_use_kb_Carousel_content", true);
        more = Robolectric.buildActivity(MoreThemesActivity.class, keyboards).setup().get();
        MainTest.settle(1);
        assertEquals("neon", ((ThemeAttrib) ((ListView) more.findViewById(R.id.more_themes_list)).getItemAtPosition(0)).shortname);

        // With the server stopped, the screen shows the internet toast and finishes.
        server.stop();
        more = Robolectric.buildActivity(MoreThemesActivity.class).setup().get();
        MainTest.settle(1);
        assertEquals(app.getString(R.string.you_need_internet), ShadowToast.getTextOfLatestToast());
        assertTrue(more.isFinishing());
    }

    @Test
    public void backPagesTheOnboardingThenOffersTheKeyboardBeforeLeaving() throws Exception {
        // Only the language screen is marked as shown, so Main starts on the onboarding.
        SessionStats.markLanguageScreenShown(app);
        Main main = MainTest.finishStartup(Robolectric.buildActivity(Main.class).setup());
        TextView next = main.findViewById(R.id.onboardingNextTv);
        next.performClick();
        MainTest.settle(1);
        // Back from the second onboarding page returns to the first.
        main.onBackPressed();
        MainTest.settle(1);
        assertEquals(app.getString(R.string.onboarding_page_1_title),
                ((TextView) main.findViewById(R.id.onboardingTitle)).getText().toString());
        for (int i = 0; i < 3; i++) {
            next.performClick();
            MainTest.settle(1);
        }

        // At the end of the onboarding, back opens the exit dialog instead of another page.
        main.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.exit_title), shadowOf(exit).getTitle().toString());
        // Positive opens a store link tagged kbt_dialog_exit; a second back brings the dialog
        // again, and negative finishes Main.
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainTest.settle(1);
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().contains("kbt_dialog_exit"));
        main.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        MainTest.settle(1);
        assertTrue(main.isFinishing());
    }

    @Test
    public void theExitLadderRemindsOfTheWallpaperThenOfTheKeyboardAndItsExitLeaves() throws Exception {
        Main main = startHome();
        // exit_b is set after startup and read when back is pressed.
        setRemoteConfig("split_variant", "exit_b");

        main.onBackPressed();
        Fragment wallpaper = shown(main, "ForgotApplyWallpaperBSD");
        // The wallpaper reminder comes first, with case_id 8, and its OK opens the wallpapers
        // scrolled to the paired aurora.
        assertEquals("8", wallpaper.requireArguments().getString("case_id"));
        click(wallpaper, R.id.message_ok);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertOpens(WallpaperActivity.class, started);
        assertEquals("aurora", ((AppAttrib) started.getSerializableExtra("extra_scroll_to_item")).shortname);

        // Recording both the set and the apply wallpaper clicks skips that reminder, so the next
        // back shows the keyboard reminder with case_id 6.
        ThemeSettings.setClickSetWallpaper(app);
        ThemeSettings.setClickApplyWallpaper(app);
        main.onBackPressed();
        Fragment keyboard = shown(main, "ForgotApplyKeyboardBSD");
        assertEquals("6", keyboard.requireArguments().getString("case_id"));
        click(keyboard, R.id.message_cancel);
        MainTest.settle(1);
        assertTrue(main.isFinishing());
    }

    @Test
    public void aWaveNotificationLaunchOpensItsScreenOrShowsItsDialog() throws Exception {
        Gson gson = new Gson();
        // Gson's fromJson reads leniently, so the unquoted names and single quotes parse.
        WaveNotification moreThemes = gson.fromJson("{kind: 'app_screen', actionUrl: 'more_themes', key: 'n1'}", WaveNotification.class);
        // An app_screen notification opens its screen at launch.
        Main main = startHome(new Intent().putExtra("extra_notification_data", moreThemes)).get();
        assertOpens(MoreThemesActivity.class, shadowOf(main).getNextStartedActivity());

        // A kb_theme notification shows a dialog with the subtitle of its en translation, and OK
        // opens the theme's store page.
        WaveNotification theme = gson.fromJson("{kind: 'kb_theme', actionUrl: 'neon', key: 'n2', translations: "
                + "[{language: 'en', title: 'Neon is here', subtitle: 'Glow while you type'}]}", WaveNotification.class);
        main = startHome(new Intent().putExtra("extra_notification_data", theme)).get();
        Fragment dialog = shown(main, "WaveNotificationDialog");
        assertEquals("Glow while you type", ((TextView) dialog.requireView().findViewById(R.id.message_text)).getText().toString());
        click(dialog, R.id.message_ok);
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().startsWith("market://details?id=com.privolor.keyboard.theme.neon"));
        // Three Notification events are expected over both launches together.
        assertEquals(3, MainTest.countLogs("event Notification"));
    }

    @Test
    public void localNotificationsOpenTheKeyboardsOrRemindOfTheWallpaper() throws Exception {
        // Each local notification action leads somewhere different: this one opens the keyboards
        // screen.
        Main main = startHome(new Intent().putExtra("extra_local_notification_action", "action_open_set_keyboard_screen")).get();
        assertOpens(CustomizationActivity.class, shadowOf(main).getNextStartedActivity());

        main = startHome(new Intent().putExtra("extra_local_notification_action", "action_open_remind_lw_exit_popup")).get();
        // The reminder is opened with WALLPAPER_APPLY as its next screen and is logged once.
        assertEquals(ForgotApplyWallpaperBSD.NextScreen.WALLPAPER_APPLY,
                shown(main, "ForgotApplyWallpaperBSD").requireArguments().getSerializable("next_screen"));
        assertEquals(1, MainTest.countLogs("event Notification_Remind_Lw"));
    }

    @Test
    public void theCallScreensExtraOpensTheCallScreens() throws Exception {
        Main main = startHome(new Intent().putExtra("extra_open_call_screen_themes", true)).get();
        assertOpens(CallscreensCarouselActivity.class, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aRewardLaunchOpensTheWallpapersWithTheReward() throws Exception {
        // The reward extra is passed on to the wallpapers screen and logs one Reward_Popup event.
        Main main = startHome(new Intent().putExtra("extra_reward_action", true)).get();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertOpens(WallpaperActivity.class, started);
        assertTrue(started.getBooleanExtra("extra_reward_action", false));
        assertEquals(1, MainTest.countLogs("event Reward_Popup"));
    }

    @Test
    public void theSkipExtraStartsWithoutTheStartupAd() throws Exception {
        SessionStats.markLanguageScreenShown(app);
        SessionStats.markOnboardingShown(app);
        // finishStartup is not used; settle(6) lets startup run, and with the extra no activity
        // was started for a result and the app-open loader records no impression.
        Main main = Robolectric.buildActivity(Main.class, new Intent(app, Main.class).putExtra("extra_skip_startup_ad", true)).setup().get();
        MainTest.settle(6);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals(0, MainAdsLoader.getInstance(app).getAppOpenLoader().getImpressionCount());
        assertTrue(main.findViewById(R.id.set_wallpaper).isShown());
    }

    @Test
    public void theRatingNotificationComesOnceWhileTheKeyboardIsInstalled() throws Exception {
        Main main = startHome();
        // timerTask is run by hand instead of waiting for its timer.
        main.timerTask.run();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Without the keyboard app installed, no notification is posted under id 12345.
        assertNull(shadowOf(notifications).getNotification(12345));

        installKeyboardApp();
        main.timerTask.run();
        Notification rating = shadowOf(notifications).getNotification(12345);
        assertEquals(app.getString(R.string.noti_rate_title), rating.extras.getString(Notification.EXTRA_TITLE));
        // After cancelling, a third run posts nothing, so the notification comes only once.
        notifications.cancelAll();
        main.timerTask.run();
        assertNull(shadowOf(notifications).getNotification(12345));
    }

    @Test
    public void aLiveWallpaperSetIsToldOnReturn() throws Exception {
        ActivityController<Main> controller = startHome(new Intent());
        // An OK result for request 1234 followed by a resume shows the success toast and marks the
        // wallpaper set as default.
        controller.get().onActivityResult(1234, Activity.RESULT_OK, null);
        controller.pause().resume();
        assertEquals(app.getString(R.string.wallpaper_set_success), ShadowToast.getTextOfLatestToast());
        assertEquals("default", WallpaperPlaybackManager.getString(app, "wallpaper_set"));
        assertEquals(1, MainTest.countLogs("event WallpaperSet"));
    }

    @Test
    public void thePremiumAppSplitShowsItsSheetBeforeTheStore() throws Exception {
        Main main = startHome();
        setRemoteConfig("split_variant", "premium_b");
        // Under premium_b the tap starts nothing; the sheet comes first, and its OK opens the
        // kbt_premium link.
        assertNull(tap(main, R.id.best_theme_parent));
        click(shown(main, "PremiumAppDetailBSD"), R.id.message_ok);
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().contains("kbt_premium"));
    }

    @Test
    public void mainsStaticsOpenTheKeyboardAppTheStoreAndTheWallpaperChooser() throws Exception {
        // setAsWallpaper starts a chooser that wraps an ATTACH_DATA intent for the theme's jpg,
        // served through this app's provider.
        Main.setAsWallpaper(app);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("content://" + app.getPackageName() + ".provider/wallpapers/" + ThemeUtils.getShortName() + ".jpg",
                attach.getDataString());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The package name is built from the shortname and opened in the store, with a query that
        // follows an ampersand.
        Main.openPackageOrStore(activity, "neon");
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("market://details?id=com.privolor.keyboard.theme.neon&"));
        installKeyboardApp();
        assertTrue(Main.isPackageInstalled(app, Constants.KEYBOARD_PACKAGE_NAME));
        // Once the app is installed, the keyboard app is launched with this app's package as
        // theme_name.
        Main.jumpToWaveKeyboard(app, "local");
        Intent keyboard = shadowOf(app).getNextStartedActivity();
        assertEquals(Constants.KEYBOARD_PACKAGE_NAME, keyboard.getComponent().getPackageName());
        assertEquals(app.getPackageName(), keyboard.getStringExtra("theme_name"));
    }

    @Test
    public void theInstallReferrerReachesTheTrackerFromThePlayStoreAndFromItsBroadcast() throws Exception {
        // the Play Store and its install referrer service
        PackageInfo store = new PackageInfo();
        // The store package is installed and its referrer service declared, so a bind to the
        // referrer intent can resolve.
        store.packageName = "com.android.vending";
        store.versionCode = 90000000;
        shadowOf(app.getPackageManager()).installPackage(store);
        ComponentName service = new ComponentName(store.packageName, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        // Binding connects to this stub, whose overridden c returns a Bundle holding the referrer
        // string.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(service), service,
                new IGetInstallReferrerService.Stub() {
                    @Override
                    public Bundle c(Bundle request) {
                        Bundle referrer = new Bundle();
                        referrer.putString("install_referrer", "subid=play1&color=red");
                        return referrer;
                    }
                });

        startHome();
        // Startup reads the referrer, stores its color value red and marks it as read.
        assertTrue(ThemeSettings.isInstallReferrerRead(app));
        assertEquals("red", ThemeSettings.getColor(app));
        // A second referrer arrives through the legacy INSTALL_REFERRER broadcast.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "subid=broadcast2"));
        // Tracking is asynchronous, so settle repeats up to 50 times until both subIds arrive;
        // play1 comes before broadcast2.
        for (int i = 0; i < 50 && server.getTrackedSubIds().size() < 2; i++) {
            MainTest.settle(1);
        }
        assertEquals(Arrays.asList("play1", "broadcast2"), server.getTrackedSubIds());
    }

    @Test
    public void featureModulesAreAskedForUntilTheyAreInstalled() throws Exception {
        Main main = startHome();
        // ModuleHelper is tied to Main's lifecycle and reports the libgdx module as missing at
        // first.
        ModuleHelper modules = new ModuleHelper(main, main.getLifecycle());
        assertFalse(modules.isLibgdxModuleInstalled());
        // asked for at start: this device has no Play Store to deliver them
        assertEquals(2, installRequests());

        // Listing both split names in this app's package info makes the modules count as
        // installed, so installFeatureModules adds no new request and the count stays at 2.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).splitNames =
                new String[]{"LibgdxModule", "ResourcesModule"};
        ViewModelProviders.of(main).get(MainViewModel.class).installFeatureModules();
        MainTest.settle(1);
        assertEquals(2, installRequests());
        assertTrue(modules.isLibgdxModuleInstalled());
    }

    private static long installRequests() {
        // Counts MainViewModel log lines starting with "Install request error", one for each
        // failed install request.
        return ShadowLog.getLogsForTag("MainViewModel").stream().filter(log -> log.msg.startsWith("Install request error")).count();
    }
}
