/*
 * Hosts the wallpaper screens: a carousel fragment fills the content container, and an apply
 * request can replace it with a preview fragment on a named back stack entry. Apply requests
 * arrive as OnApplyPackage events on the global bus, which this activity listens to only between
 * onResume and onPause. Each request goes to the preview path, which first clears the camera
 * permission and module install hurdles, or straight to WallpaperHelper.setWallpaper. Activity
 * results with request codes 1234 or 4321 are logged and raise pendingWallpaperSet, and
 * onWallpaperApplied then runs either at once or later from onStart. pendingApply holds a camera
 * wallpaper request across the permission prompt and activity recreation.
 */
package com.privolor.keyboard.theme.supercolor.wallpaper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.singular.sdk.Singular;
import com.squareup.otto.Subscribe;
import com.privolor.keyboard.theme.GlobalEventBus;
import com.privolor.keyboard.theme.supercolor.Main;
import com.privolor.keyboard.theme.supercolor.Profiler;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.ads.AdConfigHelper;
import com.privolor.keyboard.theme.supercolor.ads.AdmobInterstitialLoader;
import com.privolor.keyboard.theme.supercolor.ads.MainAdsLoader;
import com.privolor.keyboard.theme.supercolor.callscreen.PermissionHelper;
import com.privolor.keyboard.theme.supercolor.helper.stats.SessionStats;
import com.privolor.keyboard.theme.supercolor.settings.AppSettings;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.keyboard.theme.supercolor.splittest.Split08;
import com.privolor.keyboard.theme.utils.Assert;
import com.privolor.keyboard.theme.utils.Constants;
import com.privolor.keyboard.theme.utils.FirebaseHelper;
import com.privolor.keyboard.theme.utils.ModuleHelper;
import com.privolor.livewallpaper.WallpaperPlaybackManager;
import com.privolor.livewallpaper.data.AppManagerWallpapers;
import com.privolor.livewallpaper.data.LiveWallpaper;
import com.privolor.livewallpaper.data.WallpapersRepository;
import com.privolor.livewallpaper.events.OnApplyPackage;
import com.privolor.livewallpaper.events.OpenMoreLiveWallpapersEvent;
import com.privolor.livewallpaper.util.Utility;
import com.privolor.livewallpaper.wallpaperpreview.WallpaperPreviewFragment;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

public class WallpaperActivity extends AppCompatActivity {
    /**
     * Stays empty until a successful result with request code 1234 or 4321 reads the short name
     * from WallpaperPlaybackManager; onWallpaperApplied passes it on to
     * Utility.handleWallpaperSet.
     */
    private String lastShortName = "";
    /**
     * Raised only on a successful result with request code 1234 or 4321 and lowered right after
     * onWallpaperApplied runs, so each result triggers the follow-up once, from onActivityResult
     * or from onStart.
     */
    private boolean pendingWallpaperSet;

    private ModuleHelper moduleHelper;

    /**
     * Subscription to the module install dialog's result; it is disposed when that dialog reports
     * DISMISSED, so no later result reaches onModuleInstallResult.
     */
    private Disposable installDisposable;
    /**
     * Apply request parked while camera permission is asked for; onRequestPermissionsResult
     * replays it once every permission is granted.
     */
    private OnApplyPackage pendingApply;
    private ActionBar actionBar;
    private FirebaseAnalytics analytics;

    private ModuleHelper getModuleHelper() {
        // Built on first use with this activity's lifecycle; the first use comes when an apply
        // request takes the preview path.
        if (moduleHelper == null) {
            moduleHelper = new ModuleHelper(this, getLifecycle());
        }
        return moduleHelper;
    }

    /**
     * Sets up the toolbar as the support action bar
     */
    private void setupToolbar() {
        final Toolbar toolbar = findViewById(R.id.activity_simple_toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        // getSupportActionBar can return null here, and then the title setup is skipped and
        // hideActionBar does nothing.
        if (actionBar == null) {
            return;
        }
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setTitle(getString(R.string.wallpapers_text));
    }

    /**
     * Hides the action bar
     */
    private void hideActionBar() {
        if (actionBar == null) {
            return;
        }
        actionBar.hide();
    }

    /**
     * Called after a wallpaper has been set
     */
    private void onWallpaperApplied() {
        // "WallpaperPreviewFrag" is the back stack name used when the preview replaces the
        // carousel; the inclusive pop removes that entry too, which returns to the carousel.
        if (AdConfigHelper.popPreviewAfterSet()) {
            // pop the wallpaper preview from the back stack
            getSupportFragmentManager().popBackStack("WallpaperPreviewFrag", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // The counter is static, so the first-set handler runs only while it is still zero: at 0
        // it becomes 1 and the handler runs, and at 1 later sets skip it.
        if (SessionStats.wallpaperSetCount < 1) {
            SessionStats.wallpaperSetCount++;
            Utility.handleFirstWallpaperSet(this, getSupportFragmentManager());
        }
        Toast.makeText(this, R.string.wallpaper_set_success, Toast.LENGTH_LONG).show();
        // The review is asked for after each applied wallpaper until requestReview marks the
        // dialog as seen.
        if (!ThemeSettings.isRateUsDialogSeen(this)) {
            requestReview();
        }
        Utility.handleWallpaperSet(this, getSupportFragmentManager(), lastShortName);
    }

    /**
     * Called when a new wallpaper is set, log the event to Firebase
     */
    private void logWallpaperSet(final String shortName) {
        final Bundle bundle = new Bundle();
        bundle.putString("shortName", shortName);
        bundle.putString("screen", "wallpaper_activity");
        try {
            // Any failure in analytics is logged and reported here, so the result handling that
            // called this goes on.
            FirebaseAnalytics.getInstance(WallpaperActivity.this).logEvent("WallpaperSet", bundle);
        } catch (Exception e) {
            Log.e("WallpaperActivity", "onWallpaperSelected", e);
            FirebaseHelper.logException(e);
        }
    }

    /**
     * Looks up the fragment in the content container
     */
    private void refreshContentFragment() {
        getSupportFragmentManager().findFragmentById(R.id.activity_simple_content);
    }

    /**
     * Prompts the user for app rating
     */
    private void requestReview() {
        final ReviewManager manager = ReviewManagerFactory.create(this);
        manager.requestReviewFlow().addOnCompleteListener(task -> {
            // When the flow request fails, nothing is recorded, so the next applied wallpaper asks
            // again.
            if (task.isSuccessful()) {
                final ReviewInfo reviewInfo = task.getResult();
                manager.launchReviewFlow(this, reviewInfo)
                        .addOnCompleteListener(task1 -> {
                            // The seen flag is set once the launch task completes, whether or not
                            // that task succeeded.
                            ThemeSettings.setRateUsDialogSeen(this, true);
                        });
            }
        });
    }

    /**
     * Creates the carousel fragment with arguments taken from the intent
     */
    private Fragment createCarouselFragment() {
        final WallpapersCarouselFragment carouselFragment = new WallpapersCarouselFragment();
        final Intent intent = getIntent();
        // With no intent the fragment gets no arguments; otherwise the best-wallpapers flag
        // defaults to false and the scroll target is copied only when the intent carries one.
        if (intent != null) {
            final Bundle args = new Bundle();
            args.putBoolean("extra_show_best_wallpapers", intent.getBooleanExtra("extra_show_best_wallpapers", false));
            if (intent.hasExtra("extra_scroll_to_item")) {
                args.putSerializable("extra_scroll_to_item", intent.getSerializableExtra("extra_scroll_to_item"));
            }
            carouselFragment.setArguments(args);
        }
        return carouselFragment;
    }

    private FirebaseAnalytics getAnalytics(final Context context) {
        // Cached after the first call, so later events reuse one analytics instance.
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(context);
        }
        return analytics;
    }

    /**
     * Shows the dialog for installing the live wallpaper app
     */
    public void showInstallLiveWallpaperDialog(final Uri downloadUri) {
        try {
            // The dialog gets a video URL built from the app's base URL; a failure to show it is
            // logged and reported instead of thrown to the caller.
            final DownloadLiveWallpaperDialog dialog = DownloadLiveWallpaperDialog.newInstance(true,
                    AppSettings.getBaseUrl(this) + "videos/defaultlivewallpaper.mp4");
            dialog.show(getSupportFragmentManager(), "DownloadLWDialog");
        } catch (Exception e) {
            Log.e("WallpaperActivity", "popupInstallLiveWallpaper", e);
            FirebaseHelper.logException(e);
        }
    }

    /*
        Event Handlers
     */
    @Subscribe
    public void on(final OnApplyPackage oap) {
        Log.d("WallpaperActivity", "onApplyPackage");
        LiveWallpaper appForOnApply = AppManagerWallpapers.getInstance(this).getAppByPackageName(oap.packageName);
        // When the package is unknown, the repository is pointed at this activity, refreshed with
        // installed apps, and the lookup is tried once more.
        if (appForOnApply == null) {
            WallpapersRepository.get().setContext(this);
            WallpapersRepository.get().fetchInstalledApps("on apply package");
            appForOnApply = AppManagerWallpapers.getInstance(this).getAppByPackageName(oap.packageName);
        }
        // if adConfig this can be null
        boolean isAdsConfigFlag = AdConfigHelper.isAdConfig();
        // Outside ad config a missing wallpaper fails the assertion; under ad config appForOnApply
        // may stay null past this point.
        if (!isAdsConfigFlag) {
            Assert.isTrue(appForOnApply != null, "did not find wallpaper with packageName " + oap.packageName);
        }
        // The preview path needs the preview-screen split flag and a request for the preview.
        // Outside ad config, LibGdx 3D wallpapers are also excluded. Every other case sets a found
        // wallpaper directly.
        if (Split08.getInstance().vfxScreenEnabled && oap.showPreviewScreen && (isAdsConfigFlag || !appForOnApply.isTypeLibGdx3D())) {
            Log.d("WallpaperActivity", "vfxScreenEnabled && showPreviewScreen");
            // camera permission
            if (appForOnApply != null && appForOnApply.isTypeCamera() && !PermissionHelper.hasCameraPermission(this)) {
                pendingApply = oap;
                PermissionHelper.requestCameraPermission(this);
            } else if (getModuleHelper().isLibgdxModuleInstalled()) {
                // The preview replaces the carousel under the back stack name that
                // onWallpaperApplied pops after a set.
                final Fragment fragment = WallpaperPreviewFragment.newInstance(oap.packageName, oap.downloadUrl, oap.previewImageUrl);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.activity_simple_content, fragment, "wallpaper_content_fragment")
                        .addToBackStack("WallpaperPreviewFrag")
                        .commit();
            } else {
                // Without the module, a wait dialog is shown; its result is delayed by one second
                // and handled on the main thread, and errors are only logged.
                final Consumer<WallpaperDialogWaitModuleInstall.Result> onModuleInstalled = result -> onModuleInstallResult(oap, result);
                final WallpaperDialogWaitModuleInstall moduleInstallDialog = WallpaperDialogWaitModuleInstall.newInstance();
                installDisposable = moduleInstallDialog.getResultObservable()
                        .delay(1, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(onModuleInstalled, throwable -> logApplyError(throwable));
                moduleInstallDialog.show(getSupportFragmentManager(), "WlpDialogWaitModule");
            }
        } else if (appForOnApply != null) {
            // Direct path: tracks the apply and sets the wallpaper without a preview screen. Under
            // ad config a wallpaper that is not on disk has nothing to set, so nothing happens.
            ThemeSettings.setClickApplyWallpaper(this);
            WallpaperHelper.setWallpaper(this, appForOnApply);
        }
    }

    private void onModuleInstallResult(final OnApplyPackage oap, final WallpaperDialogWaitModuleInstall.Result result) {
        // On SUCCESS the wait dialog is dismissed and a new preview request is posted, so on()
        // runs again and now finds the module installed. The request carries the same package and
        // URLs. If the activity is not at least STARTED, the result is dropped.
        if (WallpaperDialogWaitModuleInstall.Result.SUCCESS.equals(result)) {
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                final Fragment fragToDismiss = getSupportFragmentManager().findFragmentByTag("WlpDialogWaitModule");
                if (fragToDismiss instanceof DialogFragment) {
                    ((DialogFragment) fragToDismiss).dismiss();
                }
                GlobalEventBus.getInstance().post(
                        OnApplyPackage.newBuilder()
                                .packageName(oap.packageName)
                                .downloadUrl(oap.downloadUrl)
                                .previewImageUrl(oap.previewImageUrl)
                                .showPreviewScreen(true)
                                .build()
                );
            }
        } else if (WallpaperDialogWaitModuleInstall.Result.DISMISSED.equals(result)) {
            // DISMISSED ends the subscription so that no later result from the dialog is handled.
            if (installDisposable != null && !installDisposable.isDisposed()) {
                installDisposable.dispose();
            }
        }
    }

    private static void logApplyError(final Throwable throwable) {
        Log.e("WallpaperActivity", "OnApplyPackage", throwable);
    }

    private boolean shouldShowInterstitial() {
        final Intent intent = getIntent();
        // Interstitials are shown only when the launching intent sets the extra; a missing intent
        // or extra means false.
        if (intent == null) {
            return false;
        }
        return intent.getBooleanExtra("extra_show_interstitial", false);
    }

    public Uri getDefaultWallpaperUri() {
        return Uri.parse(AppSettings.getBaseUrl(this) + "videos/defaultlivewallpaper.mp4");
    }

    @Subscribe
    public void onOpenMoreLiveWallpapersEvent(final OpenMoreLiveWallpapersEvent event) {
        // If the paired live wallpaper app is installed, the click is logged and that app is
        // opened; otherwise the install dialog is shown.
        if (Main.isPackageInstalled(this, Constants.LIVE_WALLPAPER_PACKAGE_NAME)) {
            final Bundle bundle = new Bundle();
            bundle.putString("option", "final");
            getAnalytics(this).logEvent("click_install_wave_LW", bundle);
            Main.openPairedLiveWallpaper(this);
        } else {
            showInstallLiveWallpaperDialog(getDefaultWallpaperUri());
        }
    }

    @Override
    protected void attachBaseContext(final Context newBase) {
        super.attachBaseContext(newBase);
        // Makes code and resources from split-installed modules usable in this activity, which the
        // preview path needs after a module install.
        SplitCompat.install(this);
    }

    // ********************************************************************************************
    // Lifecycle Events
    // ********************************************************************************************
    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation uses the back behavior, so it pops the preview entry when one is stacked.
        super.onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only these two request codes are handled here. For example, an OK result for 4321 stores
        // "alternate" under "wallpaper_set", then reads and logs the short name and raises
        // pendingWallpaperSet. A result that is not OK leaves the flag as it was.
        if (1234 == requestCode || 4321 == requestCode) {
            if (RESULT_OK == resultCode) {
                if (requestCode == 1234) {
                    WallpaperPlaybackManager.putString(this, "wallpaper_set", "default");
                } else if (requestCode == 4321) {
                    WallpaperPlaybackManager.putString(this, "wallpaper_set", "alternate");
                }
                lastShortName = WallpaperPlaybackManager.getString(this, "wallpaper_shortname");
                logWallpaperSet(lastShortName);
                pendingWallpaperSet = true;
                Singular.event("Wallpaper_Applied");
            }
            // While fragment state is saved, the back stack pop in onWallpaperApplied must wait,
            // so the raised flag is left for onStart.
            if (!getSupportFragmentManager().isStateSaved()) {
                if (pendingWallpaperSet) {
                    onWallpaperApplied();
                    pendingWallpaperSet = false;
                }
            }
        }
        // super runs for every request code so results still reach the activity's fragments.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 9799 with a non-empty result array is handled; one denied entry shows
        // a toast and leaves pendingApply parked, and only a full grant replays it.
        if (requestCode == 9799 && grantResults.length > 0) {
            for (final int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Camera permission is required for this wallpaper", Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
            }
            on(pendingApply);
        }
    }

    /**
     * Called when activity first created
     */
    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Profiler.getInstance().log("WallpaperActivity - onCreate start");
        setContentView(R.layout.activity_simple_toolbar);
        setupToolbar();
        hideActionBar();
        // The view model is scoped to this activity; its details load here unless the split flag
        // defers that load.
        final WallpaperDetailViewModel detailViewModel = new ViewModelProvider(this).get(WallpaperDetailViewModel.class);
        if (!Split08.getInstance().deferDetailLoad) {
            detailViewModel.loadDetails();
        }

        getSupportFragmentManager().addOnBackStackChangedListener(this::refreshContentFragment);

        // A fresh start places the carousel; a recreated activity keeps the fragments the manager
        // restored and rebuilds the parked camera request from its package name.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(
                            R.id.activity_simple_content,
                            createCarouselFragment(),
                            "wallpaper_content_fragment"
                    )
                    .commit();
        } else {
            // recreating
            refreshContentFragment();
            final String pendingPackage = savedInstanceState.getString("pending_apply");
            if (pendingPackage != null) {
                // The rebuilt request has only the package and the preview flag; its download and
                // preview image URLs stay unset.
                pendingApply = OnApplyPackage.newBuilder().packageName(pendingPackage).showPreviewScreen(true).build();
            }
        }
        // Shows the interstitial only when the intent asks for it. If it is not loaded yet, the
        // interstitial is loaded instead and nothing is shown now.
        if (shouldShowInterstitial()) {
            final AdmobInterstitialLoader interstitialLoader = MainAdsLoader.getInstance(getApplicationContext()).getInterstitialLoader();
            if (interstitialLoader.isLoaded()) {
                // The placement is recorded before the interstitial is shown.
                ThemeSettings.setCurrInterstPlace(this, "home");
                interstitialLoader.show(this);
            } else {
                MainAdsLoader.getInstance(getApplicationContext()).loadInterstitial();
            }
        }
    }

    /**
     * A camera wallpaper waiting for the permission is kept for the recreated activity. Only its
     * package is needed: that branch is reached for a wallpaper on disk with the preview asked for.
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingApply != null) {
            outState.putString("pending_apply", pendingApply.packageName);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here means apply and open-more events posted while the activity is paused
        // are not handled by it.
        GlobalEventBus.unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering in onResume pairs with the unregister in onPause, so events reach this
        // activity only while it is resumed.
        GlobalEventBus.register(this);
        Profiler.getInstance().log("WallpaperActivity - onResume end");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Handles a wallpaper result that arrived while fragment state was saved, then lowers the
        // flag so it runs once.
        if (pendingWallpaperSet) {
            onWallpaperApplied();
            pendingWallpaperSet = false;
        }
    }
}
