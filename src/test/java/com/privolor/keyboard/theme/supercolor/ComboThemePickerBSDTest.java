/*
 * Opens the combo picker from the pack button of a fully started Main. It checks the picker's
 * three pages (wallpaper, keyboard and call screen), their tabs, the screen each page opens, how
 * the picker reacts when parts get applied, and that a closed picker no longer reacts to native ad
 * results. setUp starts the process and content server through MainTest and marks the language and
 * onboarding screens as shown, so Main reaches home. openFromHome keeps the activity controller in
 * a field, so later steps can pause and resume Main or read what it started. tearDown resets
 * RxJava and stops the server.
 */
package com.privolor.keyboard.theme.supercolor;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.privolor.keyboard.data.ThemeAttrib;
import com.privolor.keyboard.theme.supercolor.ads.AdConfigHelper;
import com.privolor.keyboard.theme.supercolor.ads.AdmobNativeBufferedLoader;
import com.privolor.keyboard.theme.supercolor.ads.MainAdsLoader;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResult;
import com.privolor.keyboard.theme.supercolor.callscreen.CallerSettings;
import com.privolor.keyboard.theme.supercolor.callscreen.CallscreensCarouselActivity;
import com.privolor.keyboard.theme.supercolor.customization.CustomizationActivity;
import com.privolor.keyboard.theme.supercolor.helper.stats.SessionStats;
import com.privolor.keyboard.theme.supercolor.wallpaper.WallpaperActivity;
import com.privolor.keyboard.theme.ui.combo.ComboThemePickerBSD;
import com.privolor.keyboard.utils.ThemeDownloadHelper;
import com.privolor.livewallpaper.WallpaperPlaybackManager;
import com.privolor.livewallpaper.data.AppAttrib;
import com.privolor.livewallpaper.data.WallpaperDiskManager;
import com.privolor.livewallpaper.data.WallpapersRepository;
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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import io.reactivex.observers.TestObserver;
import io.reactivex.plugins.RxJavaPlugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The combo picker (ui.combo) as a user reaches it: the home screen's pack button, with the wallpaper,
 * keyboard and call screen that the content server stand-in's config pairs with the app.
 */
@RunWith(RobolectricTestRunner.class)
public class ComboThemePickerBSDTest {
    /**
     * Expected tab text colours: SELECTED on the tab of the current page, UNSELECTED on the other
     * two.
     */
    private static final int SELECTED = 0xFF1E1E1E;
    private static final int UNSELECTED = 0xFF808080;

    private final Application app = RuntimeEnvironment.getApplication();
    private ContentServer server;
    private ActivityController<Main> controller;

    @Before
    public void setUp() throws Exception {
        server = MainTest.startProcess(app);
        // Picasso's content provider is set up explicitly before any image is loaded.
        Robolectric.setupContentProvider(PicassoProvider.class);
        SessionStats.markLanguageScreenShown(app);
        SessionStats.markOnboardingShown(app);
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
        server.stop();
    }

    @Test
    public void homeOpensThePackWhoseThreePagesSwipeWithTheirTabs() throws Exception {
        ComboThemePickerBSD picker = openFromHome();
        DiscreteScrollView pages = picker.requireView().findViewById(R.id.rvThemes);

        assertTrue(picker.getDialog().isShowing());
        // One page each, in order, for the wallpaper, the keyboard and the call screen.
        assertEquals(3, pages.getAdapter().getItemCount());
        assertEquals(0, pages.getCurrentItem());
        assertTabs(picker, SELECTED, UNSELECTED, UNSELECTED);
        // with the native ad under the pages
        assertEquals(View.VISIBLE, picker.requireView().findViewById(R.id.adContainer).getVisibility());

        // a swipe goes on to the keyboard, a tab tap to the call screen
        pages.fling(4000, 0);
        settle();
        assertEquals(1, pages.getCurrentItem());
        assertTabs(picker, UNSELECTED, SELECTED, UNSELECTED);
        picker.requireView().findViewById(R.id.tab3).performClick();
        settle();
        assertEquals(2, pages.getCurrentItem());
        assertTabs(picker, UNSELECTED, UNSELECTED, SELECTED);
    }

    @Test
    public void eachPageOpensItsScreenScrolledToThePacksItem() throws Exception {
        ComboThemePickerBSD picker = openFromHome();
        DiscreteScrollView pages = picker.requireView().findViewById(R.id.rvThemes);

        tapPage(pages, 0);
        // getNextStartedActivity pops the oldest intent Main started; openFromHome clears the
        // queue, so this is the tap's own intent.
        Intent wallpaper = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(WallpaperActivity.class.getName(), wallpaper.getComponent().getClassName());
        // Each intent carries the paired item from the server config: aurora, supercolor and glow,
        // the same values ServerApiTest reads from that config.
        assertEquals("aurora", ((AppAttrib) wallpaper.getSerializableExtra("extra_scroll_to_item")).shortname);

        tapPage(pages, 1);
        Intent keyboard = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(CustomizationActivity.class.getName(), keyboard.getComponent().getClassName());
        assertEquals("supercolor", ((ThemeAttrib) keyboard.getSerializableExtra("extra_scroll_to_item")).shortname);
        // Both fallbacks are true, so false shows that the picker set the extras to false rather
        // than leaving them out.
        assertFalse(keyboard.getBooleanExtra("extra_apply_keyboard", true));
        assertFalse(keyboard.getBooleanExtra("extra_show_interstitial", true));

        tapPage(pages, 2);
        Intent callscreen = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(CallscreensCarouselActivity.class.getName(), callscreen.getComponent().getClassName());
        assertEquals("glow", callscreen.getStringExtra("extra_scroll_to_item"));
    }

    @Test
    public void opensOnTheFirstPartNotAppliedAndClosesOnceAllThreeAre() throws Exception {
        // Applying the wallpaper before the picker opens makes it start on page 1, the first part
        // that is not yet applied.
        applyWallpaper();
        ComboThemePickerBSD picker = openFromHome();
        DiscreteScrollView pages = picker.requireView().findViewById(R.id.rvThemes);

        assertEquals(1, pages.getCurrentItem());
        assertEquals(View.VISIBLE, pages.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.iconApplied).getVisibility());
        assertEquals(View.GONE, pages.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.iconApplied).getVisibility());
        // an applied part opens nothing
        tapPage(pages, 0);
        // Tapping the page of an already applied part starts nothing, so the queue stays empty.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        // the keyboard is applied elsewhere: the picker shows it on its return, and stays
        applyKeyboard();
        // Pausing and resuming brings Main back to the foreground, which is when the picker
        // rereads what is applied.
        controller.pause().resume();
        settle();
        assertEquals(View.VISIBLE, pages.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.iconApplied).getVisibility());
        assertTrue(picker.isAdded());

        // Once the call screen is enabled and set to glow, all three parts are applied and the
        // picker removes itself.
        CallerSettings.setCallscreenEnabled(app, true);
        CallerSettings.setCurrentCallscreen(app, "glow");
        controller.pause().resume();
        settle();
        assertFalse(picker.isAdded());
    }

    @Test
    public void aClosedPickerNeitherRefreshesNorShowsAds() throws Exception {
        ComboThemePickerBSD picker = openFromHome();
        AdmobNativeBufferedLoader loader = MainAdsLoader.getInstance(app).getNativeLoader();
        picker.requireView().findViewById(R.id.btnClose).performClick();
        settle();
        assertFalse(picker.isAdded());

        // test() subscribes to the loader's results; held counts the results already delivered, so
        // a refresh after one refresh interval would raise the count.
        TestObserver<NativeAdResult> ads = loader.getResult().test();
        int held = ads.values().size();
        ShadowLooper.idleMainLooper(AdConfigHelper.getNativeAdRefreshMillis(), TimeUnit.MILLISECONDS);
        assertEquals(held, ads.values().size());

        // Logs are cleared so that only output from the manual reload is checked, and none of it
        // may come from the picker's tag.
        ShadowLog.clear();
        loader.reload();
        settle();
        assertTrue(ShadowLog.getLogsForTag("ComboThemePickerBSD").isEmpty());
    }

    private ComboThemePickerBSD openFromHome() throws InterruptedException {
        // Main is built with an explicit intent and carried through startup by
        // MainTest.finishStartup.
        controller = Robolectric.buildActivity(Main.class, new Intent(app, Main.class)).setup();
        MainTest.finishStartup(controller);
        // Intents started during startup are dropped, so later getNextStartedActivity calls see
        // only what the picker starts.
        shadowOf(controller.get()).clearNextStartedActivities();
        View button = controller.get().findViewById(R.id.main_btn_combo);
        // isShown also requires every ancestor to be visible, so the button must really be on the
        // home screen.
        assertTrue(button.isShown());
        button.performClick();
        settle();
        // Returns null if the click added no fragment under this tag.
        return (ComboThemePickerBSD) controller.get().getSupportFragmentManager()
                .findFragmentByTag("ComboThemePickerBSD");
    }

    private void tapPage(DiscreteScrollView pages, int position) throws InterruptedException {
        // The page is scrolled into place first, because findViewHolderForAdapterPosition returns
        // null for a position that is not laid out.
        pages.scrollToPosition(position);
        settle();
        pages.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * colors are given in tab order, one for each of the three tabs; passing fewer throws
     * ArrayIndexOutOfBoundsException.
     */
    private void assertTabs(ComboThemePickerBSD picker, int... colors) {
        int[] tabs = {R.id.tab1, R.id.tab2, R.id.tab3};
        for (int i = 0; i < tabs.length; i++) {
            assertEquals(colors[i], ((TextView) picker.requireView().findViewById(tabs[i])).getCurrentTextColor());
        }
    }

    /**
     * The wallpaper counts as applied through a package directory for aurora under
     * downloadedThemes and the shortname and set values in the playback store. mkdirs returns
     * false when the directory already exists, so leftovers from an earlier run fail the assert.
     */
    private void applyWallpaper() {
        WallpapersRepository.get().setContext(app);
        assertTrue(new File(WallpaperDiskManager.getAppsDir(app, "downloadedThemes/"),
                "com.privolor.livewallpaper.aurora").mkdirs());
        WallpaperPlaybackManager.putString(app, "wallpaper_shortname", "aurora");
        WallpaperPlaybackManager.putString(app, "wallpaper_set", "default");
    }

    /**
     * The keyboard counts as applied when this app's input method is enabled and is the default,
     * and the current theme is the package that getPackageName derives from the paired shortname
     * supercolor.
     */
    private void applyKeyboard() {
        shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE)).setEnabledInputMethodInfoList(
                Collections.singletonList(new InputMethodInfo(app.getPackageName(), "Keyboard", "Keyboard", null)));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                app.getPackageName() + "/.Keyboard");
        ThemeAttrib paired = new ThemeAttrib();
        paired.shortname = "supercolor";
        new ThemeDownloadHelper(app).setCurrentTheme(paired.getPackageName());
    }

    /**
     * Every interaction in this class waits through MainTest.settle(1) before its result is
     * checked.
     */
    private static void settle() throws InterruptedException {
        MainTest.settle(1);
    }
}
