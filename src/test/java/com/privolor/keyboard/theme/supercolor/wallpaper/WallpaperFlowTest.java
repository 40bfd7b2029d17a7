/*
 * Runs the live wallpaper screens end to end under Robolectric, with most tests building a
 * WallpaperActivity and then polling with settle until the state they assert is reached. setUp
 * gives every test a new ContentServer that serves stubs/content, clears the static instances that
 * hold an application, and reinstalls the app's package info with the renderer split. tearDown
 * shuts the activity held in controller, resets MobileAds.failLoads and stops the server. settle
 * is the shared clock: it advances the main looper, runs any DownloadPackageService the app
 * started, and sleeps real time so the server and background threads can progress.
 */
package com.privolor.keyboard.theme.supercolor.wallpaper;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.PaintDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.palette.graphics.Palette;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.MobileAds;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.privolor.keyboard.settings.UserSettings;
import com.privolor.keyboard.theme.GlobalEventBus;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.ads.AdConfigHelper;
import com.privolor.keyboard.theme.supercolor.ads.MainAdsLoader;
import com.privolor.keyboard.theme.supercolor.helper.AppContentHelper;
import com.privolor.keyboard.theme.supercolor.settings.AppSettings;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.livewallpaper.WallpaperPlaybackManager;
import com.privolor.livewallpaper.data.AppAttrib;
import com.privolor.livewallpaper.events.OnApplyPackage;
import com.privolor.livewallpaper.events.OpenMoreLiveWallpapersEvent;
import com.privolor.livewallpaper.helper.SimpleDialog;
import com.privolor.livewallpaper.helper.UnlockWithVideoDialog;
import com.privolor.livewallpaper.inappcontent.DownloadPackageService;
import com.privolor.livewallpaper.inappcontent.DownloadQueue;
import com.privolor.livewallpaper.libgdx.LibgdxPreviewFragment;
import com.privolor.livewallpaper.wallpaperpreview.WallpaperPreviewFragment;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The live wallpaper screens as the app joins them, against the content server stand-in: the
 * carousel, the download, the preview with its effects, the unlocks and the set.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperFlowTest.ShadowReviewManagerFactory.class,
        instrumentedPackages = "com.google.android.play.core.review")
public class WallpaperFlowTest {
    /**
     * Package of the wallpaper most tests use; it also names its folder under downloadedThemes.
     */
    private static final String AURORA = "com.privolor.livewallpaper.aurora";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Created in setUp and stopped in tearDown, so no server outlives its test.
     */
    private ContentServer server;
    /**
     * Replaced by start, by the first test and by recreate; tearDown shuts only the last one, so a
     * test that starts a second activity must destroy the first itself.
     */
    private ActivityController<WallpaperActivity> controller;

    /**
     * The Play Store's review service can't be had here: the library's own fake answers.
     */
    @Implements(ReviewManagerFactory.class)
    public static class ShadowReviewManagerFactory {
        /**
         * Robolectric swaps this in for ReviewManagerFactory.create, which it can only do because
         * the class's package is listed in instrumentedPackages above.
         */
        @Implementation
        public static ReviewManager create(Context context) {
            return new FakeReviewManager(context);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Served from the same folder that the preview colour check and openPreview read files
        // from.
        server = ContentServer.start(new File("stubs/content"));
        // Done before any screen starts, so the first catalogue request already goes to this
        // server.
        server.pointAppAt(app);
        // Picasso reads its context from this provider, and the provider is created here by hand.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Defaults from XML apply until remoteConfig writes a value over them.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults);
        // singletons that keep the application of the test that made them: each test gets its own
        for (Field instance : new Field[]{MainAdsLoader.class.getDeclaredField("instance"),
                ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance")}) {
            // The fields are private static, so access is opened before they are set to null; the
            // next getInstance then builds a new one on this test's application.
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Cleared in the same way, so the queue opens its preferences again for this application.
        DownloadQueue.sharedPreferences = null;
        // as after the startup ad, past the last full-screen ad's interval
        UserSettings.setEnabled(app, true);
        // commit writes at once, before the activity reads it; a timestamp of 0 lies far enough
        // back that any interval has passed.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("key_pref_interstitial_timestamp", 0).commit();
        // the app was installed with its renderer split (the renderer stand-in is in the build)
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES
                    | PackageManager.GET_PROVIDERS | PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS);
        // The app checks this split to tell whether the renderer module is installed; the test on
        // applying without it sets the list to null.
        info.splitNames = new String[]{"LibgdxModule"};
        // Replaces the package manager's record, so later lookups see the split list above.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @After
    public void tearDown() {
        // Null when a test, such as the SimpleDialog one, never builds a WallpaperActivity.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Static and set by the test whose ads fail to load, so it is reset for the tests that
        // follow.
        MobileAds.failLoads = false;
        server.stop();
    }

    @Test
    public void downloadPreviewUnlockEffectsAndSetTheWallpaper() throws Exception {
        // asked to show an interstitial that isn't loaded yet, the screen loads one
        controller = Robolectric.buildActivity(WallpaperActivity.class, new Intent(app, WallpaperActivity.class)
                .putExtra("extra_show_interstitial", true)).setup();
        WallpaperActivity activity = controller.get();
        RecyclerView carousel = activity.findViewById(R.id.carousel);
        TextView cta = activity.findViewById(R.id.wallpaper_download);
        // Both checks are needed: the count shows the catalogue has loaded, and the shown button
        // shows the first item has been bound.
        settle(() -> carousel.getAdapter().getItemCount() == 3 && cta.isShown());
        // The first wallpaper is not on disk yet, so the button offers to unlock it.
        assertEquals(activity.getString(R.string.unlock), cta.getText().toString());
        // the native ad's call to action takes the colour of the shown wallpaper's preview
        settle(() -> activity.findViewById(R.id.call_to_action) != null);
        // The expected colour is worked out separately, from the same preview file, as Palette's
        // dominant swatch.
        int previewColour = Palette.from(BitmapFactory.decodeFile("stubs/content/previews/lw_aurora.png")).generate()
                .getDominantSwatch().getRgb();
        // getCurrent picks the drawable for the background's present state, which is expected to
        // be a PaintDrawable.
        assertEquals(previewColour, ((PaintDrawable) activity.findViewById(R.id.call_to_action).getBackground()
                .getCurrent()).getPaint().getColor());

        // Loaded because of extra_show_interstitial, before the download button is tapped.
        assertTrue(MainAdsLoader.getInstance(app).isInterstitialReady());

        // not on disk: after the interstitial, the download sheet fetches the package
        cta.performClick();
        // The placement is stored when the tap happens, before any sheet opens.
        assertEquals("lw_carousel", ThemeSettings.getCurrInterstPlace(app));
        // Waiting first for the sheet to open keeps the next check from passing before the
        // download has even begun.
        settle(() -> fragment(activity.getSupportFragmentManager(), "DownloadThemeDialogBSD") != null);
        settle(() -> fragment(activity.getSupportFragmentManager(), "DownloadThemeDialogBSD") == null
                && cta.getText().toString().equals(activity.getString(R.string.apply)));
        // The package is unzipped into downloadedThemes/<package>, with its movie at the top
        // level.
        assertTrue(new File(app.getFilesDir(), "downloadedThemes/" + AURORA + "/movie.mp4").isFile());

        // on disk: the preview opens with the renderer
        Thread.sleep(1100); // the button takes one click a second
        cta.performClick();
        // With the package on disk, the same button now replaces the carousel with the preview.
        settle(() -> content(activity) instanceof WallpaperPreviewFragment);
        WallpaperPreviewFragment preview = (WallpaperPreviewFragment) content(activity);
        // The renderer and the unlock and apply dialogs are all children of the preview, not of
        // the activity.
        FragmentManager previewFragments = preview.getChildFragmentManager();
        RecyclerView overlays = activity.findViewById(R.id.rvOverlayVFX);
        settle(() -> overlays.getAdapter().getItemCount() == 3);
        LibgdxPreviewFragment renderer = (LibgdxPreviewFragment) previewFragments.findFragmentByTag("LibgdxNestableFragment");
        // A drawable on the renderer's view shows that a first frame has been drawn.
        settle(() -> ((ImageView) renderer.requireView()).getDrawable() != null);

        // a premium effect: unlocked with a video, then downloaded and played
        overlays.findViewHolderForAdapterPosition(2).itemView.performClick();
        // Position 2 in the overlay list is the premium effect, so tapping it opens the unlock
        // dialog and not the download.
        settle(() -> fragment(previewFragments, "UnlockWithVideoDialog") != null);
        UnlockWithVideoDialog unlockDialog = (UnlockWithVideoDialog) fragment(previewFragments, "UnlockWithVideoDialog");
        unlockDialog.getView().findViewById(R.id.btnPositive).performClick();
        idle(100);
        controller.pause().resume(); // the ad's screen comes and goes
        // The overlay only reaches the renderer after the reward and the effect's download, hence
        // the wait and not an immediate check.
        settle(() -> "sparkles".equals(renderer.getBackgroundParticles().name));
        // Effects are stored under vfx/overlay/<name> in the files directory.
        assertTrue(renderer.getBackgroundParticles().particleFile.endsWith("vfx/overlay/sparkles/sparkles.p"));

        // apply: the wallpaper is unlocked with a video, then set through the apply sheet
        activity.findViewById(R.id.apply_wallpaper_top).performClick();
        settle(() -> fragment(previewFragments, "UnlockWallpaperBSD") != null);
        // The sheet's button changes its job: the first tap unlocks with a video, and once its
        // text reads apply the next tap opens ApplyLwBSD.
        UnlockWallpaperBSD unlockSheet = (UnlockWallpaperBSD) fragment(previewFragments, "UnlockWallpaperBSD");
        TextView sheetCta = unlockSheet.getView().findViewById(R.id.cta);
        sheetCta.performClick();
        idle(100);
        controller.pause().resume();
        settle(() -> sheetCta.getText().toString().equals(activity.getString(R.string.apply)));
        sheetCta.performClick();
        settle(() -> fragment(previewFragments, "ApplyLwBSD") != null);
        fragment(previewFragments, "ApplyLwBSD").getView().findViewById(R.id.cta).performClick();
        // Lets the apply sheet start the wallpaper chooser before the intent is read.
        idle(100);

        // Taking the next started intent also removes it, so the later check on the request code
        // sees only the intent that follows.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.getAction());
        ComponentName service = chooser.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
        // No live wallpaper of the app is set yet, so the default service is offered first.
        assertEquals("com.privolor.livewallpaper.DefaultLiveWallpaperService", service.getClassName());
        assertEquals("aurora", WallpaperPlaybackManager.getString(app, "wallpaper_shortname"));
        // The chosen effects are saved next to the package; no touch effect was picked, so touch
        // stays none.
        assertEquals("{\"overlay\":\"sparkles\",\"touch\":\"none\"}", read("downloadedThemes/" + AURORA + "/vfx_config.json"));

        // the set: recorded, the preview leaves, the success toast, the review asked for once
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        // Runs the result handling that the activity posts.
        idle(100);
        // The set is recorded only after RESULT_OK comes back.
        assertEquals("default", WallpaperPlaybackManager.getString(app, "wallpaper_set"));
        assertTrue(content(activity) instanceof WallpapersCarouselFragment);
        assertEquals(activity.getString(R.string.wallpaper_set_success), ShadowToast.getTextOfLatestToast());
        assertTrue(ThemeSettings.isRateUsDialogSeen(app));
        // After a successful set the activity shows ForgotApplyKeyboardBSD as well.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("ForgotApplyKeyboardBSD") != null);

        // the default service is set now: the next set goes to the alternate one
        GlobalEventBus.getInstance().post(new OnApplyPackage(AURORA));
        // The main looper is not run between the post and this check, so the chooser must be
        // started inside the post itself.
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(4321, next.requestCode);
        // A second RESULT_OK records the alternate service as the one that is now set.
        shadowOf(activity).receiveResult(next.intent, Activity.RESULT_OK, null);
        assertEquals("alternate", WallpaperPlaybackManager.getString(app, "wallpaper_set"));
    }

    @Test
    public void carouselPutsTheDeeplinkedAndPairedWallpapersFirstAndAppliesTheOneShown() throws Exception {
        // Three wallpapers in the plain list, two of them also in the best list.
        AppContentHelper.getInstance().saveLiveWallpapers(app, Arrays.asList(item("lava"), item("rain"), item("snow")));
        AppContentHelper.getInstance().saveBestLiveWallpapers(app, Arrays.asList(item("lava"), item("rain")));
        // The paired wallpaper arrives inside the stored config response as JSON, built with Gson
        // from the same kind of item.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_key_config_response", "{\"pairedLW\": " + new Gson().toJson(item("aurora")) + "}").commit();
        // Rain is the deeplinked wallpaper, so it should move to the front.
        ThemeSettings.setDeeplinkLwShortname(app, "rain");

        // the deeplinked one first, the paired one next; the screen opens on its scroll target
        WallpaperActivity activity = start(new Intent(app, WallpaperActivity.class).putExtra("extra_scroll_to_item", item("snow")));
        RecyclerView carousel = activity.findViewById(R.id.carousel);
        // Four items: lava, rain and snow plus the paired aurora, with rain moved to the front and
        // not counted twice.
        assertEquals(4, carousel.getAdapter().getItemCount());
        // Read first, before any scroll, so -1 still gives the item the screen opened on, snow
        // from extra_scroll_to_item.
        assertEquals("com.privolor.livewallpaper.snow", ctaPackage(activity, -1));
        assertEquals("com.privolor.livewallpaper.rain", ctaPackage(activity, 0));
        assertEquals("com.privolor.livewallpaper.aurora", ctaPackage(activity, 1));
        // Shut before the second start replaces controller, which tearDown would otherwise never
        // reach.
        controller.pause().stop().destroy();

        // the best ones go without the paired one
        WallpaperActivity best = start(new Intent(app, WallpaperActivity.class).putExtra("extra_show_best_wallpapers", true));
        // Only lava and rain from the best list; the paired one is left out.
        assertEquals(2, ((RecyclerView) best.findViewById(R.id.carousel)).getAdapter().getItemCount());
    }

    @Test
    public void premiumGoesToTheOfferAndDirectApplyDownloadsBehindThePreviewBackedByInterstitials() throws Exception {
        AppAttrib premium = item("lava");
        // The first item is marked premium, so its download button should lead to the offer
        // dialog.
        premium.isPremium = 1;
        AppContentHelper.getInstance().saveLiveWallpapers(app, Arrays.asList(premium, item("rain")));
        WallpaperActivity activity = start(new Intent(app, WallpaperActivity.class));
        WallpapersCarouselFragment carousel = (WallpapersCarouselFragment) content(activity);
        activity.findViewById(R.id.wallpaper_download).performClick();
        // The dialog belongs to the carousel fragment's child manager, not to the activity's.
        settle(() -> fragment(carousel.getChildFragmentManager(), "PremiumWallpaperDialog") != null);
        ((DialogFragment) carousel.getChildFragmentManager().findFragmentByTag("PremiumWallpaperDialog")).dismiss();

        // direct apply: the preview downloads the wallpaper behind its progress screen
        remoteConfig("direct_apply_enabled", "true");
        // Position 1 is rain, which is not premium.
        DiscreteScrollView items = activity.findViewById(R.id.carousel);
        items.scrollToPosition(1);
        settle(() -> items.getCurrentItem() == 1 && activity.findViewById(R.id.wallpaper_download).isShown());
        Thread.sleep(1100);
        // With direct_apply_enabled true, this tap opens the preview and not the download sheet.
        activity.findViewById(R.id.wallpaper_download).performClick();
        settle(() -> content(activity) instanceof WallpaperPreviewFragment);
        View progress = activity.findViewById(R.id.download_progress_container);
        TextView percentage = activity.findViewById(R.id.download_percentage);
        // The progress screen is up as soon as the preview opens, before the download finishes.
        assertTrue(progress.isShown());
        settle(() -> "100%".equals(percentage.getText().toString()));
        // At 100% the label switches from the download to starting the wallpaper.
        assertEquals(activity.getString(R.string.starting_wallpaper),
                ((TextView) activity.findViewById(R.id.download_progress_label)).getText().toString());
        settle(() -> !progress.isShown());
        // When the progress screen is hidden, the renderer fragment has been attached to the
        // preview.
        assertTrue(((WallpaperPreviewFragment) content(activity)).getChildFragmentManager()
                .findFragmentByTag("LibgdxNestableFragment") instanceof LibgdxPreviewFragment);

        // back from the preview, and from the carousel: each after an interstitial
        for (String placement : new String[]{"wallpaper_preview", "lw_carousel"}) {
            // An interstitial is loaded before each back, so one is ready to show.
            MainAdsLoader.getInstance(app).loadInterstitial();
            idle(100);
            // Cleared on each round so that the time since the last interstitial does not hold
            // back the next one.
            PreferenceManager.getDefaultSharedPreferences(app).edit().remove("key_pref_interstitial_timestamp").commit();
            activity.getOnBackPressedDispatcher().onBackPressed();
            // Each back records its own placement: first the preview's, then the carousel's.
            assertEquals(placement, ThemeSettings.getCurrInterstPlace(app));
            idle(600);
        }
        // The second back leaves the carousel, and with it the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void applyWaitsForTheRendererModuleAndTheCameraAndOffersMoreWallpapers() throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES
                    | PackageManager.GET_PROVIDERS | PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS);
        // Without the split the app treats the renderer module as missing and waits for it to
        // install.
        info.splitNames = null;
        shadowOf(app.getPackageManager()).installPackage(info);
        WallpaperActivity activity = start(new Intent(app, WallpaperActivity.class));
        // Asks for the preview, which needs the renderer, so the wait for the module starts.
        GlobalEventBus.getInstance().post(OnApplyPackage.newBuilder().packageName(AURORA).showPreviewScreen(true).build());
        // the wait for the module's install: no store to install it from here, the dialog says so and goes
        settle(() -> activity.getString(R.string.effects_install_failed).equals(ShadowToast.getTextOfLatestToast()));
        // The wait dialog is gone and the carousel stays, so the preview never opened.
        settle(() -> activity.getSupportFragmentManager().findFragmentByTag("WlpDialogWaitModule") == null);
        assertTrue(content(activity) instanceof WallpapersCarouselFragment);
        // under ad config a wallpaper that is not on disk has nothing to set directly
        GlobalEventBus.getInstance().post(new OnApplyPackage("com.privolor.livewallpaper.missing"));
        // Null shows that no chooser was started for a package that is not on disk.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        controller.pause().stop().destroy();

        // a camera wallpaper waits for the camera permission
        info.splitNames = new String[]{"LibgdxModule"};
        shadowOf(app.getPackageManager()).installPackage(info);
        // A folder under downloadedThemes is enough for the app to count the package as on disk;
        // the folder's name is used as the package name below.
        File camera = new File(app.getFilesDir(), "downloadedThemes/com.privolor.livewallpaper.camera1");
        camera.mkdirs();
        // The type camera in config.json makes the apply step need the camera permission first.
        Files.write(new File(camera, "config.json").toPath(), "{\"type\":\"camera\"}".getBytes());
        WallpaperActivity asking = start(new Intent(app, WallpaperActivity.class));
        GlobalEventBus.getInstance().post(OnApplyPackage.newBuilder().packageName(camera.getName()).showPreviewScreen(true).build());
        // The request code is checked here and sent back unchanged below.
        assertEquals(9799, shadowOf(asking).getLastRequestedPermission().requestCode);
        // the screen turns while the permission is asked for
        controller.recreate();
        // The new activity instance that the recreate built.
        WallpaperActivity second = controller.get();
        // The preview is not open yet after the recreate, because the permission is still pending.
        assertTrue(content(second) instanceof WallpapersCarouselFragment);
        // Granted in the shadow application as well, so later permission checks agree with the
        // result below.
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.CAMERA);
        // Delivered to the recreated instance, as the system would do after a configuration
        // change.
        second.onRequestPermissionsResult(9799, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The preview opens, so the pending apply outlived the recreate.
        settle(() -> content(second) instanceof WallpaperPreviewFragment);

        GlobalEventBus.getInstance().post(new OpenMoreLiveWallpapersEvent());
        // The event opens DownloadLWDialog on the activity's own fragment manager.
        settle(() -> fragment(second.getSupportFragmentManager(), "DownloadLWDialog") != null);
    }

    @Test
    public void effectAndWallpaperUnlockEvenWhenNoAdLoads() throws Exception {
        // Every ad load fails from here on in this test; tearDown sets this back.
        MobileAds.failLoads = true;
        // the screen turns while the unlock is asked for: the dialog goes, a new tap asks again
        WallpaperPreviewFragment first = openPreview();
        ((RecyclerView) first.requireView().findViewById(R.id.rvOverlayVFX))
                .findViewHolderForAdapterPosition(2).itemView.performClick();
        // The dialog has to be open before the recreate for the test to mean anything.
        settle(() -> fragment(first.getChildFragmentManager(), "UnlockWithVideoDialog") != null);
        controller.recreate();
        // The preview of the recreated activity, found through its content container.
        WallpaperPreviewFragment preview = (WallpaperPreviewFragment) content(controller.get());
        FragmentManager previewFragments = preview.getChildFragmentManager();
        RecyclerView overlays = preview.requireView().findViewById(R.id.rvOverlayVFX);
        // Waits for the recreated list to bind the premium row again before asserting and tapping.
        settle(() -> overlays.findViewHolderForAdapterPosition(2) != null);
        // The unlock dialog is not restored after the recreate.
        assertNull(previewFragments.findFragmentByTag("UnlockWithVideoDialog"));
        LibgdxPreviewFragment renderer = (LibgdxPreviewFragment) previewFragments.findFragmentByTag("LibgdxNestableFragment");
        overlays.findViewHolderForAdapterPosition(2).itemView.performClick();
        settle(() -> fragment(previewFragments, "UnlockWithVideoDialog") != null);
        // No video can load, yet the effect is expected to unlock and play.
        fragment(previewFragments, "UnlockWithVideoDialog").requireView().findViewById(R.id.btnPositive).performClick();
        settle(() -> "sparkles".equals(renderer.getBackgroundParticles().name));

        preview.requireView().findViewById(R.id.apply_wallpaper_top).performClick();
        settle(() -> fragment(previewFragments, "UnlockWallpaperBSD") != null);
        TextView sheetCta = fragment(previewFragments, "UnlockWallpaperBSD").requireView().findViewById(R.id.cta);
        sheetCta.performClick();
        // The wallpaper unlocks as well without an ad, and the button turns to apply.
        settle(() -> sheetCta.getText().toString().equals(app.getString(R.string.apply)));
        // The unlock is also stored, under the package name.
        assertTrue(ThemeSettings.isUnlockedLw(app, AURORA));
    }

    @Test
    public void anAdLoadingAtTheTapIsShownAndADownloadEndingWhilePausedFreesTheNext() throws Exception {
        WallpaperPreviewFragment preview = openPreview();
        FragmentManager previewFragments = preview.getChildFragmentManager();
        LibgdxPreviewFragment renderer = (LibgdxPreviewFragment) previewFragments.findFragmentByTag("LibgdxNestableFragment");
        // The preview's root view, which holds both effect tabs and their lists.
        View sheet = preview.requireView();

        // the rewarded ad is still loading when the video is asked for
        sheet.findViewById(R.id.btn_vfx_touch).performClick();
        // Switching to the touch tab binds this list, so the row is waited for before it is
        // tapped.
        RecyclerView touches = sheet.findViewById(R.id.rvTouchVFX);
        settle(() -> touches.findViewHolderForAdapterPosition(2) != null);
        touches.findViewHolderForAdapterPosition(2).itemView.performClick();
        settle(() -> fragment(previewFragments, "UnlockWithVideoDialog") != null);
        // Started just before the tap, so the rewarded ad is still loading when the video is asked
        // for.
        MainAdsLoader.getInstance(app).getRewardedLoader().load();
        fragment(previewFragments, "UnlockWithVideoDialog").requireView().findViewById(R.id.btnPositive).performClick();
        idle(100);
        controller.pause().resume();
        // Position 2 of the touch list is hearts.
        settle(() -> "hearts".equals(renderer.getTouchParticle().name));

        // a download that ends while the screen is paused doesn't hold up the next one
        sheet.findViewById(R.id.btn_vfx_overlay).performClick();
        RecyclerView overlays = sheet.findViewById(R.id.rvOverlayVFX);
        // Position 1 of the overlay list is the snow effect.
        overlays.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Paused straight after the tap, so the download ends while the screen is paused.
        controller.pause();
        // The effect's config.json on disk marks the end of that download.
        settle(() -> new File(app.getFilesDir(), "vfx/overlay/snow/config.json").isFile());
        idle(100);
        controller.resume();
        sheet.findViewById(R.id.btn_vfx_touch).performClick();
        // Only passes if the download that ended while paused no longer holds back this one.
        touches.findViewHolderForAdapterPosition(1).itemView.performClick();
        settle(() -> "stars".equals(renderer.getTouchParticle().name));
    }

    @Test
    public void theUnlockSheetShowsNoNativeAdPastTheClickLimit() throws Exception {
        WallpaperPreviewFragment preview = openPreview();
        // Waits for a native ad, so a hidden container can only come from the click limit.
        settle(() -> MainAdsLoader.getInstance(app).getNativeLoader().hasAd());
        // Sets this session's clicks exactly to the limit.
        ThemeSettings.setNativeAdsClicksThisSession(app, AdConfigHelper.getNativeAdsClickLimit());
        preview.requireView().findViewById(R.id.apply_wallpaper_top).performClick();
        settle(() -> fragment(preview.getChildFragmentManager(), "UnlockWallpaperBSD") != null);
        // Leaves time for the sheet to place an ad if it were going to.
        idle(1000);
        View ads = fragment(preview.getChildFragmentManager(), "UnlockWallpaperBSD").requireView()
                .findViewById(R.id.native_ad_container);
        assertEquals(View.GONE, ads.getVisibility());
    }

    @Test
    public void simpleDialogHandsOnItsResult() {
        List<SimpleDialog.Result> results = new ArrayList<>();
        // A plain FragmentActivity is enough to host the dialog, without any wallpaper screen.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Each result is added to the list, so a second callback would show up in the assertion
        // below.
        SimpleDialog dialog = SimpleDialog.newInstance(R.layout.dialog_simple, results::add);
        dialog.show(activity.getSupportFragmentManager(), "SimpleDialog");
        idle(100);
        dialog.requireView().findViewById(R.id.btnYes).performClick();
        idle(100);
        // Exactly one result, the positive one.
        assertEquals(Collections.singletonList(SimpleDialog.Result.BUTTON_POSITIVE), results);
        // The dialog has removed itself after the click.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("SimpleDialog") == null);
    }

    /**
     * The wallpaper screen over a downloaded aurora, with its preview open and its effects listed.
     */
    private WallpaperPreviewFragment openPreview() throws Exception {
        // Unzipping straight into downloadedThemes puts the package on disk without a download.
        DownloadPackageService.unzip(new File("stubs/content/res/" + AURORA + ".zip"),
                new File(app.getFilesDir(), "downloadedThemes/" + AURORA));
        WallpaperActivity activity = start(new Intent(app, WallpaperActivity.class));
        GlobalEventBus.getInstance().post(OnApplyPackage.newBuilder().packageName(AURORA).showPreviewScreen(true).build());
        settle(() -> content(activity) instanceof WallpaperPreviewFragment);
        RecyclerView overlays = activity.findViewById(R.id.rvOverlayVFX);
        // The tests tap position 2, so its row must be bound and not only counted.
        settle(() -> overlays.getAdapter().getItemCount() == 3 && overlays.findViewHolderForAdapterPosition(2) != null);
        return (WallpaperPreviewFragment) content(activity);
    }

    /**
     * Builds and sets up the activity, keeps its controller for tearDown and recreate, and returns
     * once the download button is shown.
     */
    private WallpaperActivity start(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(WallpaperActivity.class, intent).setup();
        WallpaperActivity activity = controller.get();
        settle(() -> activity.findViewById(R.id.wallpaper_download).isShown());
        return activity;
    }

    /**
     * The package that the call to action downloads for the carousel's item at that position (-1:
     * the one shown).
     */
    private String ctaPackage(WallpaperActivity activity, int position) throws Exception {
        DiscreteScrollView carousel = activity.findViewById(R.id.carousel);
        // For example -1 keeps the current item, while 1 scrolls to the second.
        int shown = position >= 0 ? position : carousel.getCurrentItem();
        carousel.scrollToPosition(shown);
        settle(() -> carousel.getCurrentItem() == shown && activity.findViewById(R.id.wallpaper_download).isShown());
        Thread.sleep(1100);
        activity.findViewById(R.id.wallpaper_download).performClick();
        FragmentManager fm = activity.getSupportFragmentManager();
        settle(() -> fragment(fm, "DownloadThemeDialogBSD") != null);
        // The sheet's arguments name the package the download would fetch.
        DownloadThemeDialogWithAdBSD dialog = (DownloadThemeDialogWithAdBSD) fm.findFragmentByTag("DownloadThemeDialogBSD");
        // Dismissed without waiting for the download, so each call leaves the carousel free for
        // the next.
        dialog.dismissAllowingStateLoss();
        idle(100);
        // The arguments can still be read after the dismissal.
        return dialog.requireArguments().getString("arg_wallpaper_packagename");
    }

    /**
     * Builds an item from a shortname alone; snow, for example, gives the resource
     * com.privolor.livewallpaper.snow.zip and the preview previews/lw_snow.png under the base URL.
     */
    private static AppAttrib item(String shortname) {
        AppAttrib item = new AppAttrib();
        item.shortname = shortname;
        item.resource = "com.privolor.livewallpaper." + shortname + ".zip";
        item.preview_img = AppSettings.getBaseUrl() + "previews/lw_" + shortname + ".png";
        item.preview_video = AppSettings.getBaseUrl() + "videos/preview.mp4";
        return item;
    }

    /**
     * Remote config as a fetch would have set it.
     */
    @SuppressWarnings("unchecked")
    private static void remoteConfig(String key, String value) throws Exception {
        // Writes into the instance's private values map, so the next read sees the value without a
        // fetch.
        Field values = FirebaseRemoteConfig.class.getDeclaredField("values");
        values.setAccessible(true);
        ((Map<String, String>) values.get(FirebaseRemoteConfig.getInstance())).put(key, value);
    }

    /**
     * The fragment in the activity's main container: the carousel or the preview.
     */
    private Fragment content(WallpaperActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.activity_simple_content);
    }

    private static Fragment fragment(FragmentManager fm, String tag) {
        Fragment fragment = fm.findFragmentByTag(tag);
        // Null until the fragment is added and has its view, so a wait on this returns only once
        // its buttons can be clicked.
        return fragment != null && fragment.isAdded() && fragment.getView() != null ? fragment : null;
    }

    private String read(String path) throws Exception {
        // Decoded with the platform's default charset.
        return new String(Files.readAllBytes(new File(app.getFilesDir(), path).toPath()));
    }

    /**
     * Moves the main looper's clock forward by ms and runs every task that falls due in that time.
     */
    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /**
     * Lets app time pass, with real time for the server and the background threads, and runs the
     * services that the app started, as Android would.
     */
    private void settle(BooleanSupplier done) throws Exception {
        // At most 300 rounds of 100 ms of app time each, and it stops as soon as the condition
        // holds.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            idle(100);
            Intent service;
            // Robolectric only records started services, so each one is run here as a new service
            // with start id 1 until none are left.
            while ((service = shadowOf((android.app.Application) app).getNextStartedService()) != null) {
                Robolectric.buildService(DownloadPackageService.class, service).create().startCommand(0, 1);
            }
            // Real time for the server and the worker threads, which the looper's clock does not
            // move.
            Thread.sleep(10);
        }
        // Fails the test, with no message, if 300 rounds pass without the condition holding.
        assertTrue(done.getAsBoolean());
    }
}
