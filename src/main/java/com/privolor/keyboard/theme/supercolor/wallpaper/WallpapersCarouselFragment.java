/*
 * Shows a horizontal carousel of live wallpapers with video previews, with a call-to-action button
 * that applies, downloads or unlocks the selected item, and a native ad whose call-to-action takes
 * its color from the selected preview's palette. Selection changes from the carousel and
 * per-position load results reported back by the adapter through onResourceLoaded both lead into
 * updateDownloadButton and updateNativeAd. Those two share selectedPosition, resourceStates and
 * appliedPosition. updateNativeAd zips an ad source, either the loader's preloaded ad or the view
 * model's ad, with a palette Single and displays the pair once both emit. The call-to-action and
 * the back press may first show an interstitial, and they carry on with their action only after
 * the ad reports CLOSED. Event bus subscriptions live between onResume and onPause and refresh the
 * button after downloads.
 */
package com.privolor.keyboard.theme.supercolor.wallpaper;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.palette.graphics.Palette;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jakewharton.rxbinding2.view.RxView;
import com.singular.sdk.Singular;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.data.FsAdConfig;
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
import com.privolor.keyboard.theme.supercolor.ads.OnboardingConfigHelper;
import com.privolor.keyboard.theme.supercolor.helper.AppContentHelper;
import com.privolor.keyboard.theme.supercolor.helper.image.PreviewFetcherSingle;
import com.privolor.keyboard.theme.supercolor.helper.image.PreviewPalette;
import com.privolor.keyboard.theme.supercolor.helper.stats.SessionStats;
import com.privolor.keyboard.theme.supercolor.settings.AppSettings;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.keyboard.theme.supercolor.videocarousel.ResourceLoadedListener;
import com.privolor.keyboard.theme.supercolor.videocarousel.ResourceLoadedState;
import com.privolor.keyboard.theme.supercolor.videocarousel.VideoCarouselAdapter;
import com.privolor.keyboard.theme.supercolor.videocarousel.VideoCarouselItem;
import com.privolor.keyboard.theme.supercolor.videocarousel.VideoCarouselViewModel;
import com.privolor.keyboard.theme.supercolor.wallpaper.dialog.PremiumWallpaperDialog;
import com.privolor.keyboard.theme.utils.ResolutionUtils;
import com.privolor.keyboard.theme.utils.StringUtils;
import com.privolor.livewallpaper.data.AppAttrib;
import com.privolor.livewallpaper.data.WallpaperDiskManager;
import com.privolor.livewallpaper.events.DialogDissmisedEvent;
import com.privolor.livewallpaper.events.NewThemeDownloaded;
import com.privolor.livewallpaper.events.OnApplyPackage;
import com.privolor.livewallpaper.util.Utility;
import com.yarolegovich.discretescrollview.DSVOrientation;
import com.yarolegovich.discretescrollview.DiscreteScrollView;
import com.yarolegovich.discretescrollview.transform.Pivot;
import com.yarolegovich.discretescrollview.transform.ScaleTransformer;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kohii.v1.exoplayer.Kohii;

public class WallpapersCarouselFragment extends Fragment implements ResourceLoadedListener {
    /**
     * Bound once, so the throttled click path and the delayed post-interstitial path both reach
     * onDownloadClick through the same listener.
     */
    private final View.OnClickListener downloadClickListener = this::onDownloadClick;
    /**
     * Maps an adapter position to the load result reported through onResourceLoaded. A missing
     * entry means no result yet, which hides the ad and, except at position 0, the button.
     */
    private HashMap<Integer, ResourceLoadedState> resourceStates = new HashMap<>();
    private final CompositeDisposable disposables = new CompositeDisposable();
    private View toolbar;
    private TextView title;
    private ImageView backButton;
    private ViewGroup nativeAdContainer;
    private DiscreteScrollView carousel;
    private TextView downloadButton;
    private VideoCarouselAdapter adapter;
    private Kohii kohii;
    private FirebaseAnalytics analytics;
    private List<AppAttrib> wallpapers = new ArrayList<>(); // the list to display
    private PremiumWallpaperDialog premiumDialog;
    /**
     * The initial -1 never equals a real adapter position, so the first onItemChanged call always
     * proceeds.
     */
    private int selectedPosition = -1; // currently selected wallpaper position
    /**
     * Reset to -1 after an apply request, so the next updateNativeAd for the same item runs again
     * instead of returning early.
     */
    private int appliedPosition = -1; // position for which an ad was last requested
    private AppAttrib selectedWallpaper;
    private boolean pendingFlag = false;
    private int pendingCount = 0;
    private VideoCarouselViewModel viewModel;
    /**
     * Holds the zipped ad-plus-palette stream. It is disposed before each new zip, so only the
     * latest selection's result reaches the container.
     */
    Disposable subscription;
    private boolean fullWidthAd = false;
    private boolean autoColorTopbar = false;
    /**
     * In dp. FULL_WIDTH style lowers it to 8 in onViewCreated.
     */
    private int cornerRadius = 30;
    private int adLayoutRes = R.layout.admob_native_carousel_rounded_corners_ad_label_no_bg;
    /**
     * Palette of the selected preview. storePalette writes it just before display, and
     * styleCallToAction reads it.
     */
    private Palette palette;
    /**
     * Started after a view-model ad is displayed. It is cancelled on restart and in onPause.
     */
    private CountDownTimer adTimer;
    private boolean showBestWallpapers = false;
    /**
     * identityHashCode of the ad last put into the container, or -1 before any. It is written only
     * when same-ad skipping is enabled.
     */
    private int lastAdIdentity = -1;

    /**
     * @param packageName LW package name
     */
    private void applyWallpaper(String packageName) {
        Log.d("WallpapersCarousel", "applyWallpaper");
        // On API 28 and later, the cutout mode on the window's layout attributes is set to short
        // edges before the apply request is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        ThemeSettings.setClickApplyWallpaper(getContext());
        // The apply request goes out on the global event bus with showPreviewScreen set, so a
        // subscriber elsewhere performs the actual apply.
        GlobalEventBus.getInstance().post(OnApplyPackage.newBuilder().packageName(packageName).showPreviewScreen(true).build());
        appliedPosition = -1;
    }

    /**
     * If the carousel CTA config allows an ad and the session limit is not reached, a ready
     * interstitial is shown and the download is deferred to onCarouselAdStatus. If none is ready,
     * a load starts (unless one is already loading) and the download runs at once.
     */
    private void showCarouselAdThenDownload() {
        MainAdsLoader loader = MainAdsLoader.getInstance(getContext());
        FsAdConfig adConfig = AdConfigHelper.getAdConfig().getCarouselCtaClickAdConfig();
        // first we show a fullscreen ad if needed, else we start loading one
        if (adConfig != null && !isAdLimitReached()
                && adConfig.showAd(requireContext())) {
            if (loader.isInterstitialReady()) {
                LiveData<AdStatus> adStatusLD = loader.getInterstitialLoader().getStatusLiveData();
                // The observer is tied to the view lifecycle and removes itself on CLOSED, which
                // triggers the deferred click.
                adStatusLD.observe(getViewLifecycleOwner(),
                        (status) -> onCarouselAdStatus(adStatusLD, status));
                ThemeSettings.setCurrInterstPlace(getContext(), "lw_carousel");
                loader.getInterstitialLoader().show(getActivity());
                // The interstitial timestamp is updated both when an ad is shown and when a load
                // is started.
                UserSettings.updateInterstitialTimestamp(getContext());
                // Returning here means the download action runs only from onCarouselAdStatus once
                // the ad closes.
                return;
            }

            if (!loader.isInterstitialLoading()) {
                UserSettings.updateInterstitialTimestamp(getContext());
                loader.loadInterstitial();
            }
        }

        // Reached when no interstitial was shown: config missing or declining, limit reached, or
        // ad not ready.
        downloadClickListener.onClick(downloadButton);
    }

    private void styleCallToAction(View adView) {
        if (adView == null) {
            return;
        }
        Context context = getContext();
        if (context == null) {
            return;
        }
        // Swatch fallback order is vibrant, then dark vibrant, then dominant. With no palette or
        // no swatch, the detail_native_cta resource color is used.
        @Nullable Palette.Swatch swatch = palette != null ? palette.getVibrantSwatch() : null;
        if (swatch == null && palette != null) {
            swatch = palette.getDarkVibrantSwatch();
        }
        if (swatch == null && palette != null) {
            swatch = palette.getDominantSwatch();
        }
        int colorInt = swatch == null ?
                ContextCompat.getColor(context, R.color.detail_native_cta) : swatch.getRgb();
        StateListDrawable bg = new StateListDrawable();
        PaintDrawable paintDrawable = new PaintDrawable(colorInt);
        paintDrawable.setCornerRadius(ResolutionUtils.dpToPx(context, cornerRadius));
        // An empty state set matches every state, so this one rounded drawable is the background
        // in all states.
        bg.addState(new int[]{}, paintDrawable);
        adView.setBackground(bg);
        // With the autocolor top bar, the toolbar takes the same color as the CTA, and the title
        // and back icon turn white.
        if (autoColorTopbar && toolbar != null) {
            toolbar.setBackground(new PaintDrawable(colorInt));
            title.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            ImageViewCompat.setImageTintList(backButton, ColorStateList.valueOf(getResources().getColor(R.color.white)));
        }
    }

    /**
     * Determines whether to take the ad from the ads loader or from the view model.
     *
     * @param adLoaded  state
     * @return Observable which emits the native ad result.
     */
    private Observable<NativeAdResultAdmobUnified> prepareAdSource(boolean adLoaded) {
        Observable<NativeAdResultAdmobUnified> result;
        if (adLoaded) {
            // Only the first ad emitted by the loader is taken. prepareAdResult then starts a
            // refill and casts the result.
            result = MainAdsLoader.getInstance(getContext()).getNativeLoader().getNativeAd(true)
                    .firstElement()
                    .map((mixed) -> prepareAdResult(mixed))
                    .toObservable();
        } else {
            // otherwise the ad comes from the view model
            result = viewModel.getNativeAd(true).cast(NativeAdResultAdmobUnified.class);
        }
        return result;
    }

    private boolean isAdLimitReached() {
        // For example, a maximum of 3 with 3 clicks this session gives true, so neither the CTA
        // nor the back press shows an interstitial.
        return ThemeSettings.getInterstitialAdsClicksThisSession(getContext()) >= AdConfigHelper.getMaxInterstitialClicks();
    }

    /**
     * Shows the native ad if the selected item's resource loaded without error.
     */
    private void displayNativeResult(NativeAdResult adResult, boolean preloaded) {
        Log.d("WallpapersCarousel", "displayNative");
        if (adResult.isError()) {
            Log.d("WallpapersCarousel", "displayNative - error. Skipping.");
        } else {
            // The state is checked again at display time, because the selected item's load may
            // have failed, or the selection may have moved to a position with no result, after the
            // zip started.
            ResourceLoadedState state = resourceStates.get(selectedPosition);
            // Only AdMob unified results are shown. Other result types are dropped without
            // logging.
            if (state != null && state != ResourceLoadedState.Error && adResult.isAdmobUnified()) {
                displayNativeAd(((NativeAdResultAdmobUnified) adResult).nativeAd, preloaded);
            }
        }
    }

    private void displayNativeAd(NativeAd nativeAd, boolean preloaded) {
        if (AdConfigHelper.isSameAdSkipEnabled()) {
            // Compares object identity: when the same ad instance is emitted again while the
            // container still shows it, the view already in the container is kept.
            int identity = System.identityHashCode(nativeAd);
            // The view is rebuilt when the ad is a different instance, the container is not
            // visible, or the container is empty.
            if (identity != lastAdIdentity || nativeAdContainer.getVisibility() != View.VISIBLE
                    || nativeAdContainer.getChildCount() == 0) {
                AdmobNativePresenter presenter = new AdmobNativePresenter(getContext());
                AdmobNativePresenterWithBody presenter2 = new AdmobNativePresenterWithBody(getContext());
                // fullWidthAd is set by the FULL_WIDTH style in onViewCreated and selects the
                // presenter that includes the body view.
                View adView = fullWidthAd ?
                        presenter2.createAdView(nativeAd, adLayoutRes, true) :
                        presenter.createAdView(nativeAd, adLayoutRes, true);

                nativeAdContainer.removeAllViews();
                nativeAdContainer.addView(adView);
                nativeAdContainer.setVisibility(View.VISIBLE);
                // Styling happens after insertion, using the palette that storePalette set just
                // before display.
                styleCallToAction(adView.findViewById(R.id.call_to_action));
                lastAdIdentity = identity;
            }
        } else {
            // With same-ad skipping off, every call replaces the container's view, even for an
            // identical ad.
            AdmobNativePresenter presenter = new AdmobNativePresenter(getContext());
            AdmobNativePresenterWithBody presenter2 = new AdmobNativePresenterWithBody(getContext());
            View adView = fullWidthAd ?
                    presenter2.createAdView(nativeAd, adLayoutRes, true) :
                    presenter.createAdView(nativeAd, adLayoutRes, true);

            nativeAdContainer.removeAllViews();
            nativeAdContainer.addView(adView);
            nativeAdContainer.setVisibility(View.VISIBLE);
            styleCallToAction(adView.findViewById(R.id.call_to_action));
        }

        // Gets adLoaded, so the timer starts only for ads from the view model. The impression
        // count is captured now and compared when the timer finishes.
        if (!preloaded) {
            startAdTimer(MainAdsLoader.getInstance(getContext()).getNativeLoader().getImpressionCount());
        }
    }

    /**
     * Builds the Single which loads the selected wallpaper's preview and extracts its palette.
     */
    private Single<Palette> buildPreviewSingle() {
        // previewUrl here only decides between loading by resource name and using the placeholder.
        // The name itself comes from getPreviewResourceName, which repeats the lookup.
        String previewUrl = getContext() != null && selectedWallpaper != null ?
                VideoCarouselItem.from(getContext(), selectedWallpaper).getPreviewImageUrl() : null;
        Picasso p = Picasso.get();
        PreviewFetcherSingle.Builder builder = PreviewFetcherSingle.builder()
                .picasso(p);

        if (StringUtils.isNotEmpty(previewUrl)) {
            builder.resourceName(getPreviewResourceName());
        } else {
            builder.placeholderRes(R.drawable.wallpaper_thumb);
        }
        // The built fetcher is the Single's source. It is subscribed on the main thread, and its
        // bitmap is turned into a palette by paletteFromBitmap.
        return Single.create(builder.build())
                .subscribeOn(AndroidSchedulers.mainThread())
                .flatMap(WallpapersCarouselFragment::paletteFromBitmap);
    }

    /**
     * Returns the preview URL when present, otherwise the full resource name of the placeholder
     * drawable.
     */
    private String getPreviewResourceName() {
        String previewUrl = selectedWallpaper != null ?
                VideoCarouselItem.from(getContext(), selectedWallpaper).getPreviewImageUrl() : null;
        return StringUtils.isNotEmpty(previewUrl) ? previewUrl :
                getResources().getResourceName(R.drawable.wallpaper_thumb);
    }

    private void triggerDownloadClick() {
        downloadClickListener.onClick(downloadButton);
    }

    private void onCarouselAdStatus(LiveData<AdStatus> adStatusLD, AdStatus status) {
        if (status == AdStatus.CLOSED) {
            // Observers are removed on CLOSED so later status changes of the shared interstitial
            // loader don't trigger another download. The click then follows after 500 ms.
            adStatusLD.removeObservers(getViewLifecycleOwner());
            // trigger the download click after a short delay
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(
                    this::triggerDownloadClick,
                    500
            );
        }
    }

    private NativeAdResultAdmobUnified prepareAdResult(NativeAdResult ad) {
        // The buffer the ad was taken from is refilled.
        MainAdsLoader.getInstance(getContext()).getNativeLoader().load();
        // The cast assumes the loader holds only unified results. A different type fails inside
        // the stream and reaches logAdLoadError.
        return (NativeAdResultAdmobUnified) ad;
    }

    private static SingleSource<Palette> paletteFromBitmap(Bitmap preview) {
        // Passes the bitmap with a fixed color into PreviewPalette.
        return PreviewPalette.fromBitmap(preview, Color.parseColor("#42a847"));

    }

    /**
     * Zip combiner: it stores the palette as a side effect and passes the ad through, so the
     * palette is set before displayLoadedAd styles the CTA.
     */
    private NativeAdResultAdmobUnified storePalette(NativeAdResultAdmobUnified adResult,
            Palette palette) {
        this.palette = palette;
        return adResult;
    }

    private void displayLoadedAd(boolean preloaded, NativeAdResultAdmobUnified ad) {
        displayNativeResult(ad, preloaded);
    }

    private static void logAdLoadError(Throwable t) {
        Log.e("WallpapersCarousel", "loadAndDisplayAd", t);
    }

    /**
     * Applies the selected wallpaper, or shows the premium or download dialog.
     */
    private void onDownloadClick(View v) {
        // The delayed click from onCarouselAdStatus can arrive after the fragment is detached or
        // with nothing selected, so those cases return early.
        if (getContext() == null || !isAdded() || selectedWallpaper == null) {
            return;
        }
        String shortName = selectedWallpaper.shortname;
        // For example, shortname "abc" gives "com.privolor.livewallpaper.abc", the name checked on
        // disk and sent to apply.
        String packageName = "com.privolor.livewallpaper." + shortName;
        // The premium feature is on only when the string resource equals "true" exactly.
        boolean isPremiumEnabledInApp = getString(R.string.premium_wallpapers_enabled).equals("true");
        // Any non-zero isPremium counts as premium. Such items open the premium dialog instead of
        // applying or downloading.
        if (selectedWallpaper.isPremium != 0 && isPremiumEnabledInApp) {
            if (premiumDialog == null) {
                premiumDialog = new PremiumWallpaperDialog();
            }
            // A dialog already registered under the tag is removed before showing. The isAdded
            // check keeps the one cached instance from being shown twice.
            Fragment fragment = getChildFragmentManager().findFragmentByTag("PremiumWallpaperDialog");
            if (fragment != null) {
                getChildFragmentManager().beginTransaction()
                        .remove(fragment)
                        .commit();
            }
            if (!premiumDialog.isAdded()) {
                premiumDialog.show(getChildFragmentManager(), "PremiumWallpaperDialog");
            }
        } else if (WallpaperDiskManager.appDirectoryExists(getContext(), packageName, shortName)) {
            Log.d("WallpapersCarousel", "onDownloadClick - appResourcesExist");
            Bundle b = new Bundle();
            b.putString("label", "apply_default_lw");
            analytics.logEvent("buttonClick", b);
            applyWallpaper(packageName);
        } else {
            Log.d("WallpapersCarousel", "onDownloadClick - appResourcesExist false");

            Bundle bundle = new Bundle();
            bundle.putString("label", "download_gallery_lw");
            bundle.putString("App_Name", shortName);
            analytics.logEvent("buttonClick", bundle);
            // The download URL is the configured base URL followed by the item's resource path.
            String url = AppSettings.getResourcesBaseUrl(getContext()) +
                    selectedWallpaper.resource;
            String previewUrl = VideoCarouselItem.from(getContext(), selectedWallpaper).getPreviewImageUrl();
            // With direct apply, the request carries the download and preview URLs and clears
            // appliedPosition like applyWallpaper. Otherwise the download dialog receives the same
            // three values.
            if (AdConfigHelper.isDirectApplyEnabled()) {
                ThemeSettings.setClickApplyWallpaper(getContext());
                GlobalEventBus.getInstance().post(OnApplyPackage.newBuilder().packageName(
                                        packageName).downloadUrl(url)
                                .previewImageUrl(previewUrl)
                                .showPreviewScreen(true)
                                .build());
                appliedPosition = -1;
            } else {
                DownloadThemeDialogWithAdBSD dialog = DownloadThemeDialogWithAdBSD.newInstance(
                        packageName, url, previewUrl);
                dialog.show(getFragmentManager(), "DownloadThemeDialogBSD");
            }
        }
    }

    private void onBackClick(View v) {
        getActivity().onBackPressed();
    }

    private void onItemChanged(RecyclerView.ViewHolder viewHolder, int adapterPosition) {
        Log.d("WallpapersCarousel", "addOnItemChangedListener > prevSelectedPos " + selectedPosition +
                " pos " + adapterPosition);
        // position is equal to previous position
        if (selectedPosition == adapterPosition) {
            return;
        }
        selectedPosition = adapterPosition;
        // For a position past the list end, selectedPosition still moves but selectedWallpaper
        // keeps its previous value, and the button and ad are not updated.
        if (wallpapers.size() > adapterPosition) {
            this.selectedWallpaper = this.wallpapers.get(adapterPosition);
            Log.d("WallpapersCarousel", "addOnItemChangedListener > selectedWallpaper pos " + adapterPosition);
            // Both updates read selectedWallpaper and selectedPosition, so they run only after
            // both are set.
            updateDownloadButton();
            updateNativeAd();
            Bundle b = new Bundle();
            b.putString("lw", selectedWallpaper.shortname);
            analytics.logEvent("Carousel_Item_Selected", b);
            if (Utility.isSingularEnabled(requireContext())) {
                Singular.event("LW_Carousel_Slide");
            }
        }
    }

    private void onDownloadThrottled(Object clickEvent) {
        showCarouselAdThenDownload();
    }

    private void updateNativeAd() {
        // When the click limit is reached and the view-model ad was clicked, the container is
        // emptied and no ad is loaded.
        if (hideAdIfDisabled()) {
            return;
        }

        ResourceLoadedState state = resourceStates.get(selectedPosition);
        if (state == null) {
            nativeAdContainer.setVisibility(View.INVISIBLE);
            // state null is initial state so we don't use this to update we just hide as we
            // wait on onResourceLoaded callback
            return;
        }
        // if error is set as state, we hide the ad
        if (state == ResourceLoadedState.Error) {
            nativeAdContainer.setVisibility(View.INVISIBLE);
            return;
        }

        // in case some other async methods call this twice when item didn't change
        // as in already displayed the ad and preview this is how we avoid duplicate
        // loads
        if (selectedPosition ==
                appliedPosition) {
            return;
        }
        appliedPosition =
                selectedPosition;
        // on every item changed we have to reload the preview and the ad and apply proper
        // colors
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }

        // The loader's ad is used only when preloading is enabled and the loader holds an ad, and
        // the view-model ad is missing, expired, or clicked and ready; taking it refills the
        // loader. Every other case uses the view model.
        boolean preloadEnabled = OnboardingConfigHelper.isPreloadNativeEnabled();
        // For example, with preloading on, the loader holding an ad and the view-model ad expired,
        // adLoaded is true. With a fresh, unclicked view-model ad, it is false.
        boolean showPreloadedAd = (preloadEnabled && MainAdsLoader.getInstance(getContext()).getNativeLoader().hasAd());
        boolean adLoaded = showPreloadedAd && (!viewModel.hasNativeAd() || viewModel.isNativeAdExpired()
                || (viewModel.isNativeAdClicked() && viewModel.isNativeAdReady()));

        // zip emits only after the ad source and the palette Single have each produced one item.
        // AutoDispose ends the stream at ON_STOP, and errors only get logged.
        subscription = Observable.zip(
                        prepareAdSource(adLoaded), buildPreviewSingle().toObservable(),
                        (a, b) -> storePalette(a, b)).as(
                        AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_STOP)
                        ))
                .subscribe((a) -> displayLoadedAd(adLoaded, a), WallpapersCarouselFragment::logAdLoadError);
    }

    private void loadWallpapers() {
        if (getContext() == null) return;

        // The best list is used only when requested and non-null. Otherwise the full list is used,
        // and if both are null nothing is bound.
        List<AppAttrib> values = showBestWallpapers ? AppContentHelper.getInstance().getBestLiveWallpapers(getContext())
                : null;
        if (values == null) {
            values = AppContentHelper.getInstance().getLiveWallpapers(getContext());
        }
        if (values == null) {
            return;
        }
        // The list is built only when empty, so later calls reuse it and only the deeplink
        // reordering and rebinding repeat.
        if (wallpapers == null || wallpapers.isEmpty()) {
            wallpapers = new ArrayList<>(values);
            // add the paired wallpaper at position 0 in case it's available
            ConfigResponse config = ConfigResponse.load(getContext());
            // The paired wallpaper is prepended only to the full list, and only when it has both a
            // preview image and a preview video.
            if (!config.isEmpty() && config.hasPairedLW() && !showBestWallpapers) {
                AppAttrib pair = config.pairedLW;
                if (!StringUtils.isEmpty(pair.preview_img) && !StringUtils.isEmpty(pair.preview_video)) {
                    wallpapers.add(0, pair);
                }
            }
        }
        // manage deeplink
        String deeplinkedLw = ThemeSettings.getDeeplinkLwShortname(getContext());
        if (wallpapers != null && StringUtils.isNotEmpty(deeplinkedLw)) {
            // For example, deeplink shortname "b" in [a, b, c] gives [b, a, c]. Only the first
            // match is moved.
            for (int i = 0; i < wallpapers.size(); i++) {
                AppAttrib w = wallpapers.get(i);
                if (w != null && deeplinkedLw.equals(w.shortname)) {
                    // we remove it at that index and move it to index 0 so carousel is already
                    // positioned at that item
                    wallpapers.remove(i);
                    wallpapers.add(0, w);
                    break;
                }
            }
        }
        bindCarouselAdapter(wallpapers);
        // Only positive positions are scrolled to after rebinding.
        if (selectedPosition > 0) {
            carousel.scrollToPosition(selectedPosition);
        }
    }

    private void onDetailsLoaded() {
        // Loads only while the list is still empty, so a list that is already bound isn't rebuilt
        // when detail data arrives.
        if (wallpapers.isEmpty()) {
            loadWallpapers();
        }
    }

    private AppAttrib getScrollTarget() {
        // Null when the fragment has no arguments or the key is absent.
        return getArguments() == null ? null :
                (AppAttrib) getArguments().getSerializable("extra_scroll_to_item");
    }

    private void updateDownloadButton() {
        if (selectedWallpaper == null || getContext() == null) {
            return;
        }
        ResourceLoadedState state = resourceStates.get(selectedPosition);

        if (selectedPosition == 0) {
            // position 0 always shows the button
            downloadButton.setVisibility(View.VISIBLE);
        } else if (state == null || state == ResourceLoadedState.Error) {
            downloadButton.setVisibility(View.GONE);
        } else {
            downloadButton.setVisibility(View.VISIBLE);
        }

        String shortName = selectedWallpaper.shortname;
        String packageName = "com.privolor.livewallpaper." + shortName;

        // The label reads Apply when the resources are on disk, and Unlock otherwise. The same
        // package-name rule as onDownloadClick is used.
        if (WallpaperDiskManager.appDirectoryExists(getContext(), packageName, shortName)) {
            downloadButton.setText(R.string.apply);
        } else {
            downloadButton.setText(R.string.unlock);
        }
    }

    /**
     * Builds carousel items from the wallpapers and preloads the first previews.
     */
    private void bindCarouselAdapter(List<AppAttrib> wallpapers) {
        // An empty or null list leaves the adapter's current items untouched.
        if (wallpapers == null || wallpapers.isEmpty()) return;

        List<VideoCarouselItem> items = new ArrayList<>(wallpapers.size());
        for (AppAttrib w : wallpapers) {
            items.add(VideoCarouselItem.from(getContext(), w));
        }

        // preload preview imgs for up to 3 items
        if (items.size() > 0) {
            // Picasso's fetch() loads into its cache with no target, so the first preview gets
            // high priority and the next two normal priority.
            Picasso.get().load(items.get(0).getPreviewImageUrl()).priority(Picasso.Priority.HIGH).fetch();
        }
        if (items.size() > 1) {
            Picasso.get().load(items.get(1).getPreviewImageUrl()).priority(Picasso.Priority.NORMAL).fetch();
        }
        if (items.size() > 2) {
            Picasso.get().load(items.get(2).getPreviewImageUrl()).priority(Picasso.Priority.NORMAL).fetch();
        }
        adapter.setItems(items);
    }

    private void startAdTimer(int impressionCount) {
        // The refresh delay comes from config. A running timer is cancelled so only one countdown
        // exists.
        long timeLimit = AdConfigHelper.getNativeAdRefreshMillis();
        if (adTimer != null) {
            adTimer.cancel();
        }
        // Ticks every 100 ms, but onTick does nothing. Only onFinish acts.
        adTimer = new CountDownTimer(timeLimit, 100) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // For example, with a minimum of 2 and 1 impression, nothing is reloaded.
                boolean shouldReload = impressionCount >= AdConfigHelper.getMinImpressionsForRefresh();
                if (shouldReload) {
                    // The impression count compared is the one captured when the ad was displayed,
                    // not the current one.
                    MainAdsLoader.getInstance(getContext()).getNativeLoader().reload();
                }
            }
        }.start();
    }

    private boolean hideAdIfDisabled() {
        boolean disableAd = false;
        // Both conditions must hold. Any exception from these checks is printed, and the ad stays
        // enabled.
        try {
            if (ThemeSettings.hasReachedNativeAdClickLimit(getContext())) {
                if (viewModel.isNativeAdClicked()) {
                    disableAd = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The null check covers calls made before onViewCreated has bound the container.
        if (disableAd && nativeAdContainer != null) {
            nativeAdContainer.removeAllViews();
            nativeAdContainer.setVisibility(View.INVISIBLE);
        }
        return disableAd;
    }

    @Override
    public void onResourceLoaded(int position, ResourceLoadedState state) {
        // store resource state
        resourceStates.put(position, state);
        // update it if it's for currently selected item
        if (selectedPosition == position) {
            updateDownloadButton();
            updateNativeAd();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model is scoped to the activity, so its native ad state outlives this
        // fragment's view.
        this.viewModel =
                new ViewModelProvider(requireActivity()).get(VideoCarouselViewModel.class);
        this.kohii = Kohii.get(this);
        analytics = FirebaseAnalytics.getInstance(requireContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_videocarousel_themes, container, false);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Subscribe
    public void onDownloadEvent(DialogDissmisedEvent event) {
        // Otto subscriber, active only between onResume and onPause.
        if (event == null || StringUtils.isEmpty(event.packageName) || selectedWallpaper == null) {
            return;
        }
        String pkgSuffix = Utility.getShortnameFromPackage(event.packageName);
        // Only a dismissal for the currently selected wallpaper marks a user download and
        // refreshes the button.
        boolean downloadUserInitiated = event != null && pkgSuffix.equals(selectedWallpaper.shortname);
        if (downloadUserInitiated) {
            ThemeSettings.setUserDownloadedLw(getContext(), true);
            updateDownloadButton();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here pairs with registration in onResume. Cancelling the timer stops a
        // refresh from firing after the screen is left.
        GlobalEventBus.unregister(this);
        if (adTimer != null) {
            adTimer.cancel();
        }
        if (disposables != null) {
            disposables.clear();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        // Registration comes before the button refresh, so download events that follow are
        // delivered while visible.
        GlobalEventBus.register(this);
        updateDownloadButton();
        // Re-checks the click limit on return, for example after an ad click, and hides the ad if
        // it now applies.
        hideAdIfDisabled();
        ThemeSettings.setCurrVisibleScreen(getContext(), "lw_carousel");
    }

    @Subscribe
    public void onThemeDownloadEvent(NewThemeDownloaded event) {
        if (selectedWallpaper == null) {
            return;
        }
        // Events for packages other than the selected one are ignored.
        if (!Utility.getShortnameFromPackage(event.packageName).equals(selectedWallpaper.shortname)) {
            return;
        }
        updateDownloadButton();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Views are bound first because the style switches, adapter setup and loadWallpapers below
        // all use them.
        this.carousel = view.findViewById(R.id.carousel);
        this.nativeAdContainer = view.findViewById(R.id.wallpaper_native_ad_container);
        this.downloadButton = view.findViewById(R.id.wallpaper_download);
        this.toolbar = view.findViewById(R.id.toolbar);
        this.title = view.findViewById(R.id.title);
        this.backButton = view.findViewById(R.id.back);

        // Read before loadWallpapers, which picks the best or the full list from it.
        showBestWallpapers = getArguments() != null && getArguments().getBoolean(
                "extra_show_best_wallpapers", false);

        // Styles other than these two keep the rounded-corner layout and the container's own
        // padding.
        switch (AdConfigHelper.getNativeAdStyle()) {
            case ROUNDED_CORNERS: {
                int ctaMargin = (int) ResolutionUtils.dpToPx(getContext(), 20);
                nativeAdContainer.setPadding(ctaMargin, 0, ctaMargin, 0);
                adLayoutRes = R.layout.admob_native_carousel_rounded_corners_ad_label_no_bg;
                break;
            }
            case FULL_WIDTH: {
                fullWidthAd = true;
                nativeAdContainer.setPadding(0, 0, 0, 0);
                adLayoutRes = R.layout.admob_native_carousel_full_width_ad_label_no_bg;
                cornerRadius = 8;
                break;
            }
        }

        // Other CTA styles keep the button colors from the layout.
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

        // Title and back icon start black. With autocolor, the toolbar starts light, and
        // styleCallToAction later repaints it with the palette color.
        boolean shouldStyleTopbar = AdConfigHelper.getTopbarColor() ==
                AdConfigHelper.TopbarColor.AUTOCOLOR;
        title.setTextColor(getResources().getColor(R.color.black));
        ImageViewCompat.setImageTintList(backButton, ColorStateList.valueOf(getResources().getColor(R.color.black)));
        backButton.setOnClickListener(this::onBackClick);
        if (shouldStyleTopbar) {
            toolbar.setBackgroundColor(getResources().getColor(R.color.white_FAFAFA));
            autoColorTopbar = true;
        }

        // The adapter is created before loadWallpapers, since bindCarouselAdapter calls setItems
        // on it.
        adapter = new VideoCarouselAdapter(getContext(), R.layout.item_videocarousel_wallpaper, kohii
                , false, this);

        carousel.setOrientation(DSVOrientation.HORIZONTAL);
        carousel.setOffscreenItems(1);
        carousel.setOverScrollEnabled(true);
        // Side items shrink to 80% around the center, while the selected one stays at full size.
        carousel.setItemTransformer(new ScaleTransformer.Builder()
                .setMaxScale(1f)
                .setMinScale(.80f)
                .setPivotX(Pivot.X.CENTER)
                .setPivotY(Pivot.Y.CENTER)
                .build());
        carousel.setAdapter(adapter);
        carousel.addOnItemChangedListener(this::onItemChanged);

        // throttleFirst accepts one tap and drops further taps for the next 1000 ms.
        RxView.clicks(downloadButton)
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .subscribe(this::onDownloadThrottled);

        // load the new items and inform the kohii about items change
        loadWallpapers();
        // a list that this screen has to fetch first comes in later
        new ViewModelProvider(requireActivity()).get(WallpaperDetailViewModel.class).getDetailsLoaded()
                .observe(getViewLifecycleOwner(), loaded -> onDetailsLoaded());

        // The carousel is registered as a Kohii bucket for video playback.
        kohii.register(this).addBucket(carousel);

        Bundle b = new Bundle();
        b.putString("Screen", "set_wallpaper_carousel");
        analytics.logEvent("Show_Screen", b);
        // Tracked sessions also log an event named with the session count, such as "carousel_3".
        if (SessionStats.isTrackedSession(getContext())) {
            FirebaseAnalytics.getInstance(getContext()).logEvent("carousel_" +
                    SessionStats.getSessionCount(getContext()), new Bundle());
        }

        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(),
                new OnBackPressedCallback(true) {
                    // On CLOSED, the callback disables itself before re-dispatching back, so the
                    // press reaches the next handler instead of returning here.
                    private void onAdStatus(LiveData<AdStatus> adStatusLD, AdStatus status) {
                        if (status == AdStatus.CLOSED) {
                            adStatusLD.removeObservers(getViewLifecycleOwner());
                            setEnabled(false);
                            requireActivity().onBackPressed();
                        }
                    }

                    @Override
                    @SuppressWarnings("ConstantConditions")
                    public void handleOnBackPressed() {
                        // Mirrors showCarouselAdThenDownload with the back-carousel config. A
                        // ready interstitial delays leaving until it closes.
                        MainAdsLoader loader = MainAdsLoader.getInstance(getContext());
                        FsAdConfig backCarouselAdConfig =
                                AdConfigHelper.getAdConfig().getBackCarouselAdConfig();
                        // first we show a fullscreen ad if needed, else we start loading one
                        if (backCarouselAdConfig != null && !isAdLimitReached()
                                && backCarouselAdConfig.showAd(requireContext())) {
                            if (loader.isInterstitialReady()) {
                                LiveData<AdStatus> adStatusLD = loader.getInterstitialLoader().getStatusLiveData();
                                adStatusLD.observe(getViewLifecycleOwner(),
                                        (status) -> onAdStatus(adStatusLD, status));
                                ThemeSettings.setCurrInterstPlace(getContext(), "lw_carousel");
                                loader.getInterstitialLoader().show(getActivity());
                                UserSettings.updateInterstitialTimestamp(getContext());
                                return;
                            } else {
                                if (!loader.isInterstitialLoading()) {
                                    UserSettings.updateInterstitialTimestamp(getContext());
                                    loader.loadInterstitial();
                                }
                            }
                        }
                        // With no ad shown, the callback is disabled and back is re-dispatched at
                        // once, so the screen leaves normally.
                        setEnabled(false);
                        requireActivity().onBackPressed();
                    }
                });

        // setting specific lw to show
        AppAttrib scrollToItem = getScrollTarget();
        // The target is matched by shortname in the list built above. When it is found the
        // carousel scrolls to it, and otherwise it is inserted at position 0 and the adapter is
        // rebound.
        if (scrollToItem != null && StringUtils.isNotEmpty(scrollToItem.shortname)) {
            int pos = -1;
            for (int i = 0; i < wallpapers.size(); i++) {
                AppAttrib el = wallpapers.get(i);
                if (el.shortname.equals(scrollToItem.shortname)) {
                    pos = i;
                    break;
                }
            }
            if (pos >= 0) {
                carousel.scrollToPosition(pos);
            } else { // insert to 0 and rebind adapter
                // If loadWallpapers returned early, the list may be empty here, and the target
                // becomes its only item.
                wallpapers.add(0, scrollToItem);
                bindCarouselAdapter(wallpapers);
            }
        }
    }
}
