/*
 * Robolectric tests of the application object, each starting from a new MainAdsLoader singleton
 * that is cleared by reflection and from the remote config defaults in the app's XML resource. The
 * tests drive an activity through lifecycle steps and idle the main looper so that posted and
 * delayed work runs. One test checks startup state and that a bus event makes a theme folder count
 * as installed. One checks that a preloaded app-open ad is shown on returning to the foreground.
 * One checks that a notification appears exactly sixty seconds after leaving. Remote config values
 * are written straight into the instance's private map.
 */
package com.privolor.keyboard.theme.supercolor;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.privolor.keyboard.ApkStatusListener;
import com.privolor.keyboard.InstalledAppRepository;
import com.privolor.keyboard.settings.UserSettings;
import com.privolor.keyboard.theme.GlobalEventBus;
import com.privolor.keyboard.theme.supercolor.ads.MainAdsLoader;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.keyboard.ui.activity.EnableKeyboardActivity;
import com.yariksoffice.lingver.Lingver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Application: its setup, its bus handlers, the app-open ad on coming back and the reminder
 * after leaving.
 */
@RunWith(RobolectricTestRunner.class)
public class WaveAppTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Nulling the singleton makes the next getInstance build a loader for this test's
        // application, so its impression counts start at zero.
        Field loaders = MainAdsLoader.class.getDeclaredField("instance");
        loaders.setAccessible(true);
        loaders.set(null, null);
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults);
    }

    @After
    public void tearDown() throws Exception {
        // Only the reminder test sets split_variant; removing it keeps that variant from reaching
        // other tests that read the same config instance.
        remoteConfig().remove("split_variant");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> remoteConfig() throws Exception {
        // Reads the instance's private values map by reflection, so a key put there takes the
        // place of its default without any fetch.
        Field values = FirebaseRemoteConfig.class.getDeclaredField("values");
        values.setAccessible(true);
        return (Map<String, String>) values.get(FirebaseRemoteConfig.getInstance());
    }

    @Test
    public void startsWithItsSettingsAndRefreshesInstalledThemesOnBusEvents() {
        assertTrue(app instanceof WaveApp);
        assertEquals("en", Lingver.getInstance().getLocale().getLanguage());
        assertFalse(UserSettings.isEnabled(app));

        // mkdirs returning true also shows that the folder did not exist before; the test expects
        // a folder named neon under themes to count as the package ending in .neon.
        assertTrue(new File(app.getFilesDir(), "themes/neon").mkdirs());
        assertFalse(InstalledAppRepository.isInstalled("com.privolor.keyboard.theme.neon"));
        // The folder is not seen until NewThemeDownloaded is posted, as the assert above shows;
        // the post makes the repository pick it up.
        GlobalEventBus.getInstance().post(new ApkStatusListener.NewThemeDownloaded());
        assertTrue(InstalledAppRepository.isInstalled("com.privolor.keyboard.theme.neon"));
    }

    @Test
    public void comingBackToTheForegroundShowsTheAppOpenAd() {
        // The ad is loaded and the looper idled first so that it is ready before the activity
        // starts; the first foreground from setup must not count an impression.
        MainAdsLoader.getInstance(app).getAppOpenAdLoader().load();
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<EnableKeyboardActivity> controller = Robolectric.buildActivity(EnableKeyboardActivity.class).setup();
        assertEquals(0, MainAdsLoader.getInstance(app).getAppOpenAdLoader().getImpressionCount());

        // pause, stop, restart and resume send the app to the background and back again; only this
        // return shows the ad, which takes the count from 0 to 1.
        controller.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, MainAdsLoader.getInstance(app).getAppOpenAdLoader().getImpressionCount());
    }

    @Test
    public void aReminderFollowsSixtySecondsAfterLeaving() throws Exception {
        // The variant exit_c and the main-screen-seen flag are the conditions set up before the
        // activity is paused and stopped.
        remoteConfig().put("split_variant", "exit_c");
        ThemeSettings.setMainScreenSeen(app, true);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Robolectric.buildActivity(EnableKeyboardActivity.class).setup().pause().stop();

        // After 59 s of main-looper time nothing is shown yet; one more second reaches the 60 s
        // delay, and exactly one notification appears.
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        // The notification's content intent carries the action that opens the set-keyboard screen.
        assertEquals("action_open_set_keyboard_screen", shadowOf(shown.get(0).contentIntent).getSavedIntent()
                .getStringExtra("extra_local_notification_action"));
        // The flag records that this reminder has been shown.
        assertTrue(ThemeSettings.isNotifRemindWallpaperShown(app));
    }
}
