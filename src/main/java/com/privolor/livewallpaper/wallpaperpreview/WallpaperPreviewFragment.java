/*
 * Previews a live wallpaper and lets the user pick one overlay effect and one touch particle
 * effect before applying it. onViewCreated binds the views and either shows the preview at once or
 * first downloads the wallpaper package. showWallpaperPreview then attaches a renderer fragment
 * created by reflection and starts observing the server effect list held by an activity-scoped
 * view model. Taps in the two effect grids flow through RxJava consumers into
 * onOverlayEffectSelected and onTouchEffectSelected, which apply an effect, start a resource
 * download, or ask for a rewarded video when the effect is locked. The pending indices and
 * pendingEffectTitle carry a choice across a download or an ad. Applying saves the chosen effect
 * titles to a config file in the wallpaper's directory, then shows an unlock sheet or an apply
 * sheet, or posts an apply event.
 */
package com.privolor.livewallpaper.wallpaperpreview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.jakewharton.rxbinding2.view.RxView;
import com.squareup.picasso.Picasso;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.privolor.keyboard.IOnResult;
import com.privolor.keyboard.data.FsAdConfig;
import com.privolor.keyboard.settings.UserSettings;
import com.privolor.keyboard.theme.GlobalEventBus;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.ads.AdConfigHelper;
import com.privolor.keyboard.theme.supercolor.ads.AdStatus;
import com.privolor.keyboard.theme.supercolor.ads.AdmobNativePresenter;
import com.privolor.keyboard.theme.supercolor.ads.AdmobRewardedLoader;
import com.privolor.keyboard.theme.supercolor.ads.MainAdsLoader;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResult;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResultAdmobUnified;
import com.privolor.keyboard.theme.supercolor.helper.FirebaseEventsHelper;
import com.privolor.keyboard.theme.supercolor.helper.RemoteConfigHelper;
import com.privolor.keyboard.theme.supercolor.reward.RewardsViewModel;
import com.privolor.keyboard.theme.supercolor.settings.AppSettings;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.keyboard.theme.supercolor.wallpaper.ApplyWallpaperBSD;
import com.privolor.keyboard.theme.supercolor.wallpaper.UnlockWallpaperBSD;
import com.privolor.keyboard.theme.utils.FirebaseHelper;
import com.privolor.keyboard.theme.utils.ResolutionUtils;
import com.privolor.keyboard.theme.utils.StringUtils;
import com.privolor.keyboard.theme.utils.Utils;
import com.privolor.livewallpaper.data.AppManagerWallpapers;
import com.privolor.livewallpaper.data.LiveWallpaper;
import com.privolor.livewallpaper.data.VfxServerConfig;
import com.privolor.livewallpaper.data.VfxServerEffect;
import com.privolor.livewallpaper.data.WallpaperDiskManager;
import com.privolor.livewallpaper.data.WallpapersRepository;
import com.privolor.livewallpaper.events.DialogDissmisedEvent;
import com.privolor.livewallpaper.events.NewThemeDownloaded;
import com.privolor.livewallpaper.events.OnApplyPackage;
import com.privolor.livewallpaper.helper.SimpleDialog;
import com.privolor.livewallpaper.helper.UnlockWithVideoDialog;
import com.privolor.livewallpaper.helper.UnlockWithVideoLoadingDialog;
import com.privolor.livewallpaper.helper.WallpaperDownloadState;
import com.privolor.livewallpaper.helper.WallpaperUtils;
import com.privolor.livewallpaper.inappcontent.DownloadPackageService;
import com.privolor.livewallpaper.util.Utility;
import com.privolor.livewallpaper.vfx.VfxConfigFile;
import com.privolor.livewallpaper.vfx.VfxLibrary;
import com.privolor.livewallpaper.vfx.VfxParticle;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Fragment that shows a wallpaper preview rendered by a nested LibGDX fragment, with overlay and touch VFX selection.
 */
public class WallpaperPreviewFragment extends Fragment {

    /**
     * Bundle keys read back by the three getArg getters. ARG_PACKAGE_NAME is also the key used in
     * the arguments handed to the reflected renderer fragment.
     */
    private static final String ARG_PACKAGE_NAME = "arg_wallpaper_packagename";
    private static final String ARG_WALLPAPER_DOWNLOAD_URL = "arg_wallpaper_download_url";
    private static final String ARG_WALLPAPER_PREVIEW_IMAGE_URL = "arg_wallpaper_preview_image_url";
    /**
     * The renderer fragment is committed under this tag, and loadBackgroundParticle and
     * loadTouchParticle look it up by the same tag, so the three places must agree.
     */
    private static final String LIBGDX_RENDERER_TAG = "LibgdxNestableFragment";

    private View vfxBottomSheet;
    private View effectsSwitcher;
    private ImageView vfxDimensionToggle;
    private RecyclerView overlayRecyclerView;
    private RecyclerView touchRecyclerView;
    private WallpaperPreviewVfxAdapter overlayAdapter;
    private WallpaperPreviewVfxAdapter touchAdapter;
    private View overlayTabButton;
    private View touchTabButton;
    private ImageView overlayStatus;
    private ImageView touchStatus;
    private RewardsViewModel rewardsViewModel;
    private WallpaperPreviewViewModel previewViewModel;
    /**
     * Set only when showWallpaperPreview creates a new renderer, which happens when there is no
     * saved state. After a recreation it stays null and onResume subscribes to no touches.
     */
    private Observable<MotionEvent> touchEventStream;
    private Disposable hintDisposable;
    private Disposable viewDisposable;
    FirebaseEventsHelper firebaseEventsHelper;
    /**
     * Cached by computeScreenExtent; zero means it has not been computed yet.
     */
    private float screenExtent;
    /**
     * Vertical slide distance for the swipe hint's hand and text, 30 dp converted to pixels in
     * onCreate.
     */
    private float hintSlideOffset;
    /**
     * Single-flight flag for effect resource downloads. downloadVfxResources sets it, and
     * onVfxDownloadState clears it when a download ends in error or success, even if the screen is
     * not resumed.
     */
    private boolean downloadingVfx;
    /**
     * Advanced by onVfxDownloadState at most once every 2500 ms while progress is reported.
     */
    private long lastProgressUpdateTime;
    private boolean swipeHintShown;
    private String packageName;
    private AdmobRewardedLoader adsLoader;
    private String shortName;
    private BottomSheetBehavior bottomSheetBehavior;
    /**
     * Title of the locked effect waiting for a rewarded video. refreshUnlockSheet unlocks it and
     * sets it back to null, so each lock request is granted once.
     */
    private String pendingEffectTitle;
    private RotateAnimation rotateOpen;
    private RotateAnimation rotateClose;
    private ImageView hintImage;
    /**
     * One handler per view. onDestroyView unregisters it and sets it back to null, and
     * startWallpaperDownload makes a new one only when it is null.
     */
    private DownloadPackageService.DownloadStateHandler downloadStateHandler;
    private View bottomSeparator;
    private View applyButton;
    private View applyTopButton;
    private View hintBackground;
    private AnimationDrawable swipeHintDrawable;
    private View cameraHintBg;
    private ImageView cameraHintTap;
    private TextView cameraHintText;
    private FrameLayout adContainer;
    private TextView downloadPercentage;
    private TextView downloadProgressLabel;
    private ImageView previewImage;
    private View downloadProgressContainer;
    private View vfxSheetToggleButton;
    Disposable adSubscription;
    private CountDownTimer adCountdownTimer;
    /**
     * AutoDispose scope built from the fragment's own lifecycle. Subscriptions made in onResume
     * end at the matching ON_PAUSE event.
     */
    private final AndroidLifecycleScopeProvider scopeProvider = AndroidLifecycleScopeProvider.from(this);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Row models for the two grids, kept parallel to overlayEffects and touchEffects: row i
     * describes effect i. buildVfxItems replaces both lists, so the adapters must be handed the
     * new lists afterwards.
     */
    private List<VfxItem> overlayItems = new ArrayList<>();
    private List<VfxItem> touchItems = new ArrayList<>();
    /**
     * After applyServerConfig, index 0 of each list is always the "none" effect. This is why an
     * index of 0 means "no effect" throughout the class.
     */
    private List<VfxServerEffect> overlayEffects = new ArrayList<>();
    private List<VfxServerEffect> touchEffects = new ArrayList<>();
    /**
     * Indices into overlayEffects and touchEffects of the effects now applied. They change only
     * when an effect is actually applied, not when a download or unlock starts.
     */
    private int selectedOverlayIndex = 0;
    private int selectedTouchIndex = 0;
    /**
     * The choice waiting for a download or a reward. Both are always written together, the
     * untouched one copied from the current selection, so replaying both consumers re-applies only
     * the item that changed.
     */
    private int pendingOverlayIndex = 0;
    private int pendingTouchIndex = 0;
    /**
     * Set by the reward observer while the ad covers the screen, then read and cleared in
     * onResume.
     */
    private boolean rewardEarned = false;
    private final int selectedTabColor = Color.parseColor("#2D2D2D");
    private final int defaultTabColor = Color.parseColor("#1E1E1E");
    /**
     * -1 when no tab is highlighted, 0 for the overlay tab, 1 for the touch tab.
     */
    private int activeTab = -1;
    /**
     * showAdWhenReady and unlockRequested must both be true for a READY status to show the
     * rewarded ad. Both are set by the positive unlock button, so a READY from some other load
     * shows nothing.
     */
    private boolean showAdWhenReady = false;
    private boolean unlockRequested = false;

    /**
     * Observes the server effect configuration, which can be null; applyServerConfig handles both
     * cases.
     */
    private final Observer<VfxServerConfig> vfxConfigObserver = config -> applyServerConfig(config);

    /**
     * Registered in onResume and removed in onDestroyView. It swaps the dimension toggle icon with
     * the sheet state. When the effects switcher flag is off, it also shows the switcher only
     * while the sheet is expanded and the standalone toggle button otherwise.
     */
    private final BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            // Hiding also removes both tab highlights, so a hidden sheet shows no selected tab.
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                vfxDimensionToggle.setImageResource(R.drawable.ic_vfx_menu_extend);
                clearTabSelection();
                if (!RemoteConfigHelper.useEffectsSwitcher()) {
                    effectsSwitcher.setVisibility(View.GONE);
                    vfxSheetToggleButton.setVisibility(View.VISIBLE);
                }
            } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                vfxDimensionToggle.setImageResource(R.drawable.ic_vfx_menu_extend);
                if (!RemoteConfigHelper.useEffectsSwitcher()) {
                    effectsSwitcher.setVisibility(View.GONE);
                    vfxSheetToggleButton.setVisibility(View.VISIBLE);
                }
            } else if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                vfxDimensionToggle.setImageResource(R.drawable.ic_vfx_menu_collapse);
                if (!RemoteConfigHelper.useEffectsSwitcher()) {
                    effectsSwitcher.setVisibility(View.VISIBLE);
                    vfxSheetToggleButton.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Kept as fields so that the same instances serve the adapter subscriptions and the direct
     * replays in onVfxDownloadState and markEffectUnlocked.
     */
    private final Consumer<Integer> overlayIndexConsumer = integer -> onOverlayEffectSelected(integer);
    private boolean hintPending = false;
    private final Consumer<Integer> touchIndexConsumer = integer -> onTouchEffectSelected(integer);
    /**
     * Any touch on the preview stops a swipe hint that is still animating; see onPreviewTouch.
     */
    private final Consumer<MotionEvent> particleConsumer = motionEvent -> onPreviewTouch(motionEvent);
    private final Consumer<Throwable> errorConsumer = throwable -> logError(throwable);
    private final Consumer<WallpaperDownloadState> downloadStateConsumer = state -> onVfxDownloadState(state);
    private final Observer<RewardItem> rewardObserver = item -> onRewardEarned(item);
    private final Observer<AdStatus> adStatusObserver = status -> onAdStatusChanged(status);
    private final Consumer<SimpleDialog.Result> unlockResultConsumer = result -> onUnlockDialogResult(result);

    private void onPreviewTouch(MotionEvent motionEvent) {
        // swipeHintDrawable is null until the swipe hint has played once, so touches before that
        // do nothing.
        if (swipeHintDrawable != null && swipeHintDrawable.isRunning()) {
            stopHintAnimation();
        }
    }

    private static void logError(Throwable e) {
        Log.e("WallpaperPreviewFrag", "throwableConsumer", e);
    }

    /**
     * Declared to throw because the selection consumers' accept can throw. Updates that arrive
     * while the fragment is not resumed are dropped, but a download that ends then still ends, so
     * that the next tap can start another.
     */
    private void onVfxDownloadState(@NonNull WallpaperDownloadState state) throws Exception {
        // Runs on whatever thread WallpaperUtils.downloadVfxResources emits on, because
        // downloadVfxResources subscribes without observeOn.
        Log.d("WallpaperPreviewFrag", "onReceiveVfxDownloadState - state.progress " + state.progress + " state.success " + state.success);
        // While not resumed, only the end of a download is recorded: the flag is cleared and the
        // spinners stop. The pending selection is not applied then.
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            if (!state.isDownloading()) {
                downloadingVfx = false;
                stopPendingItemsLoading();
            }
            return;
        }
        Context context = requireContext();
        // An error clears the single-flight flag and stops the spinners, but keeps the pending
        // indices, so tapping the item again starts a new download.
        if (state.isError()) {
            Toast.makeText(context, "Error downloading resources. Please try again.", Toast.LENGTH_LONG).show();
            downloadingVfx = false;
            stopPendingItemsLoading();
        }
        // Replaying both pending indices applies only the downloaded item. For example, after a
        // tap on touch item 3 with overlay 2 selected, pendingOverlayIndex is 2, which equals
        // selectedOverlayIndex and returns at once. pendingTouchIndex 3 now finds its resources on
        // disk and is applied.
        if (state.isSuccess()) {
            downloadingVfx = false;
            stopPendingItemsLoading();
            // accept is declared to throw, which is why this method carries throws Exception.
            overlayIndexConsumer.accept(pendingOverlayIndex);
            touchIndexConsumer.accept(pendingTouchIndex);
        }
        // Progress only advances the throttle timestamp; nothing on screen changes here.
        if (state.isDownloading() && (state.progress > 0)) {
            if ((System.currentTimeMillis() - lastProgressUpdateTime) > 2500) {
                lastProgressUpdateTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Only records the reward. onResume calls refreshUnlockSheet when it sees the flag, after the
     * ad screen has closed.
     */
    private void onRewardEarned(RewardItem ignored) {
        rewardEarned = true;
    }

    private void onAdStatusChanged(@NonNull AdStatus status) {
        switch (status) {
            // The loading dialog closes on every READY. The ad is shown only when the user asked
            // for it, and both flags are cleared so a later READY does not show it again.
            case READY:
                dismissUnlockLoadingDialog();
                if (showAdWhenReady && unlockRequested) {
                    dismissUnlockVideoDialog();
                    adsLoader.show(getActivity());
                    showAdWhenReady = false;
                    unlockRequested = false;
                }
                break;
            // On a failed load both dialogs close and refreshUnlockSheet runs, which unlocks
            // pendingEffectTitle even though no video was watched.
            case ERROR:
                dismissUnlockLoadingDialog();
                dismissUnlockVideoDialog();
                unlockRequested = false;
                refreshUnlockSheet();
                break;
            default:
                break;
        }
    }

    /**
     * Only the positive button acts, in three cases. An ad already loaded is shown at once. An
     * idle loader is started, with a loading dialog and showAdWhenReady set. A load already in
     * flight gets the loading dialog, an observer and showAdWhenReady too.
     */
    private void onUnlockDialogResult(SimpleDialog.Result result) {
        // Any other result, such as a negative button or a dismissal, leaves the loader and both
        // flags untouched.
        if (SimpleDialog.Result.BUTTON_POSITIVE.equals(result)) {
            unlockRequested = true;
            // An ad already loaded is shown directly, so the status observer is not needed for
            // this path.
            if (adsLoader.isLoaded()) {
                dismissUnlockVideoDialog();
                adsLoader.show(getActivity());
            } else if (!adsLoader.isLoading()) {
                showAdWhenReady = true;
                // The observer is attached before load is called, so the READY or ERROR status of
                // this load reaches onAdStatusChanged.
                adsLoader.getStatusLiveData().observe(this, adStatusObserver);
                adsLoader.load();
                showUnlockLoadingDialog();
            } else {
                showAdWhenReady = true;
                showUnlockLoadingDialog();
                adsLoader.getStatusLiveData().observe(this, adStatusObserver);
            }
        }
    }

    /**
     * With activeTab at -1, toggleOverlayTab takes its selecting branch, so the overlay tab is
     * highlighted and the sheet expands.
     */
    private void resetActiveTab() {
        activeTab = -1;
        toggleOverlayTab();
    }

    /**
     * A null config hides the whole effects UI. No lists are built, so the effect lists stay empty
     * and saveVfxConfig writes nothing.
     */
    private void applyServerConfig(@Nullable VfxServerConfig config) {
        if (config == null) {
            vfxBottomSheet.setVisibility(View.GONE);
            effectsSwitcher.setVisibility(View.GONE);
        } else {
            vfxBottomSheet.setVisibility(View.VISIBLE);
            if (RemoteConfigHelper.useEffectsSwitcher()) {
                effectsSwitcher.setVisibility(View.VISIBLE);
                vfxSheetToggleButton.setVisibility(View.GONE);
            } else {
                vfxSheetToggleButton.setVisibility(View.VISIBLE);
            }
            // A leading "none" entry is added when the server list lacks one. For example, a
            // server list of rain and snow becomes none, rain, snow, and rain becomes index 1.
            overlayEffects = config.getOverlayVfxEffects();
            if (!overlayEffects.get(0).isNone()) {
                overlayEffects.add(0, VfxServerEffect.NONE());
            }
            touchEffects = config.getTouchVfxEffects();
            if (!touchEffects.get(0).isNone()) {
                touchEffects.add(0, VfxServerEffect.NONE());
            }

            // Order matters. restoreSavedVfx looks titles up in the lists after the "none" entries
            // are in place, and buildVfxItems reads the restored indices to mark the selected
            // rows.
            restoreSavedVfx();
            buildVfxItems();
            overlayAdapter.setItems(overlayItems);
            touchAdapter.setItems(touchItems);

            if (RemoteConfigHelper.useEffectsSwitcher()) {
                // With the effects switcher in use, the overlay tab opens on its own one second
                // after the list arrives.
                mainHandler.postDelayed(() -> resetActiveTab(), 1000);
            }
        }
    }

    /**
     * Goes through the activity's back handling, so the interstitial logic in the dispatcher
     * callback from onViewCreated also runs for this button.
     */
    private void onBackClicked(@NonNull View view) {
        requireActivity().onBackPressed();
    }

    /**
     * Both apply buttons end in the same path; onViewCreated throttles each to one tap per second.
     */
    private void onApplyClicked(Object event) {
        applyWallpaper();
    }

    private void onApplyTopClicked(Object event) {
        applyWallpaper();
    }

    private void onToggleButtonClicked(@NonNull View view) {
        toggleVfxSheet();
    }

    private void onDimensionToggleClicked(@NonNull View view) {
        toggleVfxSheet();
    }

    /**
     * Set in onViewCreated, but setupVfxLists runs later and replaces this listener on the same
     * button with onOverlayTabSelected. Both lead to toggleOverlayTab.
     */
    private void onOverlayTabClicked(@NonNull View view) {
        toggleOverlayTab();
    }

    private void onTouchTabClicked(@NonNull View view) {
        toggleTouchTab();
    }

    /**
     * The listener that stays on the touch tab button, because setupVfxLists sets it last.
     */
    private void onTouchTabSelected(@NonNull View view) {
        toggleTouchTab();
    }

    private void onOverlayTabSelected(@NonNull View view) {
        toggleOverlayTab();
    }

    /**
     * Load native ad, display it when available.
     */
    private void loadNativeAd() {
        // Once the native click limit is reached and an ad is held, the container is emptied and
        // no new ad is requested.
        if (hideAdIfLoaded()) {
            return;
        }
        // Any earlier subscription is dropped first, so at most one native ad request feeds the
        // container.
        if (adSubscription != null && !adSubscription.isDisposed()) {
            adSubscription.dispose();
        }
        // The subscription ends at ON_STOP, and onStart calls this method again, so each start of
        // the screen asks for an ad once.
        adSubscription = MainAdsLoader.getInstance(requireContext()).getNativeLoader().getNativeAd(true)
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_STOP)))
                .subscribe(this::displayNativeAd, WallpaperPreviewFragment::logAdError);
    }

    /**
     * Pending commits are run first, so a renderer committed just before in showWallpaperPreview
     * can be found by its tag.
     */
    private void loadBackgroundParticle(@NonNull VfxParticle vfxParticle) {
        getChildFragmentManager().executePendingTransactions();
        Fragment f = getChildFragmentManager().findFragmentByTag(LIBGDX_RENDERER_TAG);
        // A particle with an empty name counts as no effect and turns the overlay indicator grey;
        // any other name turns it green.
        setOverlayStatusTint(!vfxParticle.name.equals(""));
        // Without a renderer, only the indicator tint changes.
        if (f instanceof LibgdxNestableFragment) {
            ((LibgdxNestableFragment) f).loadBackgroundParticles(vfxParticle);
        }
    }

    /**
     * The "none" effect maps to VfxParticle.EMPTY. Any other effect has its particle config read
     * by title from the "overlay" category.
     */
    private void applyOverlayEffect(@NonNull VfxServerEffect effect) {
        VfxParticle v = VfxParticle.EMPTY;
        if (!effect.isNone()) {
            v = VfxParticleConfigFile.readVfxParticleConfig(requireContext(), effect.getTitle(), "overlay");
        }
        loadBackgroundParticle(v);
    }

    /**
     * Same as applyOverlayEffect, but reads from the "touch" category and feeds the renderer's
     * touch particle.
     */
    private void applyTouchEffect(@NonNull VfxServerEffect effect) {
        VfxParticle v = VfxParticle.EMPTY;
        if (!effect.isNone()) {
            v = VfxParticleConfigFile.readVfxParticleConfig(requireContext(), effect.getTitle(), "touch");
        }
        loadTouchParticle(v);
    }

    /**
     * Reads the file written by saveVfxConfig. A missing entry or "none" leaves the index at its
     * current value, which is 0 on first load.
     */
    private void restoreSavedVfx() {
        VfxConfigFile config = VfxConfigFile.read(getVfxConfigPath());
        if (config.hasOverlay() && !config.overlay.equals("none")) {
            selectedOverlayIndex = VfxLibrary.indexOfEffect(overlayEffects, config.overlay);
            setOverlayStatusTint(true);
        }
        if (config.hasTouch() && !config.touch.equals("none")) {
            selectedTouchIndex = VfxLibrary.indexOfEffect(touchEffects, config.touch);
            setTouchStatusTint(true);
        }
    }

    /**
     * @param packageName     Package name of the wallpaper to preview
     * @param downloadUrl     Full URL used to download the wallpaper resources
     * @param previewImageUrl URL of the image shown while the wallpaper is downloading
     */
    public static WallpaperPreviewFragment newInstance(String packageName, String downloadUrl, String previewImageUrl) {
        // The package name and preview URL go in through putSerializable, while the getters read
        // all three keys with getString. This works because the stored values are Strings.
        Bundle args = new Bundle();
        args.putSerializable(ARG_PACKAGE_NAME, packageName);
        args.putString(ARG_WALLPAPER_DOWNLOAD_URL, downloadUrl);
        args.putSerializable(ARG_WALLPAPER_PREVIEW_IMAGE_URL, previewImageUrl);
        WallpaperPreviewFragment fragment = new WallpaperPreviewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void toggleOverlayTab() {
        // Tapping the open tab again clears both highlights, resets activeTab, and hides the sheet
        // rather than collapsing it.
        if (activeTab == 0) {
            overlayTabButton.setBackgroundColor(defaultTabColor);
            touchTabButton.setBackgroundColor(defaultTabColor);
            activeTab = -1;
            setSheetExpanded(Boolean.FALSE);
        } else {
            // Selecting the tab shows only its grid and expands the sheet unless it is already
            // expanded.
            activeTab = 0;
            overlayTabButton.setBackgroundColor(selectedTabColor);
            touchTabButton.setBackgroundColor(defaultTabColor);
            overlayRecyclerView.setVisibility(View.VISIBLE);
            touchRecyclerView.setVisibility(View.GONE);
            if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }
    }

    /**
     * Mirror of toggleOverlayTab for the touch tab, with activeTab 1.
     */
    private void toggleTouchTab() {
        if (activeTab == 1) {
            overlayTabButton.setBackgroundColor(defaultTabColor);
            touchTabButton.setBackgroundColor(defaultTabColor);
            activeTab = -1;
            setSheetExpanded(Boolean.FALSE);
        } else {
            activeTab = 1;
            overlayTabButton.setBackgroundColor(defaultTabColor);
            touchTabButton.setBackgroundColor(selectedTabColor);
            overlayRecyclerView.setVisibility(View.GONE);
            touchRecyclerView.setVisibility(View.VISIBLE);
            if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }
    }

    /**
     * Runs after a reward (from onResume) or after a failed ad load. The pending effect is
     * unlocked once: a later reward (the wallpaper's) leaves it be.
     */
    private void refreshUnlockSheet() {
        // The effect is unlocked first, which replays the pending selection. After that, a visible
        // unlock sheet is told the wallpaper is unlocked.
        if (StringUtils.isNotEmpty(pendingEffectTitle)) {
            markEffectUnlocked(pendingEffectTitle);
            firebaseEventsHelper.logVfxUnlocked(pendingEffectTitle);
            pendingEffectTitle = null;
        }
        // applyWallpaper shows this sheet in the child manager under the same tag. Only a visible
        // one is updated.
        Fragment f = getChildFragmentManager().findFragmentByTag("UnlockWallpaperBSD");
        if (f != null && (f instanceof UnlockWallpaperBSD) && f.isVisible()) {
            ((UnlockWallpaperBSD) f).markWallpaperUnlocked();
        }
    }

    /**
     * Called either directly from onViewCreated or from the download handler once the package is
     * unzipped. The second path can arrive after the fragment has left.
     */
    private void showWallpaperPreview(@Nullable Bundle savedInstanceState, LiveWallpaper app) {
        // On recreation the fragment manager restores the renderer itself, so a new one is created
        // only on first creation.
        if (savedInstanceState == null) {
            LibgdxNestableFragment libgdxPreviewFragment = createLibgdxFragment(packageName);
            // Checked after creating the renderer because the download callback can fire after the
            // fragment was removed.
            if (getContext() == null || !isAdded()) {
                Log.d("WallpaperPreviewFrag", "fragment not added anymore when download finished");
                return;
            }
            if (libgdxPreviewFragment != null) {
                Log.d("WallpaperPreviewFrag", "libgdxPreviewFragment created");
                this.touchEventStream = libgdxPreviewFragment.getTouchEventStream();
                // commitAllowingStateLoss keeps the commit from throwing when it runs from a
                // download callback after the state has been saved.
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.wp_preview_renderer, libgdxPreviewFragment.fragment(), LIBGDX_RENDERER_TAG)
                        .commitAllowingStateLoss();
            } else {
                Log.d("WallpaperPreviewFrag", "libgdxPreviewFragment missing");
            }
        }
        // The new-preview flag picks the top apply button with its separator, or the bottom apply
        // button.
        if (AdConfigHelper.isNewPreviewEnabled()) {
            applyButton.setVisibility(View.GONE);
            applyTopButton.setVisibility(View.VISIBLE);
            bottomSeparator.setVisibility(View.VISIBLE);
        } else {
            applyButton.setVisibility(View.VISIBLE);
            applyTopButton.setVisibility(View.GONE);
            bottomSeparator.setVisibility(View.GONE);
        }

        // With no installed wallpaper found, only the buttons are set up: no effect list is
        // observed and no camera hint plays.
        if (app == null) {
            return;
        }

        // Unity and LibGdx 3D wallpapers get no effect list, so the sheet stays as laid out.
        if (!app.isTypeUnity() && !app.isTypeLibGdx3D()) {
            previewViewModel.getVfxConfig().observe(getViewLifecycleOwner(), vfxConfigObserver);
        }
        // Camera wallpapers start with the sheet hidden. The camera hint expands it again when its
        // last step ends.
        if (app.isTypeCamera()) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            playCameraHintAnimation();
        }
    }

    /**
     * Swipe hint shown after a touch effect is selected
     */
    private void playSwipeHintAnimation() {
        // The dark background is a 1 dp view scaled up to screenExtent, so it grows from a dot to
        // cover the screen.
        Animator allAppearAnimator = createScaleInAnimator();
        allAppearAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                cameraHintBg.setVisibility(View.VISIBLE);
            }
        });
        Animator allDisappearAnimator = createScaleOutAnimator();
        allDisappearAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                cameraHintBg.setVisibility(View.GONE);
            }
        });

        // The hand slides up by hintSlideOffset while fading in, and later slides the same
        // distance further up while fading out.
        Animator tapAppearAnimator = ObjectAnimator.ofPropertyValuesHolder(this.cameraHintTap,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, hintSlideOffset, 0f),
                PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f))
                .setDuration(500);
        Animator tapDisappearAnimator = ObjectAnimator.ofPropertyValuesHolder(this.cameraHintTap,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0, -hintSlideOffset),
                PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0f))
                .setDuration(500);

        Animator tapTextAppearAnimator = createHintSlideInAnimator();
        Animator tapTextDisappearAnimator = createHintSlideOutAnimator();

        tapAppearAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(final Animator animation) {
                cameraHintText.setText(R.string.vfx_hint_swipe_vfx_touch);
                cameraHintText.setVisibility(View.VISIBLE);
                cameraHintTap.setVisibility(View.VISIBLE);
            }
        });
        // The hint counts as seen only once the hand has fully faded out, so a hint that is
        // interrupted earlier by a touch plays again next time.
        tapDisappearAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                cameraHintText.setVisibility(View.GONE);
                cameraHintTap.setVisibility(View.GONE);
                cameraHintTap.setBackgroundResource(0);
                swipeHintShown = true;
                // The animation can end after the fragment has detached, so the setting is saved
                // only while a context is available.
                if (getContext() != null) {
                    ThemeSettings.setVfxTouchHintComplete(requireContext(), true);
                }
            }
        });

        // The image is cleared so that only the background, the frame animation, shows. The
        // background is then read back as an AnimationDrawable.
        cameraHintTap.setImageResource(0);
        cameraHintTap.setBackgroundResource(R.drawable.animation_swipe_hint2);
        swipeHintDrawable = (AnimationDrawable) this.cameraHintTap.getBackground();
        long frameDuration = Utils.getTotalDuration(swipeHintDrawable);
        // Doubles the duration Utils.getTotalDuration reports, so a reported 700 ms gives a 1400
        // ms step during which the frames keep running.
        long animDuration = frameDuration * 2;
        Animator delayAnimator = createDelayAnimator(animDuration);
        // This step only starts and stops the frame animation; the drawable runs for exactly the
        // length of the step.
        delayAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                swipeHintDrawable.start();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                swipeHintDrawable.stop();
            }
        });

        AnimatorSet appearAnimatorSet = new AnimatorSet();
        appearAnimatorSet.playTogether(allAppearAnimator, tapAppearAnimator, tapTextAppearAnimator);

        AnimatorSet disappearAnimatorSet = new AnimatorSet();
        disappearAnimatorSet.playTogether(tapDisappearAnimator, tapTextDisappearAnimator);

        // Order: background, hand and text appear together; the frame animation runs; 600 ms
        // pause; hand and text leave; 300 ms pause; background shrinks away.
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(
                appearAnimatorSet,
                delayAnimator,
                createDelayAnimator(600),
                disappearAnimatorSet,
                createDelayAnimator(300),
                allDisappearAnimator
        );
        animatorSet.start();
    }

    /**
     * Double/Triple tap animation
     */
    private void playCameraHintAnimation() {
        // Plays only for camera wallpapers. It teaches the double tap, then the triple tap, and
        // finally re-expands the sheet hidden by showWallpaperPreview.
        Animator allAppearAnimator = createScaleInAnimator();
        allAppearAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                cameraHintBg.setVisibility(View.VISIBLE);
            }
        });
        Animator allDisappearAnimator = createScaleOutAnimator();
        allDisappearAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                cameraHintBg.setVisibility(View.GONE);
                cameraHintTap.setVisibility(View.GONE);
                cameraHintText.setVisibility(View.GONE);
                // The sheet is expanded here because showWallpaperPreview hid it while the hint
                // played.
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        // Slide distance of 30 dp, computed here rather than taken from hintSlideOffset, though
        // both hold the same dp value.
        float fromY = ResolutionUtils.dpToPx(requireContext(), 30); // dp
        Animator tapAppearAnimator = ObjectAnimator.ofPropertyValuesHolder(this.cameraHintTap,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, fromY, 0f),
                PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f))
                .setDuration(500);
        tapAppearAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(final Animator animation) {
                cameraHintTap.setImageResource(R.drawable.img_doubletap);
                cameraHintText.setText(R.string.vfx_camera_hint_double_tap);
                cameraHintTap.setVisibility(View.VISIBLE);
                cameraHintText.setVisibility(View.VISIBLE);
            }
        });
        Animator tapDisappearAnimator = ObjectAnimator.ofPropertyValuesHolder(this.cameraHintTap,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0, -fromY),
                PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0f))
                .setDuration(500);
        tapDisappearAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                cameraHintTap.setVisibility(View.GONE);
                cameraHintText.setVisibility(View.GONE);
            }
        });

        // Two dips to 0.9 scale over 2 s stand for the two taps; tripleTapAnimator below makes
        // three dips over 3 s.
        Animator pulseAnimator = ObjectAnimator.ofPropertyValuesHolder(this.cameraHintTap,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 0.9f, 1f, 0.9f, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 0.9f, 1f, 0.9f, 1f))
                .setDuration(2000);

        // Triple tap
        Animator tapTripleAppearAnimator = ObjectAnimator.ofPropertyValuesHolder(this.cameraHintTap,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, fromY, 0f),
                PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f))
                .setDuration(500);
        // The same hand view is reused, so the image and text are swapped to the triple-tap
        // versions when this step starts.
        tapTripleAppearAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(final Animator animation) {
                cameraHintTap.setVisibility(View.VISIBLE);
                cameraHintText.setVisibility(View.VISIBLE);
                cameraHintTap.setImageResource(R.drawable.img_tripletap);
                cameraHintText.setText(R.string.vfx_camera_hint_triple_tap);
            }
        });

        ObjectAnimator tripleTapAnimator = ObjectAnimator.ofPropertyValuesHolder(this.cameraHintTap,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 0.9f, 1f, 0.9f, 1f, 0.9f, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 0.9f, 1f, 0.9f, 1f, 0.9f, 1f))
                .setDuration(3000);

        ObjectAnimator tapTextAppearAnimator = createHintSlideInAnimator();
        Animator tapTextDisappearAnimator = createHintSlideOutAnimator();

        // Sequence: delay -> background + double tap appear -> double tap pulse and disappear
        // -> triple tap appear, pulse and disappear -> background disappear
        AnimatorSet appearAnimatorSet = new AnimatorSet();
        // Text and hand come in together, and both leave through disappearAnimatorSet.
        appearAnimatorSet.playTogether(tapAppearAnimator, tapTextAppearAnimator);

        AnimatorSet disappearAnimatorSet = new AnimatorSet();
        disappearAnimatorSet.playTogether(tapDisappearAnimator, tapTextDisappearAnimator);

        AnimatorSet showAnimatorSet = new AnimatorSet();
        showAnimatorSet.playTogether(allAppearAnimator, appearAnimatorSet);

        AnimatorSet doubleTapAnimatorSet = new AnimatorSet();
        doubleTapAnimatorSet.playSequentially(pulseAnimator, createDelayAnimator(600),
                disappearAnimatorSet);

        AnimatorSet tripleTapAnimatorSet = new AnimatorSet();
        tripleTapAnimatorSet.playSequentially(createDelayAnimator(300),
                tapTripleAppearAnimator, tripleTapAnimator,
                createDelayAnimator(600),
                disappearAnimatorSet
        );

        AnimatorSet animatorSet = new AnimatorSet();
        // The whole hint waits 2 s before the background appears, so the first frames of the
        // renderer are visible alone.
        animatorSet.playSequentially(
                createDelayAnimator(2000), // wait 2s before appearing
                showAnimatorSet,
                doubleTapAnimatorSet,
                tripleTapAnimatorSet,
                createDelayAnimator(300),
                allDisappearAnimator
        );
        animatorSet.start();
    }

    /**
     * Rows are built from the current effect lists and selected indices. The lock state is read
     * from VfxUnlockable at build time, and later unlocks are patched in by markEffectUnlocked.
     */
    private void buildVfxItems() {
        Context context = requireContext();
        overlayItems = new ArrayList<>();
        int overlayIndex = -1;
        for (VfxServerEffect effect : overlayEffects) {
            overlayIndex++;
            VfxItem item = new VfxItem();
            // Only the row at the selected index is marked. For example, selectedOverlayIndex 2
            // marks the third row, and the "none" row is marked when the index is 0.
            item.selected = selectedOverlayIndex == overlayIndex;
            item.locked = VfxUnlockable.isLocked(context, effect);
            item.iconUrl = effect.getVfxIconUrl(getContext());
            item.isNone = effect.isNone();
            item.effect = effect;
            overlayItems.add(item);
        }
        touchItems = new ArrayList<>();
        int touchIndex = -1;
        for (VfxServerEffect effect : touchEffects) {
            touchIndex++;
            VfxItem item = new VfxItem();
            item.selected = selectedTouchIndex == touchIndex;
            item.locked = VfxUnlockable.isLocked(context, effect);
            item.iconUrl = effect.getVfxIconUrl(getContext());
            item.isNone = effect.isNone();
            item.effect = effect;
            touchItems.add(item);
        }
    }

    /**
     * Clears only the highlights; activeTab keeps its value.
     */
    private void clearTabSelection() {
        overlayTabButton.setBackgroundColor(defaultTabColor);
        touchTabButton.setBackgroundColor(defaultTabColor);
    }

    /**
     * Writes only when both lists are filled, that is after a server config arrived, so opening
     * and applying without effects leaves any earlier file as it was.
     */
    private void saveVfxConfig() {
        if (!overlayEffects.isEmpty() && !touchEffects.isEmpty()) {
            VfxServerEffect overlayEffect = overlayEffects.get(selectedOverlayIndex);
            VfxServerEffect touchEffect = touchEffects.get(selectedTouchIndex);
            VfxConfigFile config = new VfxConfigFile();
            // Titles are stored, not indices, so restoreSavedVfx finds the same effects even when
            // the server list order changes.
            config.overlay = overlayEffect.getTitle();
            config.touch = touchEffect.getTitle();
            config.save(getVfxConfigPath());
        }
    }

    /**
     * The config is saved before any sheet is shown, so the choice is on disk even if the user
     * never finishes the unlock or apply flow.
     */
    private void applyWallpaper() {
        saveVfxConfig();
        // Falls back to "none" for the analytics event when the index lies outside the list.
        String overlayTitle = overlayEffects != null && selectedOverlayIndex < overlayEffects.size()
                ? overlayEffects.get(selectedOverlayIndex).getTitle() : "none";
        String touchTitle = touchEffects != null && selectedTouchIndex < touchEffects.size()
                ? touchEffects.get(selectedTouchIndex).getTitle() : "none";
        firebaseEventsHelper.logApplyWallpaper(overlayTitle, touchTitle);
        // The unlock sheet takes precedence over the apply sheet. The apply event is posted
        // directly only when neither sheet is enabled.
        if (AdConfigHelper.isUnlockApplyEnabled() && !ThemeSettings.isUnlockedLw(getContext(), packageName)) {
            // The unlock sheet goes in the child manager, where refreshUnlockSheet can find it;
            // the apply sheet goes to the parent manager.
            UnlockWallpaperBSD.newInstance(packageName).show(getChildFragmentManager(), "UnlockWallpaperBSD");
            return;
        }
        if (AdConfigHelper.isApplyDialogEnabled()) {
            ApplyWallpaperBSD.newInstance(packageName).show(getParentFragmentManager(), "ApplyLwBSD");
            return;
        }
        GlobalEventBus.getInstance().post(new OnApplyPackage(packageName));
    }

    /**
     * Green when an overlay effect is active, dark grey otherwise.
     */
    private void setOverlayStatusTint(boolean active) {
        int color = active
                ? ContextCompat.getColor(requireContext(), R.color.publish_light_green)
                : ContextCompat.getColor(requireContext(), R.color.grey_800);
        ImageViewCompat.setImageTintList(overlayStatus, ColorStateList.valueOf(color));
    }

    private void requestVideoUnlock() {
        showUnlockVideoDialog();
    }

    private void setTouchStatusTint(boolean active) {
        int color = active
                ? ContextCompat.getColor(requireContext(), R.color.publish_light_green)
                : ContextCompat.getColor(requireContext(), R.color.grey_800);
        ImageViewCompat.setImageTintList(touchStatus, ColorStateList.valueOf(color));
    }

    /**
     * Returns an empty string rather than null for missing arguments, so packageName and the path
     * built from it are never null.
     */
    private String getArgWallpaperPackageName() {
        Bundle bundle = getArguments();
        if (bundle == null) {
            return "";
        }

        if (!bundle.containsKey(ARG_PACKAGE_NAME)) {
            return "";
        }

        return getArguments().getString(ARG_PACKAGE_NAME, "");
    }

    /**
     * Looks the dialog up by the tag used in showUnlockVideoDialog; nothing happens when it is not
     * shown.
     */
    private void dismissUnlockVideoDialog() {
        Fragment f = getChildFragmentManager().findFragmentByTag("UnlockWithVideoDialog");
        if (f instanceof UnlockWithVideoDialog) {
            ((UnlockWithVideoDialog) f).dismiss();
        }
    }

    /**
     * All five views must exist in the layout: findViewById would return null and setVisibility
     * would then throw.
     */
    private void hideDebugButtons(View view) {
        View nextBgParticle = view.findViewById(R.id.wp_preview_next_particle_bg);
        View nextTouchParticle = view.findViewById(R.id.wp_preview_next_particle_touch);
        View loadBgParticle = view.findViewById(R.id.wp_preview_load_bg_particle);
        View loadTouchParticle = view.findViewById(R.id.wp_preview_load_touch_particle);
        View deleteVfxDir = view.findViewById(R.id.wp_preview_delete_vfx_dir);
        loadBgParticle.setVisibility(View.GONE);
        loadTouchParticle.setVisibility(View.GONE);
        nextBgParticle.setVisibility(View.GONE);
        nextTouchParticle.setVisibility(View.GONE);
        deleteVfxDir.setVisibility(View.GONE);
    }

    private void dismissUnlockLoadingDialog() {
        Fragment f = getChildFragmentManager().findFragmentByTag("UnlockWithVideoLoadingDialog");
        if (f instanceof UnlockWithVideoLoadingDialog) {
            ((UnlockWithVideoLoadingDialog) f).dismiss();
        }
    }

    /**
     * Both grids use six columns and share one spacing decoration with a 5 dp margin. The adapters
     * start with the empty initial lists, and applyServerConfig later hands them the built rows
     * through setItems.
     */
    private void setupVfxLists(View view) {
        VfxMarginItemDecoration decoration = new VfxMarginItemDecoration((int) ResolutionUtils.dpToPx(getContext(), 5), 6);
        overlayRecyclerView = view.findViewById(R.id.rvOverlayVFX);
        touchRecyclerView = view.findViewById(R.id.rvTouchVFX);
        Context context = getContext();
        GridLayoutManager overlayLayoutManager = new GridLayoutManager(context, 6, GridLayoutManager.VERTICAL, false);
        GridLayoutManager touchLayoutManager = new GridLayoutManager(context, 6, GridLayoutManager.VERTICAL, false);
        overlayRecyclerView.setLayoutManager(overlayLayoutManager);
        touchRecyclerView.setLayoutManager(touchLayoutManager);
        overlayRecyclerView.addItemDecoration(decoration);
        touchRecyclerView.addItemDecoration(decoration);
        overlayAdapter = new WallpaperPreviewVfxAdapter(context, overlayItems);
        touchAdapter = new WallpaperPreviewVfxAdapter(context, touchItems);
        // These listeners replace the ones onViewCreated set just before calling this method.
        overlayTabButton.setOnClickListener(v -> onOverlayTabSelected(v));
        touchTabButton.setOnClickListener(v -> onTouchTabSelected(v));
        overlayRecyclerView.setAdapter(overlayAdapter);
        touchRecyclerView.setAdapter(touchAdapter);
    }

    /**
     * Grows the 1 dp background from its own size to screenExtent times that size, enough to cover
     * the whole display.
     */
    private ObjectAnimator createScaleInAnimator() {
        float scale = computeScreenExtent();
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(cameraHintBg,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, scale),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, scale));
        animator.setDuration(500);
        return animator;
    }

    /**
     * From any state but expanded, including collapsed, the sheet expands; from expanded it hides
     * rather than collapses.
     */
    private void toggleVfxSheet() {
        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        } else {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    private ObjectAnimator createScaleOutAnimator() {
        float scale = computeScreenExtent();
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(cameraHintBg,
                PropertyValuesHolder.ofFloat(View.SCALE_X, scale, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, scale, 1f));
        animator.setDuration(500);
        return animator;
    }

    /**
     * false hides the sheet rather than collapsing it. The Boolean is unboxed, so a null argument
     * would throw.
     */
    private void setSheetExpanded(Boolean expanded) {
        if (expanded) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        } else {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }

    /**
     * A value animator with no target, used only to fill time inside sequential animator sets.
     */
    private ValueAnimator createDelayAnimator(long duration) {
        return ValueAnimator.ofFloat(0f, 1f).setDuration(duration);
    }

    /**
     * The swipe hint plays until it has once finished; playSwipeHintAnimation saves that setting
     * at its end.
     */
    private void maybeShowSwipeHint() {
        if (!ThemeSettings.isVfxTouchHintComplete(requireContext())) {
            playSwipeHintAnimation();
        }
    }

    private void loadTouchParticle(@NonNull VfxParticle vfxParticle) {
        getChildFragmentManager().executePendingTransactions();
        Fragment f = getChildFragmentManager().findFragmentByTag(LIBGDX_RENDERER_TAG);
        // Same tint rule as loadBackgroundParticle: an empty particle name counts as no effect.
        setTouchStatusTint(!vfxParticle.name.equals(""));
        if (f instanceof LibgdxNestableFragment) {
            ((LibgdxNestableFragment) f).loadTouchParticle(vfxParticle);
        }
    }

    /**
     * Text slides up by hintSlideOffset into place while fading in, over 500 ms.
     */
    private ObjectAnimator createHintSlideInAnimator() {
        return ObjectAnimator.ofPropertyValuesHolder(cameraHintText,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, hintSlideOffset, 0f),
                PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f))
                .setDuration(500);
    }

    /**
     * The dialog reports its button through unlockResultConsumer. The tag matches the one
     * dismissUnlockVideoDialog looks for.
     */
    private void showUnlockVideoDialog() {
        UnlockWithVideoDialog.newInstance(R.string.vfx_watch_video_to_unlock, unlockResultConsumer)
                .show(getChildFragmentManager(), "UnlockWithVideoDialog");
    }

    private ObjectAnimator createHintSlideOutAnimator() {
        return ObjectAnimator.ofPropertyValuesHolder(cameraHintText,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f, -hintSlideOffset),
                PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0f))
                .setDuration(500);
    }

    private void showUnlockLoadingDialog() {
        UnlockWithVideoLoadingDialog.newInstance().show(getChildFragmentManager(), "UnlockWithVideoLoadingDialog");
    }

    // The renderer fragment is created by reflection; null is returned when it can't be instantiated
    private static LibgdxNestableFragment createLibgdxFragment(String packageName) {
        // The class is looked up by name at run time. The instance is returned only if it is both
        // a Fragment and a LibgdxNestableFragment; otherwise the method returns null.
        try {
            Object instance = Class.forName("com.privolor.livewallpaper.libgdx.LibgdxPreviewFragment").newInstance();
            if (instance instanceof Fragment) {
                Fragment fragment = (Fragment) instance;
                Bundle args = new Bundle();
                // The renderer receives the package name under the same key this fragment uses.
                args.putString(ARG_PACKAGE_NAME, packageName);
                fragment.setArguments(args);
                if (fragment instanceof LibgdxNestableFragment) {
                    return (LibgdxNestableFragment) fragment;
                }
            }
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            // Reflection failures are only logged; any other exception goes to FirebaseHelper.
            // Both paths end in null.
            Log.e("WallpaperPreviewFrag", "createLibgdxPreviewFragment", e);
        } catch (Exception e) {
            FirebaseHelper.logException(e);
        }
        return null;
    }

    /**
     * One timer at a time: any earlier one is cancelled, and onDestroyView cancels the last. The
     * impression count is the value captured when the ad was displayed, not the value when the
     * timer ends.
     */
    private void startAdCountdown(final int impressionCount) {
        long duration = AdConfigHelper.getNativeAdRefreshMillis();
        if (adCountdownTimer != null) {
            adCountdownTimer.cancel();
        }
        // Ticks every 100 ms do nothing; only onFinish acts.
        adCountdownTimer = new CountDownTimer(duration, 100L) {
            @Override
            public void onFinish() {
                // For example, with a minimum of 2 and an ad shown at count 1, the timer ends
                // without a reload and the ad stays.
                if (impressionCount >= AdConfigHelper.getMinImpressionsForRefresh()) {
                    MainAdsLoader.getInstance(getContext()).getNativeLoader().reload();
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {
            }
        }.start();
    }

    /**
     * True once this session's interstitial clicks reach the configured maximum; the back handler
     * then skips the interstitial.
     */
    private boolean hasReachedAdThreshold() {
        return ThemeSettings.getInterstitialAdsClicksThisSession(getContext()) >= AdConfigHelper.getMaxInterstitialClicks();
    }

    /**
     * Error results are skipped, and only AdMob unified results are shown; other result kinds
     * leave the container as it was.
     */
    private void displayNativeAd(@NonNull NativeAdResult result) {
        Log.d("WallpaperPreviewFrag", "displayNative");
        if (result.isError()) {
            Log.d("WallpaperPreviewFrag", "displayNative - error. Skipping.");
        } else if (result.isAdmobUnified()) {
            showNativeAdView(((NativeAdResultAdmobUnified) result).nativeAd);
        }
    }

    private static void logAdError(Throwable e) {
        Log.e("WallpaperPreviewFrag", "loadAndDisplayAd", e);
    }

    /**
     * The equality check runs before clamping, so an out-of-range index is first compared as
     * given. Clamping then maps it to 0, the "none" effect; for example, index 7 in a five-item
     * list becomes 0.
     */
    private void onOverlayEffectSelected(@NonNull Integer index) {
        if (index.equals(selectedOverlayIndex)) {
            return;
        }
        if (index < 0) {
            index = 0;
        }
        if (index >= overlayEffects.size()) {
            index = 0;
        }
        VfxServerEffect selectedEffect = overlayEffects.get(index);
        Context context = requireContext();
        // A locked effect is not applied. Its title and index are parked, the touch side is kept
        // at its current value, and the video unlock dialog opens.
        if (VfxUnlockable.isLocked(context, selectedEffect)) {
            pendingEffectTitle = selectedEffect.getTitle();
            pendingOverlayIndex = index;
            pendingTouchIndex = selectedTouchIndex;
            requestVideoUnlock();
            firebaseEventsHelper.logVfxLocked(selectedEffect.getTitle());
        } else {
            String vfxResName = selectedEffect.getTitle();
            String vfxType = "overlay";
            // Relative resource folder per category and title, for example "vfx/overlay/rain"
            // where the separator is a slash.
            String vfxResDirPath = "vfx" + File.separator + vfxType + File.separator + vfxResName;
            if (selectedEffect.isNone() || WallpaperUtils.vfxResourcesExist(context, vfxResDirPath)) {
                for (int i = 0; i < overlayItems.size(); i++) {
                    VfxItem item = overlayItems.get(i);
                    // Parsed as (i == index) != item.selected, so only rows whose state must
                    // change are written. For index 2 with row 0 selected, row 0 turns off and row
                    // 2 turns on.
                    if (i == index != item.selected) {
                        item.selected = (i == index);
                    }
                }
                overlayAdapter.notifyDataSetChanged();
                // The index is updated only on this path, so a download or unlock in progress
                // keeps the previous effect applied.
                selectedOverlayIndex = index;
                applyOverlayEffect(selectedEffect);
            } else {
                // Resources missing: the tap becomes the pending choice, a download starts, and
                // the row shows a spinner until stopPendingItemsLoading.
                pendingOverlayIndex = index;
                pendingTouchIndex = selectedTouchIndex;
                downloadVfxResources(context, vfxResName, vfxType, selectedEffect.getVfxResUrl(context));
                if (overlayAdapter != null) {
                    overlayAdapter.setLoading(index, true);
                }
            }
        }
    }

    /**
     * Mirror of onOverlayEffectSelected for touch effects, using the "touch" category.
     */
    private void onTouchEffectSelected(@NonNull Integer index) {
        if (index.equals(selectedTouchIndex)) {
            return;
        }
        if (index < 0) {
            index = 0;
        }
        if (index >= touchEffects.size()) {
            index = 0;
        }
        VfxServerEffect selectedEffect = touchEffects.get(index);
        Context context = requireContext();
        if (VfxUnlockable.isLocked(context, selectedEffect)) {
            pendingEffectTitle = selectedEffect.getTitle();
            pendingOverlayIndex = selectedOverlayIndex;
            pendingTouchIndex = index;
            requestVideoUnlock();
            firebaseEventsHelper.logVfxLocked(selectedEffect.getTitle());
        } else {
            String vfxResName = selectedEffect.getTitle();
            String vfxType = "touch";
            String vfxResDirPath = "vfx" + File.separator + vfxType + File.separator + vfxResName;
            if (selectedEffect.isNone() || WallpaperUtils.vfxResourcesExist(context, vfxResDirPath)) {
                for (int i = 0; i < touchItems.size(); i++) {
                    VfxItem item = touchItems.get(i);
                    if (i == index != item.selected) {
                        item.selected = (i == index);
                    }
                }
                touchAdapter.notifyDataSetChanged();
                selectedTouchIndex = index;
                applyTouchEffect(selectedEffect);
                // The swipe hint follows only a real touch effect, since index 0 is "none".
                if (index > 0) {
                    maybeShowSwipeHint();
                }
            } else {
                pendingTouchIndex = index;
                pendingOverlayIndex = selectedOverlayIndex;
                downloadVfxResources(context, vfxResName, vfxType, selectedEffect.getVfxResUrl(context));
                if (touchAdapter != null) {
                    touchAdapter.setLoading(index, true);
                }
            }
        }
    }

    /**
     * Replaces whatever the container held with the new ad view, then starts the refresh countdown
     * from the loader's impression count at this moment.
     */
    private void showNativeAdView(@NonNull NativeAd nativeAd) {
        AdmobNativePresenter presenter = new AdmobNativePresenter(getContext());
        View adView = presenter.createAdView(nativeAd, R.layout.admob_native_wallpaper_preview, false);
        adContainer.removeAllViews();
        adContainer.addView(adView);
        adContainer.setVisibility(View.VISIBLE);
        int impressionCount = MainAdsLoader.getInstance(getContext()).getNativeLoader().getImpressionCount();
        startAdCountdown(impressionCount);
    }

    private void startWallpaperDownload(Bundle savedInstanceState, String wallpaperPackage, String url) {
        // The state handler is created once per view. It is unregistered after a zip success, a
        // download error or when the view goes.
        if (downloadStateHandler == null) {
            downloadStateHandler = new DownloadPackageService.DownloadStateHandler(getContext(), wallpaperPackage, new IOnResult<Bundle>() {
                @Override
                public void finish(Bundle bundle) {
                    String status = bundle.getString("package_status");
                    // Only "zip_success" shows the preview. "download_success" and
                    // "download_started" are only logged.
                    switch (status) {
                        case "download_started":
                            Log.d("WallpaperPreviewFrag", "mDownloadStateHandler - STARTED");
                            break;
                        case "zip_success":
                            // The event is posted even when the fragment is gone, while the UI
                            // work below needs it attached.
                            GlobalEventBus
                                    .getInstance()
                                    .post(new NewThemeDownloaded(packageName));

                            if (getContext() != null && isAdded()) {

                                // The installed list is refreshed first, so the freshly unzipped
                                // wallpaper can be found by package name.
                                WallpapersRepository.get().fetchInstalledApps("Wallpaper Preview");
                                AppManagerWallpapers appManager = AppManagerWallpapers.getInstance(getContext());
                                LiveWallpaper app = appManager.getAppByPackageName(packageName);
                                GlobalEventBus.getInstance().post(new DialogDissmisedEvent(true, wallpaperPackage));

                                downloadPercentage.setText("100%");
                                showWallpaperPreview(savedInstanceState, app);

                                // "100%" stays visible for one second before the progress overlay
                                // and the preview image are hidden.
                                mainHandler.postDelayed(() -> hideDownloadProgress(), 1000);
                                downloadStateHandler.unregister(getContext());
                            } else {
                                Log.d("WallpaperPreviewFrag", "fragment not added anymore when download finished");
                            }
                            break;
                        case "download_success":
                            Log.d("WallpaperPreviewFrag", "mDownloadStateHandler - SUCCESS_DL");
                            break;
                        case "download_progress":
                            int progress = bundle.getInt("package_progress");
                            if (getContext() != null && isAdded()) {
                                downloadPercentage.setText(progress + "%");
                                // Maps progress bands to labels: below 20, 20 to 49, 50 to 74, and
                                // 75 up. For example, 35 shows downloading_resources and 80 shows
                                // starting_wallpaper.
                                int strId = progress < 20 ? R.string.downloading_config :
                                        (progress >= 20 && progress < 50) ? R.string.downloading_resources :
                                                (progress >= 50 && progress < 75) ? R.string.getting_3d_objects :
                                                        (progress >= 75) ? R.string.starting_wallpaper : R.string.downloading_config;
                                downloadProgressLabel.setText(getString(strId));
                            } else {
                                Log.d("WallpaperPreviewFrag", "fragment not added anymore when download progressed");
                            }
                            break;
                        // No download and a failed download are handled alike: the handler stops
                        // listening and the dismissal event reports failure.
                        case "no_download":
                        case "download_error":
                            downloadStateHandler.unregister(getContext());
                            GlobalEventBus.getInstance().post(new DialogDissmisedEvent(false, wallpaperPackage));
                            break;
                        default:
                            break;
                    }
                }

                private void hideDownloadProgress() {
                    downloadProgressContainer.setVisibility(View.GONE);
                    previewImage.setVisibility(View.GONE);
                }
            });
        }
        // A full URL from the arguments is used as given. Otherwise the base URL plus "res/" is
        // passed. Both targets are the downloadedThemes folder that getVfxConfigPath also uses.
        if (StringUtils.isNotEmpty(url)) {
            DownloadPackageService.doStartDownloadWithFullUrl(
                    getContext(),
                    wallpaperPackage,
                    url,
                    WallpaperDiskManager.getAppsDir(getContext(),
                            "downloadedThemes/").getAbsolutePath(), null);
        } else {
            DownloadPackageService.doStartDownload(
                    getContext(),
                    wallpaperPackage,
                    AppSettings.getBaseUrl() + "res/",
                    WallpaperDiskManager.getAppsDir(getContext(),
                            "downloadedThemes/").getAbsolutePath(), null);
        }
    }

    /**
     * Reached only through onPreviewTouch, which checks that swipeHintDrawable is set and running.
     * Every hint view is hidden, not only the swipe ones.
     */
    private void stopHintAnimation() {
        swipeHintDrawable.stop();
        hintImage.setVisibility(View.GONE);
        hintBackground.setVisibility(View.GONE);
        cameraHintTap.setVisibility(View.GONE);
        cameraHintText.setVisibility(View.GONE);
        cameraHintBg.setVisibility(View.GONE);
        if (hintDisposable != null && !hintDisposable.isDisposed()) {
            hintDisposable.dispose();
        }
    }

    /**
     * While a download runs, further taps return here without starting another, and the flag is
     * cleared in onVfxDownloadState.
     */
    private void downloadVfxResources(Context context, String resName, String type, String url) {
        if (downloadingVfx) {
            return;
        }
        downloadingVfx = true;
        // The subscription is not tied to the lifecycle; onVfxDownloadState checks the lifecycle
        // state itself.
        WallpaperUtils.downloadVfxResources(context, resName, type, url)
                .subscribe(downloadStateConsumer, WallpaperPreviewFragment::logDownloadError);
    }

    /**
     * The pending items of both lists stop loading, whichever tab is open by then.
     */
    private void stopPendingItemsLoading() {
        overlayAdapter.setLoading(pendingOverlayIndex, false);
        touchAdapter.setLoading(pendingTouchIndex, false);
    }

    /**
     * The first call also shrinks the hint background's layout size to 1 dp square, so the scale
     * animators start from a dot. For example, a 1080 by 2400 pixel display gives 2400 times 4, or
     * 9600.
     */
    private float computeScreenExtent() {
        if (screenExtent == 0) {
            cameraHintBg.getLayoutParams().width = (int) ResolutionUtils.dpToPx(requireContext(), 1);
            cameraHintBg.getLayoutParams().height = (int) ResolutionUtils.dpToPx(requireContext(), 1);
            DisplayMetrics displaymetrics = ResolutionUtils.getDisplayMetrics(requireContext());
            int width = displaymetrics.widthPixels;
            int height = displaymetrics.heightPixels;
            float longestDimension = Math.max(width, height);
            screenExtent = longestDimension * 4;
        }
        return screenExtent;
    }

    /**
     * The unlock is stored by title, then each pending item above index 0 is marked unlocked and
     * replayed through its consumer, which applies it or starts its download. Index 0 is skipped
     * as the "none" effect.
     */
    private void markEffectUnlocked(@NonNull String effectTitle) {
        VfxUnlockable.unlock(requireContext(), effectTitle);
        if (pendingOverlayIndex > 0) {
            overlayItems.get(pendingOverlayIndex).locked = false;
            overlayAdapter.notifyItemChanged(pendingOverlayIndex);
            try {
                // accept is declared to throw, so failures are logged here instead of aborting the
                // unlock of the other item.
                overlayIndexConsumer.accept(pendingOverlayIndex);
            } catch (Exception e) {
                Log.e("WallpaperPreviewFrag", "onRewardedVideoCompleted", e);
            }
        }
        if (pendingTouchIndex > 0) {
            touchItems.get(pendingTouchIndex).locked = false;
            touchAdapter.notifyItemChanged(pendingTouchIndex);
            try {
                touchIndexConsumer.accept(pendingTouchIndex);
            } catch (Exception e) {
                Log.e("WallpaperPreviewFrag", "onRewardedVideoCompleted", e);
            }
        }
    }

    /**
     * Same rule as getArgWallpaperPackageName: an empty string for missing arguments, which
     * onViewCreated treats as a download error.
     */
    private String getArgWallpaperDownloadUrl() {
        Bundle bundle = getArguments();
        if (bundle == null) {
            return "";
        }

        if (!bundle.containsKey(ARG_WALLPAPER_DOWNLOAD_URL)) {
            return "";
        }

        return getArguments().getString(ARG_WALLPAPER_DOWNLOAD_URL, "");
    }

    /**
     * Returns true when the native click limit is reached and the native loader holds an ad; the
     * ad container is then emptied. Any exception during the check counts as not
     * reached.
     */
    private boolean hideAdIfLoaded() {
        // Any exception during the check leaves hide false, so a new ad is then requested as
        // usual.
        boolean hide = false;
        try {
            if (ThemeSettings.hasReachedNativeAdClickLimit(getContext())) {
                if (MainAdsLoader.getInstance(requireContext()).getNativeLoader().hasAd()) {
                    hide = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (hide) {
            if (adContainer != null) {
                adContainer.removeAllViews();
                // INVISIBLE rather than GONE, so the empty container keeps its space in the
                // layout.
                adContainer.setVisibility(View.INVISIBLE);
            }
        }
        return hide;
    }

    /**
     * An empty result means no placeholder image is loaded while the wallpaper downloads.
     */
    private String getArgWallpaperPreviewImageUrl() {
        Bundle bundle = getArguments();
        if (bundle == null) {
            return "";
        }

        if (!bundle.containsKey(ARG_WALLPAPER_PREVIEW_IMAGE_URL)) {
            return "";
        }

        return getArguments().getString(ARG_WALLPAPER_PREVIEW_IMAGE_URL, "");
    }

    /**
     * The config path is the package name inside the downloadedThemes folder; for example, package
     * "a.b.c" gives ".../downloadedThemes/a.b.c".
     */
    private String getVfxConfigPath() {
        File dir = WallpaperDiskManager.getAppsDir(requireContext(), "downloadedThemes/");
        return new File(dir, packageName).getAbsolutePath();
    }

    private static void logDownloadError(Throwable e) {
        Log.e("WallpaperPreviewFrag", "downloadVfxResources", e);
    }

    /**
     * The two view models are scoped to the activity and shared with other screens. The reward
     * observer is tied to the fragment lifecycle rather than the view, so it is added once per
     * fragment instance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firebaseEventsHelper = new FirebaseEventsHelper(requireContext());
        rewardsViewModel = new ViewModelProvider(requireActivity()).get(RewardsViewModel.class);
        previewViewModel = new ViewModelProvider(requireActivity()).get(WallpaperPreviewViewModel.class);
        adsLoader = MainAdsLoader.getInstance(getContext()).getRewardedLoader();
        adsLoader.getRewardLiveData().observe(this, rewardObserver);
        // packageName and shortName are resolved before any view exists, because onViewCreated and
        // the download code read them.
        packageName = getArgWallpaperPackageName();
        shortName = Utility.getShortnameFromPackage(packageName);
        hintSlideOffset = ResolutionUtils.dpToPx(requireContext(), 30.0F);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wallpaper_preview, container, false);
    }

    /**
     * Undoes the view-bound registrations: the sheet callback added in onResume, the download
     * handler, and the ad timer. The callback must go before the views it touches are released.
     */
    @Override
    public void onDestroyView() {
        bottomSheetBehavior.removeBottomSheetCallback(bottomSheetCallback);
        if (viewDisposable != null && !viewDisposable.isDisposed()) {
            viewDisposable.dispose();
        }
        // A download still running reports to no view now; a new view makes a new handler.
        if (downloadStateHandler != null) {
            downloadStateHandler.unregister(requireContext());
            downloadStateHandler = null;
        }
        if (adCountdownTimer != null) {
            adCountdownTimer.cancel();
        }
        super.onDestroyView();
    }

    /**
     * Resets the window flags, the system UI visibility and the cutout mode that onResume changed,
     * so they do not carry over to the next screen.
     */
    @Override
    public void onPause() {
        Window window = getActivity().getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        }
        super.onPause();
    }

    /**
     * Every subscription made here ends at onPause through scopeProvider and is made again on the
     * next resume, so taps made while paused are not consumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        Window window = getActivity().getWindow();
        Utility.setupFullscreenWindow(window);
        Utility.hideSystemBars(window);
        bottomSheetBehavior.addBottomSheetCallback(bottomSheetCallback);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
        }
        overlayAdapter.getItemClicks().as(AutoDispose.autoDisposable(scopeProvider))
                .subscribe(overlayIndexConsumer, errorConsumer);
        touchAdapter.getItemClicks().as(AutoDispose.autoDisposable(scopeProvider))
                .subscribe(touchIndexConsumer, errorConsumer);
        // Null after a recreation or before the renderer exists, so no touch subscription is made
        // then.
        if (touchEventStream != null) {
            touchEventStream.observeOn(AndroidSchedulers.mainThread())
                    .as(AutoDispose.autoDisposable(scopeProvider))
                    .subscribe(particleConsumer, errorConsumer);
        }
        // A reward that arrived while the ad was shown is acted on here, once the screen is
        // resumed again.
        if (rewardEarned) {
            rewardEarned = false;
            refreshUnlockSheet();
        }
        ThemeSettings.setCurrVisibleScreen(getContext(), "wallpaper_preview");
    }

    /**
     * The native ad is requested on each start, only under the new preview, and its subscription
     * ends at ON_STOP.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (AdConfigHelper.isNewPreviewEnabled()) {
            loadNativeAd();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        overlayTabButton = view.findViewById(R.id.btn_vfx_overlay);
        touchTabButton = view.findViewById(R.id.btn_vfx_touch);
        vfxDimensionToggle = view.findViewById(R.id.vfx_dimension_toggle);
        vfxBottomSheet = view.findViewById(R.id.bottom_sheet_vfx_list);
        effectsSwitcher = view.findViewById(R.id.effects_switcher);
        applyButton = view.findViewById(R.id.apply_button);
        applyTopButton = view.findViewById(R.id.apply_wallpaper_top);
        bottomSeparator = view.findViewById(R.id.bottom_separator);
        ImageView backButton = view.findViewById(R.id.wp_preview_back);
        hintImage = view.findViewById(R.id.wp_preview_hint);
        hintBackground = view.findViewById(R.id.wp_preview_hint_bg);
        hintBackground.setVisibility(View.GONE);
        // The sheet must be hideable because several paths set STATE_HIDDEN; it starts collapsed.
        bottomSheetBehavior = BottomSheetBehavior.from(vfxBottomSheet);
        bottomSheetBehavior.setHideable(true);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        backButton.setOnClickListener(v -> onBackClicked(v));
        // throttleFirst lets the first tap through and drops the taps in the next 1000 ms, so a
        // double tap applies only once.
        RxView.clicks(applyButton).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(o -> onApplyClicked(o));
        RxView.clicks(applyTopButton).throttleFirst(1000L, TimeUnit.MILLISECONDS).subscribe(o -> onApplyTopClicked(o));
        vfxSheetToggleButton = view.findViewById(R.id.vfxSheetToggleBtn);
        vfxSheetToggleButton.setVisibility(View.GONE);
        vfxSheetToggleButton.setOnClickListener(v -> onToggleButtonClicked(v));
        if (AdConfigHelper.isNewPreviewEnabled()) {
            backButton.setImageResource(R.drawable.ic_back);
            backButton.setBackgroundResource(R.drawable.shape_circle_black20);
            ImageViewCompat.setImageTintList(backButton,
                    ColorStateList.valueOf(getResources().getColor(R.color.white_FAFAFA)));
        }
        overlayStatus = view.findViewById(R.id.overlay_status);
        touchStatus = view.findViewById(R.id.touch_status);
        vfxDimensionToggle.setOnClickListener(v -> onDimensionToggleClicked(v));
        overlayTabButton.setOnClickListener(v -> onOverlayTabClicked(v));
        touchTabButton.setOnClickListener(v -> onTouchTabClicked(v));
        cameraHintBg = view.findViewById(R.id.wp_preview_hint_camera_bg);
        cameraHintTap = view.findViewById(R.id.wp_preview_hint_camera_tap);
        cameraHintText = view.findViewById(R.id.wp_preview_hint_camera_text);
        cameraHintBg.setVisibility(View.GONE);
        cameraHintTap.setVisibility(View.GONE);
        cameraHintText.setVisibility(View.GONE);
        downloadPercentage = view.findViewById(R.id.download_percentage);
        downloadProgressLabel = view.findViewById(R.id.download_progress_label);
        downloadProgressContainer = view.findViewById(R.id.download_progress_container);
        previewImage = view.findViewById(R.id.preview_image);
        adContainer = view.findViewById(R.id.ad_container);
        rotateOpen = new RotateAnimation(0.0F, 180.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        rotateOpen.setDuration(100L);
        rotateOpen.setFillAfter(true);
        rotateClose = new RotateAnimation(180.0F, 359.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        rotateClose.setDuration(100L);
        rotateClose.setFillAfter(true);
        // Runs after the tab buttons are found, because it sets their listeners.
        setupVfxLists(view);
        hideDebugButtons(view);
        firebaseEventsHelper.logPreviewOpened(shortName);
        // The repository gets the application context before the fetch, so the lookup below sees
        // current installs.
        WallpapersRepository.get().setContext(getContext().getApplicationContext());
        WallpapersRepository.get().fetchInstalledApps("Wallpaper Preview");
        LiveWallpaper app = AppManagerWallpapers.getInstance(getContext()).getAppByPackageName(packageName);
        // Under the new preview, an installed wallpaper shows at once. Otherwise the package is
        // downloaded with a progress overlay, and an empty download URL only shows a toast.
        if (AdConfigHelper.isNewPreviewEnabled()) {
            String dirName = Utility.getShortnameFromPackage(packageName);
            if (WallpaperDiskManager.appDirectoryExists(getContext(), packageName, dirName)) {
                showWallpaperPreview(savedInstanceState, app);
            } else {
                String downloadUrl = getArgWallpaperDownloadUrl();
                String previewImageUrl = getArgWallpaperPreviewImageUrl();
                if (downloadUrl.isEmpty()) {
                    Toast.makeText(requireContext(), "There was an error downloading your wallpaper", Toast.LENGTH_LONG).show();
                } else {
                    downloadPercentage.setText("0%");
                    downloadProgressContainer.setVisibility(View.VISIBLE);
                    if (!previewImageUrl.isEmpty()) {
                        Picasso.get().load(previewImageUrl).into(previewImage);
                        previewImage.setVisibility(View.VISIBLE);
                    }
                    startWallpaperDownload(savedInstanceState, packageName, downloadUrl);
                }
            }
        } else {
            showWallpaperPreview(savedInstanceState, app);
        }
        // The callback is tied to the view lifecycle and intercepts back presses, both system ones
        // and those from the back button.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            // Disabling first makes the next onBackPressed skip this callback. The check is needed
            // because it runs 500 ms later, when the fragment may have left.
            private void finishBackNavigation() {
                setEnabled(false);
                if (isAdded() && getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }

            @Override
            public void handleOnBackPressed() {
                MainAdsLoader loader = MainAdsLoader.getInstance(getContext());
                FsAdConfig backPreviewAdConfig = AdConfigHelper.getAdConfig().getBackPreviewAdConfig();
                // The interstitial is considered only when a config exists, the session limit is
                // not reached, and the config allows it now.
                if (backPreviewAdConfig != null && !hasReachedAdThreshold()
                        && backPreviewAdConfig.showAd(requireContext())) {
                    if (loader.isInterstitialReady()) {
                        ThemeSettings.setCurrInterstPlace(getContext(), "wallpaper_preview");
                        loader.getInterstitialLoader().show(getActivity());
                        UserSettings.updateInterstitialTimestamp(getContext());
                        // Navigation finishes 500 ms after the interstitial is shown, instead of
                        // at once.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> finishBackNavigation(), 500L);
                        return;
                    }
                    // When no interstitial is ready, one is loaded for a later back press, and
                    // navigation goes ahead without an ad.
                    if (!loader.isInterstitialLoading()) {
                        UserSettings.updateInterstitialTimestamp(getContext());
                        loader.loadInterstitial();
                    }
                }
                // Disabling before calling onBackPressed keeps this callback from catching its own
                // back press again.
                setEnabled(false);
                requireActivity().onBackPressed();
            }
        });
    }
}
