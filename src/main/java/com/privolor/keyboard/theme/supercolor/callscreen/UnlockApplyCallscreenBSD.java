/*
 * Takes one call screen from locked to applied in a bottom sheet. Its single button reads unlock,
 * download or apply, depending on ThemeSettings and the disk. Unlocking goes through the shared
 * rewarded ad loader, whose reward LiveData calls unlock. A click while no ad is loaded shows a
 * loading dialog and watches the status LiveData until READY or ERROR. unlock records the call
 * screen as unlocked and calls proceed, which closes this sheet and either posts OnApplyCallscreen
 * or opens the download sheet with the same shortname and resources.
 */
package com.privolor.keyboard.theme.supercolor.callscreen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.privolor.keyboard.theme.GlobalEventBus;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.ads.AdStatus;
import com.privolor.keyboard.theme.supercolor.ads.AdmobRewardedLoader;
import com.privolor.keyboard.theme.supercolor.ads.MainAdsLoader;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.keyboard.theme.supercolor.wallpaper.dialog.DownloadCallerThemeBSD;
import com.privolor.livewallpaper.data.WallpaperDiskManager;
import com.privolor.livewallpaper.events.OnApplyCallscreen;
import com.privolor.livewallpaper.helper.UnlockWithVideoLoadingDialog;

/**
 * A locked call screen is unlocked by watching a rewarded ad (a rewarded ad that fails to load
 * unlocks it too, as the keyboards' sheet does); an unlocked one is downloaded, then applied.
 */
public class UnlockApplyCallscreenBSD extends BottomSheetDialogFragment {
    private static final String LOADING_DIALOG = "UnlockWithVideoLoadingDialog";
    private String shortname;
    private String resources;
    private TextView ctaButton;
    private AdmobRewardedLoader rewardedLoader;
    /**
     * Set by a click on the locked button and cleared after the first READY or ERROR. A READY that
     * arrives with no pending click therefore does not open the ad.
     */
    private boolean pendingRewardedShow;

    public static UnlockApplyCallscreenBSD newInstance(String shortname, String resources) {
        Bundle args = new Bundle();
        args.putString("shortname", shortname);
        args.putString("resources", resources);
        UnlockApplyCallscreenBSD fragment = new UnlockApplyCallscreenBSD();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shortname = requireArguments().getString("shortname");
        resources = requireArguments().getString("resources");
        rewardedLoader = MainAdsLoader.getInstance(requireContext()).getRewardedLoader();
        // The fragment is the owner, so this observer goes away when the sheet is destroyed. Each
        // reward value delivered here unlocks this shortname.
        rewardedLoader.getRewardLiveData().observe(this, item -> unlock());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bsd_unlock_apply_callscreen, container, false);
        ctaButton = view.findViewById(R.id.cta);
        ctaButton.setOnClickListener(v -> onCtaClicked());
        updateCta();
        // Loading ahead while locked lets a later click show the ad at once; the two checks avoid
        // starting a second load.
        if (!isUnlocked() && !rewardedLoader.isLoaded() && !rewardedLoader.isLoading()) {
            rewardedLoader.load();
        }
        return view;
    }

    private boolean isUnlocked() {
        return ThemeSettings.isUnlockedCs(requireContext(), shortname);
    }

    private boolean isDownloaded() {
        return WallpaperDiskManager.appCallerDirectoryExists(requireContext(), shortname);
    }

    private void updateCta() {
        // A locked call screen always shows unlock with video. An unlocked one shows download
        // until its caller folder exists, then apply.
        ctaButton.setText(isUnlocked() ? (isDownloaded() ? R.string.apply : R.string.download) : R.string.unlock_with_video);
    }

    /**
     * When locked, the ad is shown now if it is loaded; otherwise the loading dialog waits for
     * READY or ERROR.
     */
    private void onCtaClicked() {
        if (isUnlocked()) {
            proceed();
            return;
        }
        pendingRewardedShow = true;
        if (rewardedLoader.isLoaded()) {
            rewardedLoader.show(requireActivity());
            return;
        }
        if (!rewardedLoader.isLoading()) {
            rewardedLoader.load();
        }
        UnlockWithVideoLoadingDialog.newInstance().show(getChildFragmentManager(), LOADING_DIALOG);
        // LiveData delivers its current value on observe, so a status that is already READY or
        // ERROR closes the dialog right away.
        rewardedLoader.getStatusLiveData().observe(this, this::onRewardedAdStatus);
    }

    private void onRewardedAdStatus(AdStatus status) {
        // Any other status keeps the dialog up and the observer attached.
        if (status != AdStatus.READY && status != AdStatus.ERROR) {
            return;
        }
        Fragment loading = getChildFragmentManager().findFragmentByTag(LOADING_DIALOG);
        if (loading instanceof UnlockWithVideoLoadingDialog) {
            ((UnlockWithVideoLoadingDialog) loading).dismiss();
        }
        // Once detached, later status changes from the shared loader no longer reach this sheet.
        rewardedLoader.getStatusLiveData().removeObservers(this);
        if (status == AdStatus.READY && pendingRewardedShow) {
            rewardedLoader.show(requireActivity());
        } else if (status == AdStatus.ERROR) {
            // ERROR unlocks whether or not a click is pending.
            unlock();
        }
        pendingRewardedShow = false;
    }

    private void unlock() {
        // The unlock is saved first because proceed dismisses this sheet, and isUnlocked reads the
        // stored value the next time the sheet opens.
        ThemeSettings.setUnlockedCs(requireContext(), shortname);
        proceed();
    }

    /**
     * Applies the call screen when it is on disk, otherwise hands it to the download sheet.
     */
    private void proceed() {
        // dismissAllowingStateLoss does not throw if the state was already saved. The parent
        // fragment manager is still used below, so the download sheet is shown after this one
        // closes.
        dismissAllowingStateLoss();
        if (isDownloaded()) {
            GlobalEventBus.getInstance().post(new OnApplyCallscreen());
        } else {
            DownloadCallerThemeBSD.newInstance(shortname, resources, null)
                    .show(getParentFragmentManager(), "DownloadCallerThemeBSD");
        }
    }
}
