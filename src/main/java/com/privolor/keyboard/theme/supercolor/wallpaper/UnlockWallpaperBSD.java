package com.privolor.keyboard.theme.supercolor.wallpaper;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.privolor.keyboard.theme.GlobalEventBus;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.ads.AdConfigHelper;
import com.privolor.keyboard.theme.supercolor.ads.AdStatus;
import com.privolor.keyboard.theme.supercolor.ads.AdmobNativeBufferedLoader;
import com.privolor.keyboard.theme.supercolor.ads.AdmobNativePresenter;
import com.privolor.keyboard.theme.supercolor.ads.AdmobRewardedLoader;
import com.privolor.keyboard.theme.supercolor.ads.MainAdsLoader;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResult;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResultAdmobUnified;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.livewallpaper.events.OnApplyPackage;
import com.privolor.livewallpaper.helper.UnlockWithVideoLoadingDialog;

import io.reactivex.disposables.Disposable;

/**
 * Bottom sheet dialog that handles unlocking a gated wallpaper.
 * Shows locked state first, then unlocked state after user completes the rewarded ad.
 */
public class UnlockWallpaperBSD extends BottomSheetDialogFragment {
    /**
     * Key for the unlock state, read from the arguments in onCreateView. It stays null when no
     * arguments were set.
     */
    private String packageName;
    private TextView titleView;
    private TextView ctaButton;
    private View rewardedAdIcon;
    private ViewGroup nativeAdContainer;
    private AdmobRewardedLoader rewardedLoader;
    /**
     * Makes the rewarded-ad preload in updateButtons run once per fragment instance. updateButtons
     * runs again after every unlock.
     */
    private boolean firstRender = true;
    /**
     * Set by the reward observer while the ad covers the dialog, and consumed in onResume. It is
     * cleared before the unlock is persisted, so a later resume does not persist it again.
     */
    private boolean rewardEarned = false;
    private CountDownTimer countDownTimer;
    private Disposable nativeAdSubscription;
    /**
     * True from a CTA tap that could not show the ad at once until READY shows it. If a load
     * finishes without this flag set, the ad is not shown unasked.
     */
    private boolean awaitingAd = false;

    /**
     * The package name travels in the arguments bundle so that it survives fragment recreation.
     * Recreation goes through the empty public constructor below.
     */
    public static UnlockWallpaperBSD newInstance(String packageName) {
        Bundle args = new Bundle();
        args.putString("arg_package_name", packageName);
        UnlockWallpaperBSD fragment = new UnlockWallpaperBSD();
        fragment.setArguments(args);
        return fragment;
    }

    public UnlockWallpaperBSD() {
    }

    // --- Lifecycle ---

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.BottomSheetDialogTheme);
        rewardedLoader = MainAdsLoader.getInstance(getContext()).getRewardedLoader();
        // LiveData dispatches only while this fragment is at least started. A reward posted while
        // the ad screen is in front arrives on return, before onResume reads rewardEarned.
        rewardedLoader.getRewardLiveData().observe(this, rewardObserver);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        BottomSheetDialog d = new BottomSheetDialog(getContext(), R.style.BottomSheetDialogTheme);
        // The behavior belongs to the sheet container, so it is configured once the dialog is
        // showing rather than at construction.
        d.setOnShowListener(dialog -> configureBottomSheet((BottomSheetDialog) dialog));
        return d;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.bsd_unlock_wallpaper, container);
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // requestFeature must run before the window content is set. DialogFragment sets the
            // content after onCreateView returns.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCanceledOnTouchOutside(true);
            getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            getDialog().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

        Bundle arguments = getArguments();
        if (arguments != null) {
            packageName = arguments.getString("arg_package_name");
        }

        titleView = v.findViewById(R.id.title);
        ctaButton = v.findViewById(R.id.cta);
        rewardedAdIcon = v.findViewById(R.id.rewarded_ad_icon);
        nativeAdContainer = v.findViewById(R.id.native_ad_container);

        // Needs the views bound just above. On the first call it may also start the rewarded-ad
        // preload.
        updateButtons();
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.BottomSheetDialogAnimation);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The unlock is applied here, not in the reward callback, so the UI refresh happens once
        // the dialog is back in front.
        if (rewardEarned) {
            rewardEarned = false;
            markWallpaperUnlocked();
        }
        ThemeSettings.setCurrVisibleScreen(getContext(), "lw_unlock_bsd");
    }

    @Override
    public void onStart() {
        super.onStart();
        // super.onStart() shows the dialog, so the isShowing guard in loadNativeAd passes here.
        // Each return to the foreground requests another native ad.
        loadNativeAd();
    }

    /**
     * The ad request and its refresh stop with the sheet; onStart asks for an ad again, and the ad
     * shown starts the refresh anew.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (nativeAdSubscription != null) {
            nativeAdSubscription.dispose();
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    // --- Public API ---

    /**
     * Persists the unlock and refreshes the dialog UI.
     */
    public void markWallpaperUnlocked() {
        // Persist first so that updateButtons reads the new unlocked state.
        ThemeSettings.setUnlockedLw(getContext(), packageName);
        updateButtons();
    }

    // --- Reward helpers ---

    /**
     * Called when the rewarded ad successfully grants the user a reward.
     * Sets rewardEarned=true so that onResume() can apply the unlock once the ad closes.
     */
    private void onRewardEarned(RewardItem rewardItem) {
        rewardEarned = true;
    }

    // --- Ad status helpers ---

    /**
     * Called whenever the rewarded-ad loading status changes.
     * READY → dismiss spinner; if awaitingAd, show the ad immediately.
     * ERROR → dismiss spinner, clear awaitingAd, and unlock the wallpaper as a fallback.
     */
    private void onAdStatusChanged(AdStatus status) {
        switch (status) {
            case READY:
                dismissLoadingDialog();
                if (awaitingAd) {
                    // The ad is shown only when a tap is waiting for it. The flag is then cleared,
                    // so a later READY does not show it again.
                    rewardedLoader.show(getActivity());
                    awaitingAd = false;
                }
                break;
            case ERROR:
                dismissLoadingDialog();
                awaitingAd = false;
                markWallpaperUnlocked();
                break;
            default:
                break;
        }
    }

    private void showLoadingDialog() {
        UnlockWithVideoLoadingDialog.newInstance().show(getChildFragmentManager(), "UnlockWithVideoLoadingDialog");
    }

    private void dismissLoadingDialog() {
        // Uses the same tag as showLoadingDialog. If the spinner is already gone, nothing happens.
        Fragment dialog = getChildFragmentManager().findFragmentByTag("UnlockWithVideoLoadingDialog");
        if (dialog instanceof UnlockWithVideoLoadingDialog) {
            ((UnlockWithVideoLoadingDialog) dialog).dismiss();
        }
    }

    // --- Dialog configuration ---

    /**
     * Configures the bottom sheet behavior using 85% of the screen height and expands it.
     */
    private static void configureBottomSheet(BottomSheetDialog dialog) {
        BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(
                dialog.findViewById(R.id.design_bottom_sheet));
        // Peek height is 85% of the full display height, for example 2000 px gives 1700 px.
        int peekHeight = (int) (0.85f * Resources.getSystem().getDisplayMetrics().heightPixels);
        behavior.setHideable(true);
        behavior.setFitToContents(true);
        behavior.setPeekHeight(peekHeight);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    // --- Native ad ---

    /**
     * Loads and displays a native ad in the bottom sheet, or hides the ad container
     * when native ads should not be shown.
     * Subsequent refreshes are scheduled via {@link #scheduleAdRefresh}.
     */
    private void loadNativeAd() {
        // The context is null once the fragment is detached. A dialog that is not showing gets no
        // ad.
        if (getContext() == null || getDialog() == null || !getDialog().isShowing()) {
            return;
        }
        AdmobNativeBufferedLoader buffer = MainAdsLoader.getInstance(getContext()).getNativeLoader();
        // The ad is hidden once the click limit is reached while the buffer holds an ad; otherwise
        // a native ad is requested.
        if (ThemeSettings.hasReachedNativeAdClickLimit(getContext())) {
            if (buffer.hasAd()) {
                if (nativeAdContainer != null) {
                    nativeAdContainer.removeAllViews();
                    nativeAdContainer.setVisibility(View.GONE);
                }
                return;
            }
        }
        nativeAdSubscription = buffer.getNativeAd(true)
                .subscribe(
                        this::displayNativeAd,
                        error -> {
                            logNativeAdError(error);
                        });
    }

    /**
     * Displays the native ad result. Skips display if the result is null or has an error.
     */
    private void displayNativeAd(NativeAdResult nativeAdResult) {
        Log.d("UnlockWallpaperBSD", "displayAd");
        // A missing or failed result leaves whatever the container already shows.
        if (nativeAdResult == null || nativeAdResult.isError()) {
            Log.d("UnlockWallpaperBSD", "displayNative - error. Skipping.");
            return;
        }
        // Only AdMob unified results are rendered; other result types are ignored.
        if (nativeAdResult.isAdmobUnified()) {
            showAdmobNativeAd(((NativeAdResultAdmobUnified) nativeAdResult).nativeAd);
        }
    }

    /**
     * Inflates the admob native ad template, adds it to the container, and schedules
     * a refresh based on the number of impressions already shown.
     */
    private void showAdmobNativeAd(NativeAd nativeAd) {
        Log.d("UnlockWallpaperBSD", "displayAdmobNative");
        AdmobNativePresenter presenter = new AdmobNativePresenter(getContext());
        View adView = presenter.createAdView(nativeAd, R.layout.admob_native_unlock_apply_wallpaper_bsd, true);
        // The container holds at most one ad view at a time.
        nativeAdContainer.removeAllViews();
        nativeAdContainer.addView(adView);
        nativeAdContainer.setVisibility(View.VISIBLE);
        // The impression count is read now and fixed into the timer. The threshold check at expiry
        // uses this value, not the current one.
        int impressions = MainAdsLoader.getInstance(getContext()).getNativeLoader().getImpressionCount();
        scheduleAdRefresh(impressions);
    }

    /**
     * Starts a timer to refresh the native ad after the configured delay.
     * Only reloads if the impression count has reached the configured threshold.
     */
    private void scheduleAdRefresh(final int impressionCount) {
        final long timeout = AdConfigHelper.getNativeAdRefreshMillis();
        // Cancels any pending timer so that only one refresh is scheduled per sheet.
        if (this.countDownTimer != null) {
            this.countDownTimer.cancel();
        }
        // Ticks every 100 ms but does nothing on a tick; only onFinish acts.
        this.countDownTimer = new CountDownTimer(timeout, 100L) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // Reloads the shared buffer only once enough impressions were counted. Otherwise
                // the timer simply ends.
                if (impressionCount >= AdConfigHelper.getMinImpressionsForRefresh()) {
                    MainAdsLoader.getInstance(getContext()).getNativeLoader().reload();
                }
            }
        }.start();
    }

    private static void logNativeAdError(Throwable error) {
        Log.e("UnlockWallpaperBSD", "getNativeAdResult", error);
    }

    /**
     * Switches the BSD UI between locked and unlocked modes:
     * updates the title, button text/color/background, CTA behavior, and triggers the
     * first rewarded-ad load when the dialog is first rendered if no ad is loaded or loading.
     */
    private void updateButtons() {
        final boolean isUnlocked = ThemeSettings.isUnlockedLw(getContext(), packageName);
        titleView.setText(getString(isUnlocked ? R.string.unlock_successfully : R.string.watch_ad_to_apply_theme));
        rewardedAdIcon.setVisibility(isUnlocked ? View.GONE : View.VISIBLE);
        ctaButton.setBackground(ContextCompat.getDrawable(this.requireContext(), isUnlocked ? R.drawable.bg_cta_bluebg_rounded25 : R.drawable.bg_cta_whitebg_bluestroke_rounded25));
        ctaButton.setText(getString(isUnlocked ? R.string.apply : R.string.ok));
        ctaButton.setTextColor(ContextCompat.getColor(this.requireContext(), isUnlocked ? R.color.white : R.color.blue_4990DE));
        // The listener captures isUnlocked as it was at this render. Because every unlock calls
        // updateButtons again, the listener always matches the current state.
        ctaButton.setOnClickListener(view -> onUnlockClicked(isUnlocked, view));

        if (this.firstRender) {
            this.firstRender = false;
            // Preloads only for a locked wallpaper and only when the loader is idle, so no second
            // load starts.
            if (!isUnlocked && !this.rewardedLoader.isLoaded() && !this.rewardedLoader.isLoading()) {
                this.rewardedLoader.load();
            }
        }
    }

    /**
     * Handles CTA button click.
     * If the wallpaper is already unlocked: shows ApplyWallpaperBSD or posts an
     * OnApplyPackage event, depending on the ad config.
     * If locked: attempts to show the rewarded ad, or waits while it loads.
     */
    private void onUnlockClicked(boolean unlocked, View v) {
        // dismissAllowingStateLoss does not throw when state was already saved. The follow-up
        // sheet uses the parent manager so it outlives this dismissed one.
        if (unlocked) {
            dismissAllowingStateLoss();
            if (AdConfigHelper.isApplyDialogEnabled()) {
                ApplyWallpaperBSD.newInstance(this.packageName)
                        .show(getParentFragmentManager(), "ApplyLwBSD");
                return;
            } else {
                GlobalEventBus.getInstance().post(new OnApplyPackage(this.packageName));
                return;
            }
        }
        // Three cases: a loaded ad is shown now, an idle loader is started, and a loading loader
        // is waited on. Both waiting cases show the spinner and listen for READY or ERROR.
        this.awaitingAd = true;
        if (this.rewardedLoader.isLoaded()) {
            this.rewardedLoader.show(getActivity());
        } else if (!this.rewardedLoader.isLoading()) {
            // Repeated taps are harmless: LiveData ignores a second observe with the same observer
            // and the same owner.
            this.rewardedLoader.getStatusLiveData().observe(this, this.adStatusObserver);
            this.rewardedLoader.load();
            showLoadingDialog();
        } else {
            showLoadingDialog();
            this.rewardedLoader.getStatusLiveData().observe(this, this.adStatusObserver);
        }
    }

    /**
     * Kept as fields so that every observe call passes the same instance, which keeps repeated
     * registrations de-duplicated.
     */
    private final Observer<RewardItem> rewardObserver = this::onRewardEarned;

    private final Observer<AdStatus> adStatusObserver = this::onAdStatusChanged;
}
