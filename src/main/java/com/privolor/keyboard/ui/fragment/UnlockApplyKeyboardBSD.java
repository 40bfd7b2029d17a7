/*
 * Shows a bottom sheet for one keyboard theme, identified by its short name, whose single button
 * takes the user from unlocking to downloading to applying the theme. updateCtaState reads the
 * unlock and install state and rebinds the button whenever that state may have changed. A tap on a
 * locked theme goes through the shared rewarded-ad loader, and an earned reward is held in a flag
 * until onResume unlocks the theme and starts the download. Download progress arrives on an Rx
 * stream observed on the main thread, while a native ad is requested on each start and a timer may
 * ask its loader to reload. Every dismissal posts an event saying whether the download finished.
 */
package com.privolor.keyboard.ui.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.privolor.keyboard.InstalledAppRepository;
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
import com.privolor.keyboard.theme.utils.StringUtils;
import com.privolor.keyboard.utils.ActivationStep;
import com.privolor.keyboard.utils.ThemeDownloadHelper;
import com.privolor.livewallpaper.events.DialogDissmisedEvent;
import com.privolor.livewallpaper.helper.UnlockWithVideoLoadingDialog;
import com.privolor.livewallpaper.util.Utility;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public class UnlockApplyKeyboardBSD extends BottomSheetDialogFragment {
    private static final String TAG = "UnlockApplyKeyboardBSD";
    /**
     * Theme short name from the arguments. It keys the unlock flag, the install check, the
     * download and the posted events, and stays null when no arguments were set.
     */
    private String shortName;
    private TextView ctaButton;
    private View rewardedAdIcon;
    private View progressGroup;
    private ProgressBar progressBar;
    private TextView progressText;
    private ViewGroup nativeAdContainer;
    private ThemeDownloadHelper downloadHelper;
    /**
     * Live while a download is being observed. startDownload refuses to start another until it is
     * disposed, which each terminal result does.
     */
    private Disposable downloadDisposable;
    private Disposable nativeAdDisposable;
    /**
     * Set only when a download reports success and reported by onDismiss, so a sheet closed
     * mid-download reports false.
     */
    private boolean themeDownloaded;
    /**
     * Limits the rewarded-ad preload in updateCtaState to the first bind, not every later refresh.
     */
    private boolean firstUpdate = true;
    /**
     * Set by the reward observer and consumed once in onResume, so the unlock and download run
     * when the sheet is back in the foreground rather than inside the callback.
     */
    private boolean rewardEarned = false;
    /**
     * Marks that the user asked to see the ad. A READY status shows the ad only while this is
     * true, and ERROR clears it.
     */
    private boolean pendingRewardedShow = false;
    private AdmobRewardedLoader rewardedLoader;
    private CountDownTimer adCountDownTimer;

    /**
     * The argument key here must match the one onCreateView reads.
     */
    public static UnlockApplyKeyboardBSD newInstance(String shortName) {
        Bundle args = new Bundle();
        args.putString("shortname", shortName);
        UnlockApplyKeyboardBSD fragment = new UnlockApplyKeyboardBSD();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The window exists only once the dialog is created, so the animation is set here and
        // skipped if either is absent.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setWindowAnimations(
                    R.style.BottomSheetDialogAnimation);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.BottomSheetDialogTheme);
        downloadHelper = new ThemeDownloadHelper(getContext());
        // The rewarded loader is shared through MainAdsLoader, so a load started elsewhere may
        // already be running or finished.
        rewardedLoader = MainAdsLoader.getInstance(getContext())
                .getRewardedLoader();
        // Bound to this fragment's lifecycle, so rewards are delivered only while it is started
        // and the observer is dropped when it is destroyed.
        rewardedLoader.getRewardLiveData()
                .observe(this, rewardObserver);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = new BottomSheetDialog(getContext(),
                R.style.BottomSheetDialogTheme);
        dialog.setOnShowListener(UnlockApplyKeyboardBSD::setupBottomSheet);
        return dialog;
    }

    /**
     * Runs when the dialog is shown, once its sheet view exists. It opens the sheet fully expanded
     * and lets it be swiped away.
     */
    private static void setupBottomSheet(DialogInterface dialogInterface) {
        BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;
        FrameLayout bottomSheet = dialog.findViewById(
                R.id.design_bottom_sheet);
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        // 85% of the screen height
        int peekHeight = (int) (displayMetrics.heightPixels * 0.85f);

        BottomSheetBehavior<?> behavior =
                BottomSheetBehavior.from(bottomSheet);
        behavior.setHideable(true);
        behavior.setFitToContents(true);
        behavior.setPeekHeight(peekHeight);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bsd_unlock_apply_keyboard,
                container);

        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCanceledOnTouchOutside(true);
        }

        // Read before updateCtaState, which needs the short name for every check.
        Bundle bundle = getArguments();
        if (bundle != null) {
            shortName = bundle.getString("shortname");
        }

        ctaButton = view.findViewById(R.id.cta);
        rewardedAdIcon = view.findViewById(R.id.rewarded_ad_icon);
        progressGroup = view.findViewById(R.id.progress_group);
        progressBar = view.findViewById(R.id.progress_bar);
        progressText = view.findViewById(R.id.progress_text);
        nativeAdContainer = view.findViewById(R.id.native_ad_container);

        // Binds the button before the view is returned, so the sheet first appears with the right
        // label.
        updateCtaState();
        return view;
    }

    private void updateCtaState() {
        // Guards calls from download callbacks that may arrive after the fragment is detached.
        // Without a context the sheet closes instead.
        if (!isAdded()) return;
        if (getContext() == null) {
            dismissAllowingStateLoss();
            return;
        }
        boolean unlocked = ThemeSettings.isUnlockedKb(getContext(), shortName);
        // The install check hands the theme short name to the repository as its package name.
        boolean installed = isAppInstalled(shortName);

        // The reward icon goes with the OK of a locked theme, which a reward ad unlocks.
        boolean hideRewardIcon = unlocked;
        rewardedAdIcon.setVisibility(hideRewardIcon ? View.GONE : View.VISIBLE);
        ctaButton.setVisibility(View.VISIBLE);
        progressGroup.setVisibility(View.GONE);
        ctaButton.setBackground(
                ContextCompat.getDrawable(requireContext(),
                        unlocked ? R.drawable.bg_cta_bluebg_rounded25
                                : R.drawable.bg_cta_whitebg_bluestroke_rounded25));
        // A locked theme shows OK. An unlocked, installed theme shows Apply, and an unlocked theme
        // that is not installed shows Download, e.g. right after a reward unlocks it.
        ctaButton.setText(getString(unlocked ? (installed ? R.string.apply : R.string.download) : R.string.ok));
        ctaButton.setTextColor(ContextCompat.getColor(requireContext(),
                unlocked ? R.color.white : R.color.blue_4990DE));
        // The listener captures this bind's flags, so every state change must call updateCtaState
        // again or a tap would act on stale state.
        ctaButton.setOnClickListener(view -> onCtaClicked(unlocked, installed, view));
        if (firstUpdate) {
            firstUpdate = false;
            // Preloads the rewarded ad for a locked theme so a later tap can show it at once,
            // unless the shared loader already has one loaded or loading.
            if (!unlocked && !rewardedLoader.isLoaded()
                    && !rewardedLoader.isLoading()) {
                rewardedLoader.load();
            }
        }
    }

    /**
     * An unlocked theme is applied, downloaded or met with a network toast. A locked one is shown
     * the rewarded ad at once when loaded, and otherwise gets a loading dialog until the status
     * observer hears READY or ERROR.
     */
    private void onCtaClicked(boolean unlocked, boolean installed, View view) {
        if (unlocked) {
            if (installed) {
                // Dismisses before posting the theme switch. An empty short name posts nothing.
                dismissAllowingStateLoss();
                if (!StringUtils.isEmpty(shortName)) {
                    GlobalEventBus.getInstance()
                            .post(new ActivationStep.SwitchTheme(shortName));
                }
            } else if (Utility.isNetworkAvailable(requireContext())) {
                startDownload();
            } else {
                Toast.makeText(getContext(), R.string.please_enable_internet,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // Set before any branch, so a READY status arriving later knows the user is still
            // waiting for the ad.
            pendingRewardedShow = true;
            if (rewardedLoader.isLoaded()) {
                rewardedLoader.show(getActivity());
            } else if (!rewardedLoader.isLoading()) {
                rewardedLoader.load();
                showLoadingDialog();
                // LiveData ignores the same observer instance with the same owner once registered,
                // so repeated taps don't stack observers.
                rewardedLoader.getStatusLiveData()
                        .observe(this, adStatusObserver);
            } else {
                showLoadingDialog();
                rewardedLoader.getStatusLiveData()
                        .observe(this, adStatusObserver);
            }
        }
    }

    /**
     * Shown in the child fragment manager under the tag that dismissLoadingDialog looks up.
     */
    private void showLoadingDialog() {
        UnlockWithVideoLoadingDialog dialog = UnlockWithVideoLoadingDialog.newInstance();
        dialog.show(getChildFragmentManager(), "UnlockWithVideoLoadingDialog");
    }

    private void startDownload() {
        // A tap during an active download does nothing, so no second subscription or download
        // starts.
        if ((downloadDisposable != null) && !downloadDisposable.isDisposed()) {
            return;
        }
        themeDownloaded = false;
        // INVISIBLE keeps the button's space while the progress group is shown instead, reset to
        // 0%.
        ctaButton.setVisibility(View.INVISIBLE);
        progressGroup.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        progressText.setText("0%");
        downloadHelper.download(shortName, false);
        // Results are moved to the main thread because every handler touches views.
        downloadDisposable = downloadHelper.observeDownload()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onDownloadResult, this::onDownloadError);
    }

    private void onDownloadResult(ThemeDownloadHelper.Result result) {
        switch (result.status) {
            case SUCCESS:
                // Disposed on each terminal status so startDownload's guard lets a new download
                // begin.
                downloadDisposable.dispose();
                onDownloadSuccess();
                break;
            case ERROR:
                downloadDisposable.dispose();
                Log.e(TAG, "downloadThemeZip > error status");
                // The toast appears only while the sheet is resumed and its state unsaved. The
                // button is restored either way so the user can retry.
                if (isResumed() && !isStateSaved()) {
                    Toast.makeText(getContext(), "Download error", Toast.LENGTH_LONG)
                            .show();
                }
                updateCtaState();
                break;
            case IN_PROGRESS:
                updateDownloadProgress(result.progress);
                break;
        }
    }

    private void onDownloadError(Throwable t) {
        Log.e(TAG, "downloadThemeZip > error", t);
        downloadDisposable.dispose();
        // As for the ERROR status, the button comes back so the user can try again.
        updateCtaState();
    }

    /**
     * Marks the theme downloaded for onDismiss and rebinds the button, whose label then follows
     * the repository's install check.
     */
    private void onDownloadSuccess() {
        progressBar.setProgress(100);
        progressText.setText("100%");
        themeDownloaded = true;
        updateCtaState();
    }

    private void updateDownloadProgress(int progress) {
        // The value is written to the bar as is and shown with a percent sign, e.g. 42 gives
        // "42%".
        progressBar.setProgress(progress);
        progressText.setText(progress + "%");
    }

    /**
     * Dismiss the loading dialog if it's showing.
     */
    private void dismissLoadingDialog() {
        Fragment fragment = getChildFragmentManager().findFragmentByTag("UnlockWithVideoLoadingDialog");
        // The instanceof check also covers the case of no fragment under that tag, which does
        // nothing.
        if (fragment instanceof UnlockWithVideoLoadingDialog) {
            ((UnlockWithVideoLoadingDialog) fragment).dismiss();
        }
    }

    private void unlockAndDownload() {
        // Stores the unlock before rebinding so updateCtaState sees it. Without a network the
        // download doesn't start and the button offers Download instead.
        ThemeSettings.setUnlockedKb(getContext(), shortName);
        updateCtaState();

        if (getContext() != null && Utility.isNetworkAvailable(requireContext())) {
            startDownload();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Posts on every dismissal, whether by the Apply button, a swipe or an outside touch, with
        // false unless a download succeeded.
        super.onDismiss(dialog);

        GlobalEventBus.getInstance()
                .post(new DialogDissmisedEvent(themeDownloaded, shortName));
    }

    /**
     * The download's progress, the native ad and the reload timer stop reaching the sheet once its
     * views are gone; the download itself goes on.
     */
    @Override
    public void onDestroyView() {
        if (downloadDisposable != null) {
            downloadDisposable.dispose();
        }
        if (nativeAdDisposable != null) {
            nativeAdDisposable.dispose();
        }
        if (adCountDownTimer != null) {
            adCountDownTimer.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to the sheet requests an ad again.
        loadNativeAd();
    }

    private void loadNativeAd() {
        // Needs a showing dialog, so no ad is requested for a sheet that is not on screen.
        if ((getContext() == null) || (getDialog() == null) || !getDialog()
                .isShowing()) {
            return; //no loading ads if not visible
        }
        AdmobNativeBufferedLoader loader = MainAdsLoader.getInstance(getContext())
                .getNativeLoader();
        // Once the click limit is reached and the loader holds an ad, the container is emptied and
        // hidden instead of filled.
        if (ThemeSettings.hasReachedNativeAdClickLimit(getContext()) && loader.hasAd()) {
            if (nativeAdContainer != null) {
                nativeAdContainer.removeAllViews();
                nativeAdContainer.setVisibility(View.GONE);
            }
            return;
        }
        // The subscription is kept so onDestroyView can stop results reaching removed views.
        nativeAdDisposable = loader.getNativeAd(true)
                .subscribe(this::displayNativeAd,
                        UnlockApplyKeyboardBSD::logNativeAdError);
    }

    private static void logNativeAdError(Throwable e) {
        Log.e(TAG, "getNativeAdResult", e);
    }

    private void displayNativeAd(NativeAdResult nativeAdResult) {
        Log.d(TAG, "displayAd");
        // Skips null or error results and renders only AdMob unified ones. Any other kind leaves
        // the container as it was.
        if ((nativeAdResult == null) || nativeAdResult.isError()) {
            Log.d(TAG, "displayNative - error. Skipping.");
            return;
        }
        if (nativeAdResult.isAdmobUnified()) {
            showAdmobNativeAd(((NativeAdResultAdmobUnified) nativeAdResult).nativeAd);
        }
    }

    private void showAdmobNativeAd(
            NativeAd nativeAd) {
        Log.d(TAG, "displayAdmobNative");
        AdmobNativePresenter admobNativePresenter = new AdmobNativePresenter(getContext());
        View nativeAdView = admobNativePresenter.createAdView(nativeAd,
                R.layout.admob_native_unlock_apply_keyboard_callscreen_bsd, true);
        // Replaces any earlier ad view, so a reload swaps the ad rather than stacking a second
        // one.
        this.nativeAdContainer.removeAllViews();
        this.nativeAdContainer.addView(nativeAdView);
        this.nativeAdContainer.setVisibility(View.VISIBLE);
        // The impression count is read now and fixed for the timer, not rechecked when it fires.
        startCountdownToReload(
                MainAdsLoader.getInstance(getContext()).getNativeLoader().getImpressionCount());
    }

    private void startCountdownToReload(int impressionCount) {
        long delay = AdConfigHelper.getNativeAdRefreshMillis();

        // Cancels a running timer first so only one reload countdown exists.
        if (adCountDownTimer != null) {
            adCountDownTimer.cancel();
        }

        // Only onFinish acts. The ticks every 100 ms are ignored.
        adCountDownTimer = new CountDownTimer(delay, 100) {
            @Override
            public void onTick(final long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // Reloads only if enough impressions were counted when the ad was shown: with a
                // minimum of 2 and a count of 1, the timer ends without a reload.
                if (impressionCount >= AdConfigHelper.getMinImpressionsForRefresh()) {
                    MainAdsLoader.getInstance(getContext()).getNativeLoader().reload();
                }
            }
        };
        adCountDownTimer.start();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is cleared before acting, so a later resume doesn't unlock or download again.
        if (rewardEarned) {
            rewardEarned = false;
            unlockAndDownload();
        }
        // Recorded on each resume, so the screen name is current again after returning from the
        // ad.
        ThemeSettings.setCurrVisibleScreen(getContext(), "kb_unlock_bsd");
    }

    private boolean isAppInstalled(String packageName) {
        return InstalledAppRepository.isInstalled(packageName);
    }

    /**
     * Kept as fields so the same observer instances are registered each time.
     */
    private final Observer<RewardItem> rewardObserver =
            item -> onRewardEarned(item);

    private final Observer<AdStatus> adStatusObserver =
            status -> onRewardedAdStatus(status);

    private void onRewardedAdStatus(final AdStatus status) {
        // Only READY and ERROR act, and other statuses leave the loading dialog up. ERROR still
        // unlocks the theme and starts the download without a reward.
        switch (status) {
            case READY:
                dismissLoadingDialog();
                if (pendingRewardedShow) {
                    rewardedLoader.show(getActivity());
                    // Cleared after showing so a later READY doesn't show the ad unasked.
                    pendingRewardedShow = false;
                }
                break;
            case ERROR:
                dismissLoadingDialog();
                pendingRewardedShow = false;
                unlockAndDownload();
                break;
            default:
                break;
        }
    }

    private void onRewardEarned(final RewardItem rewardItem) {
        // Only flags the reward. The unlock waits for onResume.
        this.rewardEarned = true;
    }
}
