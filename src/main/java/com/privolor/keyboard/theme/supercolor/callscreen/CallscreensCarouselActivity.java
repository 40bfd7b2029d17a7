/*
 * Shows a horizontal carousel of call screen video previews fetched from the theme API, lets the
 * user download or apply the selected one, and shows a native ad under the carousel. onCreate sets
 * up the carousel, Kohii playback (muted) and the CTA styling, then starts loadCallScreens, whose
 * result fills the adapter and can scroll to an item named in the launch intent. A selection
 * change updates the button label and asks for a native ad, but the ad is only requested once
 * onResourceLoaded has recorded a non-error video state for that position. The CTA button may show
 * an interstitial first. It then walks a permission chain (notifications, phone state, overlay)
 * before the unlock, download or apply dialogs run. Those dialogs report back through event-bus
 * subscriptions that are live only between onStart and onStop.
 */
package com.privolor.keyboard.theme.supercolor.callscreen;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jakewharton.rxbinding2.view.RxView;
import com.squareup.otto.Subscribe;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.privolor.keyboard.data.CallScreen;
import com.privolor.keyboard.data.FsAdConfig;
import com.privolor.keyboard.http.WThemeApi;
import com.privolor.keyboard.settings.UserSettings;
import com.privolor.keyboard.theme.GlobalEventBus;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.ads.AdConfigHelper;
import com.privolor.keyboard.theme.supercolor.ads.AdStatus;
import com.privolor.keyboard.theme.supercolor.ads.AdmobNativePresenter;
import com.privolor.keyboard.theme.supercolor.ads.AdmobNativePresenterWithBody;
import com.privolor.keyboard.theme.supercolor.ads.MainAdsLoader;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResult;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResultAdmobUnified;
import com.privolor.keyboard.theme.supercolor.helper.ThemeUtils;
import com.privolor.keyboard.theme.supercolor.helper.stats.SessionStats;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.keyboard.theme.supercolor.videocarousel.ResourceLoadedListener;
import com.privolor.keyboard.theme.supercolor.videocarousel.ResourceLoadedState;
import com.privolor.keyboard.theme.supercolor.videocarousel.VideoCarouselViewModel;
import com.privolor.keyboard.theme.supercolor.wallpaper.dialog.DownloadCallerThemeBSD;
import com.privolor.keyboard.theme.supercolor.wallpaper.dialog.PhoneStatePermissionDialog;
import com.privolor.keyboard.theme.supercolor.wallpaper.dialog.PostNotificationsPermissionDialog;
import com.privolor.keyboard.theme.utils.ResolutionUtils;
import com.privolor.keyboard.theme.utils.StringUtils;
import com.privolor.livewallpaper.data.WallpaperDiskManager;
import com.privolor.livewallpaper.events.DialogDissmisedEvent;
import com.privolor.livewallpaper.events.OnApplyCallscreen;
import com.privolor.livewallpaper.util.Utility;
import com.yarolegovich.discretescrollview.DSVOrientation;
import com.yarolegovich.discretescrollview.DiscreteScrollView;
import com.yarolegovich.discretescrollview.transform.Pivot;
import com.yarolegovich.discretescrollview.transform.ScaleTransformer;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kohii.v1.core.Manager;
import kohii.v1.core.Scope;
import kohii.v1.exoplayer.Kohii;
import kohii.v1.media.VolumeInfo;

/**
 * Acts as a ResourceLoadedListener: onResourceLoaded fills resourceStates, which gates native ad
 * loading for the selected position.
 */
public class CallscreensCarouselActivity extends AppCompatActivity implements ResourceLoadedListener {
    /**
     * The current native ad subscription. Each new request disposes it first, so only the latest
     * selected position's ad stream updates the container.
     */
    Disposable nativeAdDisposable;
    private CallerThemesViewModel callerThemesViewModel;
    private DiscreteScrollView carousel;
    private CallscreensCarouselAdapter carouselAdapter;
    private CompositeDisposable disposables = new CompositeDisposable();
    private TextView downloadButton;
    private View loadingContainer;
    private View toolbarView;
    private TextView titleView;
    private ImageView backButton;
    private ActionBar actionBar;
    private FirebaseAnalytics analytics;
    private VideoCarouselViewModel videoCarouselViewModel;
    private ViewGroup adContainer;
    // selected = video is shown
    // resource loaded = video instance created
    private List<CallScreen> callScreens = new ArrayList<>();
    /**
     * Starts at -1 so the first onItemChanged callback, at any real position, is never skipped by
     * the equality check there.
     */
    private int selectedPosition = -1;
    /**
     * The position for which a native ad was last requested; -1 means none yet. It is compared
     * with selectedPosition to avoid requesting twice for the same item.
     */
    private int loadedPosition = -1;
    private AdmobNativePresenter admobNativePresenter;
    private CountDownTimer adCountDownTimer;
    /**
     * Created lazily by getDrawPermissionLiveData; set to true just before the overlay settings
     * screen is opened.
     */
    private MutableLiveData drawPermissionLiveData;
    /**
     * Set by onRequestPermissionsResult and consumed by onResume, so the overlay settings screen
     * opens only after the system permission dialog has gone and this screen is in front again.
     */
    private boolean pendingOverlayPermission;
    private CallScreen selectedCallScreen;
    private AdmobNativePresenterWithBody admobNativePresenterWithBody;
    /**
     * Chosen in onCreate from the native ad style; it selects which presenter builds the ad view
     * in displayNativeAd.
     */
    private boolean fullWidthAd = false;
    private Kohii kohii;
    private int adLayoutRes = R.layout.admob_native_carousel_rounded_corners_ad_label_no_bg;
    /**
     * Kept in a field so one listener instance is registered with the carousel.
     */
    private DiscreteScrollView.OnItemChangedListener onItemChangedListener = (viewHolder, position) -> CallscreensCarouselActivity.this.onItemChanged(viewHolder, position);
    /**
     * Not set on the button directly. Taps go through the throttled RxView stream and the
     * interstitial flow, and both end by invoking this listener by hand.
     */
    private final View.OnClickListener downloadClickListener = this::onDownloadClick;
    /**
     * Keyed by adapter position. A missing key means the adapter has not yet reported that item's
     * video, so no ad is shown for it.
     */
    private HashMap<Integer, ResourceLoadedState> resourceStates = new HashMap<>();

    /**
     * Without every required permission, ad-enabled configs show the activation sheet and others
     * request the next missing permission. With all permissions granted, it stores the selection
     * as the enabled, current call screen, starts PhoneCallService and shows the applied dialog.
     */
    private void applyCallscreen() {
        if (!hasAllPermissions()) {
            if (AdConfigHelper.isAdsEnabled()) {
                ActivateCallscreenBSD bottomSheetDialog = ActivateCallscreenBSD.newInstance(selectedCallScreen.getShortname(), selectedCallScreen.getResources());
                bottomSheetDialog.show(getSupportFragmentManager(), "ActivateCallscreenBSD");
            } else {
                ensurePermissions();
            }
        } else {
            CallerSettings.setCallscreenEnabled(this, true);
            CallerSettings.setCurrentCallscreen(this, selectedCallScreen.getShortname());
            PhoneCallService.start(this);
            showSessionDialogOnce();

            // Rebinds every carousel item after the current call screen setting has changed.
            carouselAdapter.notifyDataSetChanged();

            Utility.showCallscreenAppliedDialog(this, getSupportFragmentManager(), selectedCallScreen.getShortname());
        }
    }

    /**
     * Does nothing below API 33. When the system says a rationale should be shown, a persisted
     * flag is set. From then on this path shows the custom dialog instead of the system request,
     * even after shouldShowRequestPermissionRationale returns false again.
     */
    private void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            ThemeSettings.setShowNotificationsPermissionRationale(CallscreensCarouselActivity.this, true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            if (ThemeSettings.isShowNotificationsPermissionRationale(CallscreensCarouselActivity.this)) {
                new PostNotificationsPermissionDialog().show(getSupportFragmentManager(), "PostNotificationsDialog");
            } else {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 111);
            }
        }
    }

    /**
     * Requests at most one missing permission per call, in the order notifications (API 33+),
     * phone state (API 31+), then overlay. onRequestPermissionsResult continues the chain after
     * each system answer.
     */
    private void ensurePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestNotificationPermission();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !PermissionHelper.hasPhoneStatePermission(this)) {
            requestPhoneStatePermission();
        } else if (!PermissionHelper.canDrawOverlays(this)) {
            requestDrawOverApps();
        }
    }

    /**
     * Same pattern as requestNotificationPermission, applied to READ_PHONE_STATE on API 31+, with
     * its own persisted rationale flag and custom dialog.
     */
    private void requestPhoneStatePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
            ThemeSettings.setShowNotificationsPhoneStateRationale(CallscreensCarouselActivity.this, true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            if (ThemeSettings.isShowNotificationsPhoneStateRationale(CallscreensCarouselActivity.this)) {
                new PhoneStatePermissionDialog().show(getSupportFragmentManager(), "PhoneStatePermissionDialog");
            } else {
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 1111);
            }
        }
    }

    /**
     * The deferred source reads canDrawOverlays again on each subscription instead of once here.
     * Every emitted value, whatever it is, reaches onPermissionGranted and restarts the activity.
     * The subscription is disposed at ON_DESTROY.
     */
    private void checkDrawOverAppsPermission() {
        PermissionHelper.awaitPermission(Observable.defer(() -> createPermissionSource()))
                .observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(b -> onPermissionGranted(b), e -> onPermissionError(e), () -> onComplete());
    }

    private static void onComplete() {

    }

    private ObservableSource<Boolean> createPermissionSource() {
        return Observable.just(PermissionHelper.canDrawOverlays(CallscreensCarouselActivity.this));
    }

    private void onPermissionGranted(Boolean b) {
        restartActivity();
    }

    private static void onPermissionError(Throwable th) {
        Log.e("KeyboardCarousel", "askForDrawPermissionIfNeeded", th);
    }

    /**
     * Reacts only to CLOSED. The observer is removed at once so later statuses from the shared
     * interstitial loader cannot run the download again. The download click then runs 500 ms later
     * on the main thread.
     */
    private void onCtaAdClosed(LiveData data, AdStatus status) {
        if (status == AdStatus.CLOSED) {
            data.removeObservers(CallscreensCarouselActivity.this);
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                performDownloadClick();
            }, 500);
        }
    }

    private void performDownloadClick() {
        downloadClickListener.onClick(downloadButton);
    }

    /**
     * Ignores dismissals without a package, or whose package maps to a shortname other than the
     * selected one. A match re-reads disk state so the label can switch from download to apply.
     */
    @Subscribe
    public void onDownloadEvent(DialogDissmisedEvent event) {
        if (event == null || StringUtils.isEmpty(event.packageName)) {
            return;
        }
        if (selectedCallScreen != null) {
            String shortname = Utility.getShortnameFromPackage(event.packageName);
            if (shortname.equals(selectedCallScreen.getShortname())) {
                updateDownloadButton();
                if (carouselAdapter != null) {
                    carouselAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Error results hide the container but keep its layout space (INVISIBLE). A successful result
     * is dropped when the selection has no state or an Error state, so an ad is never placed under
     * an item whose video failed.
     */
    private void displayNativeAd(NativeAdResult adResult) {
        Log.d("KeyboardCarousel", "displayNative");
        if (adResult.isError()) {
            Log.d("KeyboardCarousel", "displayNative - error. Skipping.");
            adContainer.setVisibility(View.INVISIBLE);
        } else {
            ResourceLoadedState state = resourceStates.get(selectedPosition);
            if (state == null || state == ResourceLoadedState.Error) {
                // Video failed to start loading
                return;
            }

            // The cast assumes every non-error result from this stream is an AdMob unified native
            // result.
            NativeAd nativeAd = ((NativeAdResultAdmobUnified) adResult).nativeAd;
            View adView;
            if (fullWidthAd) {
                adView = admobNativePresenterWithBody.createAdView(nativeAd, adLayoutRes, true);
            } else {
                adView = admobNativePresenter.createAdView(nativeAd, adLayoutRes, true);
            }

            adContainer.removeAllViews();
            adContainer.addView(adView);
            adContainer.setVisibility(View.VISIBLE);
            // The impression count is read once here and captured by the timer, so later
            // impressions do not change that timer's decision.
            startAdTimer(MainAdsLoader.getInstance(this).getNativeLoader().getImpressionCount());
        }
    }

    // Reloads the native ad when the timer ends, if it was shown often enough
    private void startAdTimer(int impressionCount) {
        // Only onFinish acts; the 100 ms ticks are ignored. The previous timer is cancelled so one
        // refresh countdown runs at a time. Example: with a minimum of 2 and a captured count of
        // 1, the timer ends without reloading.
        long refreshMillis = AdConfigHelper.getNativeAdRefreshMillis();
        if (adCountDownTimer != null) {
            adCountDownTimer.cancel();
        }
        adCountDownTimer = new CountDownTimer(refreshMillis, 100) {
            @Override
            public void onFinish() {
                if (impressionCount >= AdConfigHelper.getMinImpressionsForRefresh()) {
                    MainAdsLoader.getInstance(CallscreensCarouselActivity.this).getNativeLoader().reload();
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {
            }
        }.start();
    }

    /**
     * Only forwards to super. The overlay settings result is picked up by the subscription from
     * checkDrawOverAppsPermission, not here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Bus events arrive only while started, because registration happens in onStart and ends in
     * onStop.
     */
    @Subscribe
    public void onApplyCallscreenEvent(OnApplyCallscreen ev) {
        applyCallscreen();
    }

    /**
     * Relays the activation sheet's navigation request with the shortname and resources it
     * carries.
     */
    @Subscribe
    public void on(ActivateCallscreenBSD.NavigateToUnlockApplyCallscreen ev) {
        showUnlockOrDownload(ev.shortname, ev.resources);
    }

    /**
     * Skipped while finishing or destroyed so no sheet is attached to a closing screen. The passed
     * shortname and resources reach only the unlock sheet. The other branches use
     * selectedCallScreen, applying directly when its files are already on disk and otherwise
     * offering the download sheet.
     */
    private void showUnlockOrDownload(String shortname, String resources) {
        if (!isFinishing() && !isDestroyed()) {
            if (AdConfigHelper.isUnlockApplyEnabled()) {
                UnlockApplyCallscreenBSD frag = UnlockApplyCallscreenBSD.newInstance(shortname, resources);
                frag.show(getSupportFragmentManager(), "UnlockApplyCallscreenBSD");
            } else {
                if (WallpaperDiskManager.appCallerDirectoryExists(CallscreensCarouselActivity.this, selectedCallScreen.getShortname())) {
                    applyCallscreen();
                } else {
                    DownloadCallerThemeBSD frag = DownloadCallerThemeBSD.newInstance(selectedCallScreen.getShortname(), selectedCallScreen.getResources(), selectedCallScreen.getPreview());
                    frag.show(getSupportFragmentManager(), "DownloadCallerThemeBSD");
                }
            }
        }
    }

    /**
     * An interstitial is attempted only when a back-carousel config exists, the session click cap
     * is not reached and the config's showAd agrees. If one is ready, it is shown and finishing
     * waits for onBackAdClosed. If none is ready or loading, a load starts for later and the
     * screen closes now. The interstitial timestamp is updated in both branches.
     */
    @Override
    public void onBackPressed() {
        MainAdsLoader mainAdsLoader = MainAdsLoader.getInstance(this);
        FsAdConfig backCarouselAdConfig = AdConfigHelper.getAdConfig().getBackCarouselAdConfig();
        if (backCarouselAdConfig != null && !isAdFrequencyExceeded()) {
            if (backCarouselAdConfig.showAd(this)) {
                if (mainAdsLoader.isInterstitialReady()) {
                    LiveData<AdStatus> data = mainAdsLoader.getInterstitialLoader().getStatusLiveData();
                    data.observe(this, (adStatus) -> {
                        onBackAdClosed(data, adStatus);
                    });
                    ThemeSettings.setCurrInterstPlace(this, "cs_carousel");
                    mainAdsLoader.getInterstitialLoader().show(this);
                    UserSettings.updateInterstitialTimestamp(CallscreensCarouselActivity.this);
                    return;
                } else if (!mainAdsLoader.isInterstitialLoading()) {
                    UserSettings.updateInterstitialTimestamp(CallscreensCarouselActivity.this);
                    mainAdsLoader.loadInterstitial();
                }
            }
        }

        super.onBackPressed();
    }

    /**
     * Finishes once the ad is CLOSED, and drops the observer so it cannot finish twice.
     */
    private void onBackAdClosed(LiveData liveData, AdStatus adStatus) {
        if (adStatus != AdStatus.CLOSED) return;
        liveData.removeObservers(CallscreensCarouselActivity.this);
        finish();
    }

    /**
     * postValue only queues the value for the main thread. When requestDrawOverApps posts true
     * right after creation, the queued false is replaced before it is ever applied.
     */
    private MutableLiveData getDrawPermissionLiveData() {
        if (drawPermissionLiveData == null) {
            drawPermissionLiveData = new MutableLiveData();
            drawPermissionLiveData.postValue(false);
        }
        return drawPermissionLiveData;
    }

    /**
     * setContentView must come before every findViewById. The toolbar is installed as the action
     * bar and then hidden, leaving the custom back button in view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videocarousel_callscreens);
        setupToolbar();
        hideActionBar();

        callerThemesViewModel = new ViewModelProvider(CallscreensCarouselActivity.this).get(CallerThemesViewModel.class);
        videoCarouselViewModel = new ViewModelProvider(CallscreensCarouselActivity.this).get(VideoCarouselViewModel.class);
        admobNativePresenter = new AdmobNativePresenter(this);
        admobNativePresenterWithBody = new AdmobNativePresenterWithBody(this);
        kohii = Kohii.get(CallscreensCarouselActivity.this);

        analytics = FirebaseAnalytics.getInstance(this);

        carousel = findViewById(R.id.carousel);
        // The adapter receives the shared Kohii instance and this activity; the activity is the
        // ResourceLoadedListener whose callback gates ads.
        carouselAdapter = new CallscreensCarouselAdapter(this, R.layout.item_videocarousel_callscreen,
                kohii, this);
        carousel.setOrientation(DSVOrientation.HORIZONTAL);
        // Keeps two extra items laid out beyond the visible ones, so neighbouring previews exist
        // before they are swiped in.
        carousel.setOffscreenItems(2);
        carousel.setOverScrollEnabled(true);
        // The centred item is drawn at full size and items moving away shrink toward 90 percent,
        // scaled about their centre.
        carousel.setItemTransformer(new ScaleTransformer.Builder()
                .setMaxScale(1.0f)
                .setMinScale(0.9f)
                .setPivotX(Pivot.X.CENTER)
                .setPivotY(Pivot.Y.CENTER)
                .build());
        carousel.setAdapter(carouselAdapter);
        carousel.addOnItemChangedListener(onItemChangedListener);

        adContainer = findViewById(R.id.wallpaper_native_ad_container);

        // Carousel -> Callscreens
        downloadButton = findViewById(R.id.downloadTv);
        // throttleFirst lets only the first tap in each one-second window through. Taps at 0, 400
        // and 1200 ms trigger the flow at 0 and 1200 ms.
        RxView.clicks(downloadButton)
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(o -> {
                    onDownloadTextClicked(o);
                });
        loadingContainer = findViewById(R.id.loadingContainer);
        toolbarView = findViewById(R.id.toolbar);
        titleView = findViewById(R.id.title);
        backButton = findViewById(R.id.back);

        // Styles not listed keep the defaults: the rounded layout, fullWidthAd false and the
        // layout's own padding.
        switch (AdConfigHelper.getNativeAdStyle()) {
            case ROUNDED_CORNERS:
                // Default
                int adHorizontalPadding = (int) ResolutionUtils.dpToPx(this, 20f);
                adContainer.setPadding(adHorizontalPadding, 0, adHorizontalPadding, 0);
                adLayoutRes = R.layout.admob_native_carousel_rounded_corners_ad_label_no_bg;
                break;
            case FULL_WIDTH:
                // SETS AD TO BE SHOWN AS NEWS-FEED TYPE AD (FULL WIDTH)
                fullWidthAd = true;
                // Padding for the Ad
                adContainer.setPadding(0, 0, 0, 0);
                adLayoutRes = R.layout.admob_native_carousel_full_width_ad_label_no_bg;
                break;
        }

        // Styles not listed keep the colours from the layout.
        switch (AdConfigHelper.getCtaButtonStyle()) {
            case WHITE:
                downloadButton.setTextColor(getResources().getColor(R.color.black_565656));
                downloadButton.setBackgroundColor(getResources().getColor(R.color.white));
                break;
            case TRANSPARENT:
                downloadButton.setTextColor(getResources().getColor(R.color.black_565656));
                downloadButton.setBackgroundColor(getResources().getColor(R.color.white_FAFAFA));
                break;
            case BLUE:
                downloadButton.setTextColor(getResources().getColor(R.color.white));
                downloadButton.setBackgroundColor(getResources().getColor(R.color.cta_blue));
                break;
        }


        // Runs after the adapter is attached, so the loaded list can be handed to it straight
        // away.
        loadCallScreens();

        // Registers this activity with Kohii and uses the carousel as its bucket. The global
        // VolumeInfo starts every video muted at zero volume.
        Manager manager = kohii.register(this).addBucket(carousel);
        kohii.applyVolumeInfo(new VolumeInfo(true, 0.0f), manager, Scope.GLOBAL);

        backButton.setOnClickListener(this::onBackClicked);

        Bundle params = new Bundle();
        params.putString("Screen", "set_wallpaper_carousel");
        analytics.logEvent("Show_Screen", params);

        // The activation sheet appears at most once across launches, and only while permissions
        // are missing. The persisted flag is set before the sheet is shown.
        if (AdConfigHelper.shouldShowActivateDialog()) {
            if (!ThemeSettings.isActivateCsDisplayed(this)) {
                if (!hasAllPermissions()) {
                    ThemeSettings.setActivateCsDisplayed(this);
                    ActivateCallscreenBSD bottomSheetDialog = ActivateCallscreenBSD.newInstance(null, null);
                    bottomSheetDialog.show(getSupportFragmentManager(), "ActivateCallscreenBSD");
                }
            }
        }
    }

    private void onBackClicked(View o) {
        onBackPressed();
    }

    /**
     * SessionStats.applyCount is static, so the session dialog appears on the first successful
     * apply in a process and not after.
     */
    private void showSessionDialogOnce() {
        if (SessionStats.applyCount < 1) {
            SessionStats.applyCount++;
            Utility.showSessionDialog(this, getSupportFragmentManager());
        }
    }

    private void onDownloadTextClicked(Object o) {
        showAdThenDownload();
    }

    /**
     * Same gate as onBackPressed, using the CTA click config. If an interstitial is shown, the
     * download runs from onCtaAdClosed once it closes. In every other case it runs at once.
     */
    private void showAdThenDownload() {
        MainAdsLoader mainAdsLoader = MainAdsLoader.getInstance(this);
        FsAdConfig carouselCtaClickAdConfig = AdConfigHelper.getAdConfig().getCarouselCtaClickAdConfig();
        if (carouselCtaClickAdConfig != null && !isAdFrequencyExceeded()) {
            if (carouselCtaClickAdConfig.showAd(this)) {
                if (mainAdsLoader.isInterstitialReady()) {
                    LiveData<AdStatus> data = mainAdsLoader.getInterstitialLoader().getStatusLiveData();
                    data.observe(this, (adStatus) -> {
                        onCtaAdClosed(data, adStatus);
                    });
                    ThemeSettings.setCurrInterstPlace(this, "cs_carousel");
                    mainAdsLoader.getInterstitialLoader().show(this);
                    UserSettings.updateInterstitialTimestamp(CallscreensCarouselActivity.this);
                    return;
                } else if (!mainAdsLoader.isInterstitialLoading()) {
                    UserSettings.updateInterstitialTimestamp(CallscreensCarouselActivity.this);
                    mainAdsLoader.loadInterstitial();
                }
            }
        }

        downloadClickListener.onClick(downloadButton);
    }

    /**
     * Example: with a maximum of 3 and 3 recorded clicks this session, it returns true and no
     * interstitial is attempted.
     */
    private boolean isAdFrequencyExceeded() {
        int clicksThisSession = ThemeSettings.getInterstitialAdsClicksThisSession(this);
        return clicksThisSession >= AdConfigHelper.getMaxInterstitialClicks();
    }

    /**
     * Repeated callbacks for the current position are ignored. A position past the loaded list
     * only updates selectedPosition, leaving selectedCallScreen and the button as they were.
     */
    private void onItemChanged(RecyclerView.ViewHolder viewHolder, int adapterPosition) {
        if (selectedPosition == adapterPosition) return;
        selectedPosition = adapterPosition;

        if (adapterPosition < callScreens.size()) {
            selectedCallScreen = callScreens.get(adapterPosition);
            updateDownloadButton();
            // If the video state is not known yet, this returns early. onResourceLoaded calls it
            // again once the adapter reports.
            loadNativeAdForSelected();

            Bundle params = new Bundle();
            params.putString("cs", selectedCallScreen.getShortname());
            analytics.logEvent("Carousel_Item_Selected", params);
        }
    }

    /**
     * Does nothing without a selection or while the screen is closing. Missing permissions send
     * the user to the activation sheet or to the next system request, and the unlock or download
     * step is not reached.
     */
    private void onDownloadClick(View v) {
        if (isFinishing() || isDestroyed()) return;

        if (selectedCallScreen == null) return;

        if (!hasAllPermissions()) {
            if (AdConfigHelper.isAdsEnabled()) {
                ActivateCallscreenBSD bottomSheetDialog = ActivateCallscreenBSD.newInstance(selectedCallScreen.getShortname(), selectedCallScreen.getResources());
                bottomSheetDialog.show(getSupportFragmentManager(), "ActivateCallscreenBSD");
            } else {
                ensurePermissions();
            }
            return;
        }

        showUnlockOrDownload(selectedCallScreen.getShortname(), selectedCallScreen.getResources());
    }

    /**
     * Checks run in a fixed order. A click-limit hide wins. A missing or Error resource state only
     * hides the container. An ad is requested once per selected position, because loadedPosition
     * is set before subscribing. Any earlier ad subscription is disposed, so a late result for an
     * old position is never displayed. The subscription lasts until destroy, so refreshed ads
     * still show after the user leaves and returns.
     */
    private void loadNativeAdForSelected() {
        if (videoCarouselViewModel == null) return;

        if (shouldHideAd()) {
            return;
        }

        ResourceLoadedState state = resourceStates.get(selectedPosition);
        if (state == null) {
            adContainer.setVisibility(View.INVISIBLE);
            return;
        }

        if (state == ResourceLoadedState.Error) {
            // Video failed to start loading
            adContainer.setVisibility(View.INVISIBLE);
            return;
        }

        if (selectedPosition == loadedPosition) {
            // Already requested
            return;
        }

        loadedPosition = selectedPosition;
        if (nativeAdDisposable != null && !nativeAdDisposable.isDisposed()) {
            nativeAdDisposable.dispose();
        }
        nativeAdDisposable = videoCarouselViewModel.getNativeAd(true)
                .observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(adResult -> displayNativeAd(adResult), e -> logStreamError(e));
    }

    private static void logStreamError(Throwable th) {
        Log.e("KeyboardCarousel", "getNativeAdStream", th);
    }

    /**
     * Hides only when the persisted click limit is reached and the view model reports a click. An
     * exception from either check leaves the result false. Hiding also removes the current ad
     * view.
     */
    private boolean shouldHideAd() {
        boolean shouldHideAd = false;

        try {
            if (ThemeSettings.hasReachedNativeAdClickLimit(this) && videoCarouselViewModel.isNativeAdClicked()) {
                shouldHideAd = true;
            } else {
                shouldHideAd = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (shouldHideAd && adContainer != null) {
            adContainer.removeAllViews();
            adContainer.setVisibility(View.INVISIBLE);
        }

        return shouldHideAd;
    }

    /**
     * The request runs on the io scheduler and its result is delivered on the main thread. It is
     * held in disposables, which onDestroy clears.
     */
    private void loadCallScreens() {
        loadingContainer.setVisibility(View.VISIBLE);

        String themeId = ThemeUtils.getShortName();

        disposables.add(WThemeApi.getInstance().getCallScreens(themeId, 0)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callScreenList -> {
                    onCallScreensLoaded(callScreenList);
                }, th -> {
                    onCallScreensError(th);
                }));
    }

    /**
     * Any request failure shows a connectivity toast and closes the screen.
     */
    private void onCallScreensError(Throwable th) {
        Toast.makeText(CallscreensCarouselActivity.this, "Please enable your internet connection to continue", Toast.LENGTH_LONG).show();
        loadingContainer.setVisibility(View.GONE);
        finish();

        th.printStackTrace();
    }

    /**
     * A null or empty list shows a toast, records a non-fatal report and finishes. The second
     * check keeps such a list away from the adapter. The optional intent extra scrolls to the
     * first item with a matching shortname; with no match the carousel stays at the start.
     */
    private void onCallScreensLoaded(List<CallScreen> items) {
        if (items == null || items.isEmpty()) {
            Toast.makeText(CallscreensCarouselActivity.this, "Error retrieving call screens", Toast.LENGTH_LONG).show();
            FirebaseCrashlytics.getInstance().recordException(new Throwable("CallscreensCarouselActivity: CallScreens list null or empty"));
            finish();
        }
        loadingContainer.setVisibility(View.GONE);

        if (items != null && !items.isEmpty()) {
            this.callScreens = items;

            carouselAdapter.setItems(items);

            if (getIntent() != null) {
                String selectCallscreenId = getIntent().getStringExtra("extra_scroll_to_item");
                if (StringUtils.isNotEmpty(selectCallscreenId)) {
                    for (int i = 0; i < items.size(); i++) {
                        CallScreen callScreen = items.get(i);
                        if (callScreen.getShortname().equals(selectCallscreenId)) {
                            carousel.scrollToPosition(i);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows apply when the call screen's folder already exists on disk and download otherwise;
     * with no selection the label is left unchanged.
     */
    private void updateDownloadButton() {
        if (selectedCallScreen != null) {
            if (WallpaperDiskManager.appCallerDirectoryExists(CallscreensCarouselActivity.this, selectedCallScreen.getShortname())) {
                downloadButton.setText(R.string.apply);
            } else {
                downloadButton.setText(R.string.download);
            }
        }
    }

    /**
     * With CLEAR_TOP and SINGLE_TOP, an existing instance in the task is brought forward and the
     * activities above it are cleared, rather than a second copy being stacked.
     */
    private void restartActivity() {
        Intent intent = new Intent(this, CallscreensCarouselActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Order: mark the live data, start watching the overlay permission, open the system overlay
     * settings for this package, then show the hint. Any exception, such as no activity handling
     * the settings intent, is only logged.
     */
    private void requestDrawOverApps() {
        try {
            getDrawPermissionLiveData().postValue(true);
            checkDrawOverAppsPermission();

            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, 9797);

            PermissionHelper.showOverlayPermissionHint(this);
        } catch (Exception e) {
            Log.e("KeyboardCarousel", "openDrawOverApps", e);
        }
    }

    /**
     * A later report for a position replaces the earlier one. Only a report for the selected
     * position triggers an ad load; the others are stored for when they are selected.
     */
    @Override
    public void onResourceLoaded(int position, ResourceLoadedState state) {
        resourceStates.put(position, state);

        if (selectedPosition == position) {
            loadNativeAdForSelected();
        }
    }

    /**
     * Returns early when no action bar results, which hideActionBar also tolerates.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.activity_simple_toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar == null) return;
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setTitle(getString(R.string.nav_callscreens));
    }

    private void hideActionBar() {
        if (actionBar == null) return;
        actionBar.hide();
    }

    /**
     * Rechecks the click limit on every resume so an ad can be removed on return. A deferred
     * overlay request is started here, once, then cleared.
     */
    @Override
    public void onResume() {
        super.onResume();

        shouldHideAd();

        if (pendingOverlayPermission) {
            pendingOverlayPermission = false;
            requestDrawOverApps();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Paired with the unregister in onStop, so no bus event is delivered while the screen is
        // stopped.
        GlobalEventBus.register(this);
    }

    @Override
    protected void onStop() {
        GlobalEventBus.unregister(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The call screens request and the ad refresh timer end with the screen.
        disposables.clear();
        if (adCountDownTimer != null) {
            adCountDownTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Permission state is re-read from the system instead of grantResults, so the same logic
     * serves every request code. Below API 33 notifications count as granted. Ad-enabled configs
     * stop here and rely on the activation sheet.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean postNotificationsGranted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // Notification permission is still missing
        } else {
            postNotificationsGranted = true;
        }

        boolean phoneStateGranted = PermissionHelper.hasPhoneStatePermission(this);
        boolean drawOverAppsGranted = PermissionHelper.canDrawOverlays(this);

        if (AdConfigHelper.isAdsEnabled()) {
            return;
        }

        if (postNotificationsGranted) {
            // On API 31+ a missing phone state permission is requested next. Otherwise, if the
            // overlay is missing, the service is told phone state is granted and the overlay step
            // waits for onResume.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (!phoneStateGranted) {
                    requestPhoneStatePermission();
                } else if (!drawOverAppsGranted) {
                    PhoneCallService.onPhoneStateGranted(this);
                    pendingOverlayPermission = true;
                }
            } else {
                if (!drawOverAppsGranted) {
                    pendingOverlayPermission = true;
                }
            }
        } else {
            requestNotificationPermission();
        }
    }

    /**
     * Overlay access is always required, phone state from API 31 and notifications from API 33.
     * Example: on API 32 with overlay granted and phone state denied it returns false, and
     * notifications are not checked.
     */
    private boolean hasAllPermissions() {
        boolean hasAllPermissions;
        boolean isDrawOverAppsGranted = PermissionHelper.canDrawOverlays(this);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            isDrawOverAppsGranted = isDrawOverAppsGranted && PermissionHelper.hasPhoneStatePermission(this);
        }

        hasAllPermissions = isDrawOverAppsGranted;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            boolean isPostNotificationsGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
            hasAllPermissions = hasAllPermissions && isPostNotificationsGranted;
        }

        return hasAllPermissions;
    }
}
