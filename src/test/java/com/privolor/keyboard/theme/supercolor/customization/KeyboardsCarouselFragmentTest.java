/*
 * Exercises the keyboard themes screen end to end under Robolectric. CustomizationActivity is
 * built against a local ContentServer serving stubs/content, and its fragment tagged kb_carousel
 * is driven through clicks, event-bus posts and lifecycle moves. Most waits go through settle,
 * which advances the main looper in 100 ms steps until a condition holds and fails the test after
 * 100 tries; shown, startedPreview, runDownload and open are built on it. setUp resets shared
 * state (the MainAdsLoader instance, remote config defaults, the local-disk theme flag). tearDown
 * undoes the ad failure flag and the Rx hooks, and stops the server, so tests do not leak into
 * each other.
 */
package com.privolor.keyboard.theme.supercolor.customization;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PaintDrawable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.palette.graphics.Palette;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.privolor.keyboard.AppManager;
import com.privolor.keyboard.data.ConfigManager;
import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.settings.UserSettings;
import com.privolor.keyboard.theme.GlobalEventBus;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.ads.MainAdsLoader;
import com.privolor.keyboard.theme.supercolor.settings.AppSettings;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.keyboard.ui.activity.KeyboardPreviewActivity;
import com.privolor.keyboard.ui.fragment.ActivationDialogFragment;
import com.privolor.keyboard.utils.ActivationStep;
import com.privolor.livewallpaper.util.Config;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The keyboard themes screen, CustomizationActivity with its carousel, against the content server
 * stand-in: the catalogue, the Apply/Download button's branches and the sheets it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardsCarouselFragmentTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private ContentServer server;
    /**
     * This is set by open. tearDown closes it only when it is non-null, so a test that destroys
     * the activity itself must null it.
     */
    private ActivityController<CustomizationActivity> controller;

    @Before
    public void setUp() throws Exception {
        // The server serves the files under stubs/content, and pointAppAt makes the app fetch from
        // its URL.
        server = ContentServer.start(new File("stubs/content"));
        server.pointAppAt(app);
        // Creating PicassoProvider starts Picasso, as the provider would be started at app launch
        // on a device.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // MainAdsLoader keeps the application of the test that made it: each test gets its own.
        Field instance = MainAdsLoader.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Passing null as the target sets the static field, so the next getInstance builds a
        // loader for this test's application.
        instance.set(null, null);
        // Remote config starts from the defaults in the XML resource; setRemoteConfig overrides
        // single keys later.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults);
        // Themes come from local disk by default; the tests that need server pages switch this
        // off.
        Config.THEMES_FROM_LOCAL_DISK.set(true);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // The activity is taken through pause, stop and destroy so its lifecycle-bound work
            // ends before the next test.
            controller.pause().stop().destroy();
        }
        MobileAds.failLoads = false;
        RxJavaPlugins.reset();
        server.stop();
    }

    @Test
    public void showsThePairedThemeThenTheServersPagesWithTheAdColouredFromThePreview() throws Exception {
        // Themes are loaded from the server so that paging through its catalogue can be checked.
        Config.THEMES_FROM_LOCAL_DISK.set(false);
        fetchConfig();
        KeyboardsCarouselFragment fragment = open(new Intent());
        DiscreteScrollView carousel = fragment.requireView().findViewById(R.id.carousel);

        // the paired theme first: applied in the keyboard app, without the ad label
        assertEquals(4, carousel.getAdapter().getItemCount());
        assertEquals("Apply", text(fragment, R.id.wallpaper_download));
        assertEquals(View.GONE, fragment.requireView().findViewById(R.id.ad_label).getVisibility());
        // The call-to-action view is looked up by waiting, because it only exists once the native
        // ad has been bound.
        settle(() -> fragment.requireView().findViewById(R.id.call_to_action) != null);
        View cta = fragment.requireView().findViewById(R.id.call_to_action);
        // The ad button's colour must equal the vibrant swatch of the theme's preview PNG.
        // getCurrent is needed because the background is a state-dependent drawable.
        assertEquals(swatch("kb_supercolor"), ((PaintDrawable) cta.getBackground().getCurrent()).getPaint().getColor());
        // Tapping Apply on the already-paired theme opens ForgotApplyKeyboardBSD in the activity's
        // fragment manager, not in the fragment's child manager.
        fragment.requireView().findViewById(R.id.wallpaper_download).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag("ForgotApplyKeyboardBSD"));

        // the last item asks for the next page
        carousel.scrollToPosition(3);
        settle(() -> carousel.getAdapter().getItemCount() == 5);
        assertEquals("Download", text(fragment, R.id.wallpaper_download));
        assertEquals(View.VISIBLE, fragment.requireView().findViewById(R.id.ad_label).getVisibility());
        // the others are the keyboard theme apps in the store (a tap a second at most)
        Thread.sleep(1000);
        fragment.requireView().findViewById(R.id.wallpaper_download).performClick();
        // The store link carries the theme's package and then more query parameters after the "&".
        assertTrue(shadowOf(controller.get()).getNextStartedActivity().getDataString()
                .startsWith("market://details?id=com.privolor.keyboard.theme.sunset&"));
    }

    @Test
    public void aPageWhoseLoadAPauseCancelledIsAskedForAgain() throws Exception {
        Config.THEMES_FROM_LOCAL_DISK.set(false);
        fetchConfig();
        KeyboardsCarouselFragment fragment = open(new Intent());
        DiscreteScrollView carousel = fragment.requireView().findViewById(R.id.carousel);
        // the next page's request waits until the screen pauses and cancels it
        boolean[] asked = new boolean[1];
        // The IO scheduler is replaced by a TestScheduler that is never advanced, so the page
        // request hangs. The flag records that a scheduler was asked for, meaning the request was
        // made.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> {
            asked[0] = true;
            return new TestScheduler();
        });
        carousel.scrollToPosition(3);
        settle(() -> asked[0]);
        // Pausing must cancel the hanging request.
        controller.pause().resume();
        // Resetting restores the real IO scheduler for the retry.
        RxJavaPlugins.reset();

        // Scrolling away and back to the last item triggers the page request again. The idle in
        // between lets the first scroll settle.
        carousel.scrollToPosition(2);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        carousel.scrollToPosition(3);
        // The page arrives on the retry, which shows the cancelled load was not counted as done.
        settle(() -> carousel.getAdapter().getItemCount() == 5);
    }

    @Test
    public void unlocksDownloadsAndAppliesAThemeThenPreviewsItsBackground() throws Exception {
        activateKeyboard();
        // Marking the activation sheet as already displayed keeps it from opening on startup (see
        // activationSheetShowsOnceOnStartup).
        ThemeSettings.setActivateKbDisplayed(app);
        allowFullscreenAds();
        // The interstitial is preloaded so that the first tap can show it.
        MainAdsLoader.getInstance(app).loadInterstitial();
        fetchConfig();
        KeyboardsCarouselFragment fragment = open(new Intent());
        assertEquals("Download", text(fragment, R.id.wallpaper_download));

        // an interstitial first, then the unlock sheet
        fragment.requireView().findViewById(R.id.wallpaper_download).performClick();
        // Exactly one interstitial was counted before the unlock sheet appeared.
        assertEquals(1, ThemeSettings.getInterstImpressionsThisSession(app));
        DialogFragment sheet = shown(fragment, "UnlockApplyKeyboardBSD");
        assertEquals("OK", text(sheet, R.id.cta));
        assertEquals(View.VISIBLE, sheet.requireView().findViewById(R.id.rewarded_ad_icon).getVisibility());

        // the reward ad covers the screen; coming back unlocks and downloads
        sheet.requireView().findViewById(R.id.cta).performClick();
        // Pause then resume stands for the reward ad covering the activity and returning to it.
        controller.pause().resume();
        runDownload(() -> "Apply".equals(text(sheet, R.id.cta)));
        assertTrue(ThemeSettings.isUnlockedKb(app, "com.privolor.keyboard.theme.supercolor"));

        // The sheet's button now reads Apply, and tapping it starts the apply wait and then the
        // preview.
        sheet.requireView().findViewById(R.id.cta).performClick();
        assertNotNull(shown(fragment, "ApplyKeyboardWaitDialog"));
        assertEquals("Apply", text(fragment, R.id.wallpaper_download));
        // This waits for an activity start with a component and asserts that it is
        // KeyboardPreviewActivity.
        Intent preview = startedPreview();
        assertEquals("com.privolor.keyboard.theme.supercolor", preview.getStringExtra("packageName"));
        assertEquals("supercolor", AppManager.getInstance(app).getCurrentThemeShortname());

        KeyboardPreviewActivity previewActivity = Robolectric.buildActivity(KeyboardPreviewActivity.class, preview).setup().get();
        BitmapDrawable background = (BitmapDrawable) ((android.widget.ImageView) previewActivity.findViewById(R.id.bgImage)).getDrawable();
        // One pixel of the preview background is compared with a fixed colour to show the theme's
        // background was loaded.
        assertEquals(0xFFA08000, background.getBitmap().getPixel(10, 10));

        // back from the preview, the paired live wallpaper is offered
        shadowOf(controller.get()).receiveResult(preview, android.app.Activity.RESULT_CANCELED, null);
        // After the preview result comes back, the wallpaper sheet is shown.
        assertNotNull(shown(fragment, "ForgotApplyWallpaperBSD"));
    }

    @Test
    public void withoutAdsTheThemeUnlocksAnywayAndNoNativeAdShows() throws Exception {
        // With this flag set, every ad load fails.
        MobileAds.failLoads = true;
        activateKeyboard();
        ThemeSettings.setActivateKbDisplayed(app);
        KeyboardsCarouselFragment fragment = open(new Intent());
        DiscreteScrollView carousel = fragment.requireView().findViewById(R.id.carousel);
        // the first theme's video plays: its ad would come now
        settle(() -> carousel.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.previewImage)
                .getVisibility() == View.GONE);
        // With ad loads failing, the native ad container stays INVISIBLE rather than showing.
        assertEquals(View.INVISIBLE, fragment.requireView().findViewById(R.id.wallpaper_native_ad_container).getVisibility());

        fragment.requireView().findViewById(R.id.wallpaper_download).performClick();
        DialogFragment sheet = shown(fragment, "UnlockApplyKeyboardBSD");
        // With no reward ad available, the tap must still unlock the theme and start the download.
        sheet.requireView().findViewById(R.id.cta).performClick();
        runDownload(() -> "Apply".equals(text(sheet, R.id.cta)));
    }

    @Test
    public void downloadSheetAppliesOnOpenAndReportsAFailedDownload() throws Exception {
        activateKeyboard();
        // With unlock_apply off, the extra_apply_keyboard extra opens the download sheet directly,
        // without an unlock step.
        setRemoteConfig("unlock_apply_enabled", "false");
        KeyboardsCarouselFragment fragment = open(new Intent().putExtra("extra_apply_keyboard", true));

        DialogFragment sheet = shown(fragment, "DownloadKeyboardBSD");
        // The download is run, then the test waits until the sheet's native ad shows, at which
        // point progress must read 100%.
        runDownload(() -> sheet.requireView().findViewById(R.id.native_ad_container).getVisibility() == View.VISIBLE);
        assertEquals("100%", text(sheet, R.id.progress_text));
        assertEquals("Download complete", text(sheet, R.id.title));
        assertEquals("com.privolor.keyboard.theme.neon", startedPreview().getStringExtra("packageName"));

        // The keyboard CDN is pointed at a path the server lacks, so the next download fails.
        AppSettings.setResCdnKeyboard(app, server.getUrl() + "missing/");
        DiscreteScrollView carousel = fragment.requireView().findViewById(R.id.carousel);
        carousel.scrollToPosition(1);
        // Scrolling to the second theme puts a not-yet-downloaded theme under the button.
        settle(() -> "Download".equals(text(fragment, R.id.wallpaper_download)));
        fragment.requireView().findViewById(R.id.wallpaper_download).performClick();
        // A failed download must surface as a "Download error" toast.
        runDownload(() -> "Download error".equals(ShadowToast.getTextOfLatestToast()));

        // downloaded but still locked: the unlock sheet asks for the reward ad
        setRemoteConfig("unlock_apply_enabled", "true");
        // Posting NavigateToUnlockApplyTheme on the bus opens the unlock sheet for a theme that is
        // already downloaded.
        GlobalEventBus.getInstance().post(new ActivationStep.NavigateToUnlockApplyTheme("com.privolor.keyboard.theme.neon"));
        DialogFragment unlock = shown(fragment, "UnlockApplyKeyboardBSD");
        assertEquals("OK", text(unlock, R.id.cta));
        assertEquals(View.VISIBLE, unlock.requireView().findViewById(R.id.rewarded_ad_icon).getVisibility());
    }

    @Test
    public void anInactiveKeyboardIsSetUpFirstThenTheThemeGoesOn() throws Exception {
        ThemeSettings.setActivateKbDisplayed(app);
        KeyboardsCarouselFragment fragment = open(new Intent());
        // The keyboard is not enabled, so tapping the button opens the activation sheet instead of
        // unlocking.
        fragment.requireView().findViewById(R.id.wallpaper_download).performClick();
        assertNotNull(shown(fragment, "ActivateKeyboardBSD"));

        activateKeyboard();
        // The input-method-changed broadcast makes the screen move on. The activation sheet is
        // removed and the unlock sheet takes its place.
        app.sendBroadcast(new Intent(Intent.ACTION_INPUT_METHOD_CHANGED));
        assertNotNull(shown(fragment, "UnlockApplyKeyboardBSD"));
        assertNull(fragment.getChildFragmentManager().findFragmentByTag("ActivateKeyboardBSD"));
    }

    @Test
    public void activationSheetShowsOnceOnStartup() throws Exception {
        // The first open with default settings shows the activation sheet on its own.
        assertNotNull(shown(open(new Intent()), "ActivateKeyboardBSD"));
        controller.pause().stop().destroy();
        // A fresh activity does not show the sheet again, so the shown state is stored outside the
        // activity.
        KeyboardsCarouselFragment second = open(new Intent());
        assertNull(second.getChildFragmentManager().findFragmentByTag("ActivateKeyboardBSD"));
    }

    @Test
    public void switchingToAThemeWithTheKeyboardDisabledAsksOnceToEnableIt() throws Exception {
        ThemeSettings.setActivateKbDisplayed(app);
        KeyboardsCarouselFragment fragment = open(new Intent());
        // The keyboard was never activated, so switching theme must ask for it through
        // ActivationDialogFragment.
        GlobalEventBus.getInstance().post(new ActivationStep.SwitchTheme("com.privolor.keyboard.theme.neon"));
        DialogFragment dialog = shown(fragment, "ActivationDialog");
        assertTrue(dialog instanceof ActivationDialogFragment);
        dialog.dismiss();
        settle(() -> fragment.getChildFragmentManager().findFragmentByTag("ActivationDialog") == null);

        // a retry (coming back from the settings) does not ask again
        controller.pause().resume();
        GlobalEventBus.getInstance().post(new ActivationStep.SwitchTheme("com.privolor.keyboard.theme.neon"));
        // A second of looper time passes, which is enough for the dialog to have come back if it
        // were going to.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(fragment.getChildFragmentManager().findFragmentByTag("ActivationDialog"));
    }

    @Test
    public void leavingDuringTheApplyWaitClosesWithoutAPreview() throws Exception {
        activateKeyboard();
        ThemeSettings.setActivateKbDisplayed(app);
        KeyboardsCarouselFragment fragment = open(new Intent());
        // The keyboard is active here, so switching theme goes straight to the apply wait dialog.
        GlobalEventBus.getInstance().post(new ActivationStep.SwitchTheme("com.privolor.keyboard.theme.neon"));
        assertNotNull(shown(fragment, "ApplyKeyboardWaitDialog"));
        // A reference is kept because the controller is nulled below but the activity's started
        // intents are still read.
        CustomizationActivity activity = controller.get();
        controller.pause().stop().destroy();
        // Nulling the controller stops tearDown from destroying the activity a second time.
        controller = null;
        // Four seconds of looper time let any delayed work from the wait run; no preview may start
        // after destroy.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backShowsTheInterstitialFirstOrLeavesAtOnceWithoutOne() throws Exception {
        ThemeSettings.setActivateKbDisplayed(app);
        allowFullscreenAds();
        MainAdsLoader.getInstance(app).loadInterstitial();
        open(new Intent());
        // With an interstitial loaded, Back shows it first and the activity only finishes
        // afterwards.
        controller.get().onBackPressed();
        settle(() -> controller.get().isFinishing());
        assertEquals(1, ThemeSettings.getInterstImpressionsThisSession(app));

        // The second half opens a new activity with ad loads failing, so no interstitial is
        // available.
        MobileAds.failLoads = true;
        allowFullscreenAds();
        open(new Intent());
        controller.get().onBackPressed();
        // Without an interstitial, Back finishes at once and the impression count stays at 1.
        assertTrue(controller.get().isFinishing());
        assertEquals(1, ThemeSettings.getInterstImpressionsThisSession(app));
    }

    /** Past the startup check and the last full-screen ad's interval. */
    private void allowFullscreenAds() {
        // UserSettings.setEnabled marks the user as past the startup check.
        UserSettings.setEnabled(app, true);
        // A zero timestamp puts the last full-screen ad at the epoch, so the minimum interval has
        // always passed.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("key_pref_interstitial_timestamp", 0).commit();
    }

    private void fetchConfig() throws InterruptedException {
        // The callback is ignored; readiness is judged by the saved ConfigResponse becoming
        // non-empty.
        ConfigManager.get().onAvailableRequest(app, config -> { });
        settle(() -> !ConfigResponse.load(app).isEmpty());
    }

    private KeyboardsCarouselFragment open(Intent intent) throws InterruptedException {
        intent.setClass(app, CustomizationActivity.class);
        // setup() takes the activity through create, start and resume to visible.
        controller = Robolectric.buildActivity(CustomizationActivity.class, intent).setup();
        // The screen counts as open once the carousel fragment exists and its download button is
        // shown.
        settle(() -> fragment() != null && fragment().requireView().findViewById(R.id.wallpaper_download).isShown());
        return fragment();
    }

    private KeyboardsCarouselFragment fragment() {
        return (KeyboardsCarouselFragment) controller.get().getSupportFragmentManager().findFragmentByTag("kb_carousel");
    }

    /**
     * This looks in the host's child fragment manager, where the screen's sheets and dialogs are
     * added.
     */
    private DialogFragment shown(Fragment host, String tag) throws InterruptedException {
        settle(() -> host.getChildFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) host.getChildFragmentManager().findFragmentByTag(tag);
    }

    private Intent startedPreview() throws InterruptedException {
        // peek leaves the intent queued while it is checked. Started intents without a component,
        // such as store links, do not satisfy the wait.
        settle(() -> shadowOf(controller.get()).peekNextStartedActivity() != null
                && shadowOf(controller.get()).peekNextStartedActivity().getComponent() != null);
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(KeyboardPreviewActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void activateKeyboard() {
        // The enabled input-method list is made to contain this app's keyboard.
        shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE)).setEnabledInputMethodInfoList(
                Collections.singletonList(new InputMethodInfo(app.getPackageName(), "Keyboard", "Keyboard", null)));
        // This app's keyboard also becomes the default input method, so the app sees it as both
        // enabled and selected.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                app.getPackageName() + "/.Keyboard");
    }

    @SuppressWarnings("unchecked")
    private static void setRemoteConfig(String key, String value) throws Exception {
        // This writes straight into the instance's private values map, so the override applies
        // without a fetch.
        Field values = FirebaseRemoteConfig.class.getDeclaredField("values");
        values.setAccessible(true);
        ((Map<String, String>) values.get(FirebaseRemoteConfig.getInstance())).put(key, value);
    }

    /**
     * The colour is taken from the same preview PNG the server serves; this throws if the palette
     * finds no vibrant swatch.
     */
    private static int swatch(String preview) {
        return Palette.from(BitmapFactory.decodeFile("stubs/content/previews/" + preview + ".png")).generate()
                .getVibrantSwatch().getRgb();
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.requireView().findViewById(id)).getText().toString();
    }

    /** Runs the download service that the app started, as Android would, until done. */
    private void runDownload(BooleanSupplier done) throws InterruptedException {
        settle(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        // getNextStartedService consumes the intent, so each call handles one started download.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The service is built with the app's own intent, then created and sent one start command
        // with flags 0 and start id 1.
        Robolectric.buildService(com.privolor.livewallpaper.inappcontent.DownloadPackageService.class, service)
                .create().startCommand(0, 1);
        settle(done);
    }

    /** Lets app time pass until done, which must come. */
    private static void settle(BooleanSupplier done) throws InterruptedException {
        // Each round advances the looper 100 ms and sleeps 20 ms of real time for background
        // threads. At most 100 rounds run, about 10 s of looper time.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // The final check turns a timeout into a test failure.
        assertTrue(done.getAsBoolean());
        // One more idle lets work posted in response to the condition run before the caller
        // asserts.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }
}
