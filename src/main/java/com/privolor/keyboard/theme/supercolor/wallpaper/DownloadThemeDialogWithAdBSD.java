/*
 * Runs one package download from a bottom sheet. onCreateView starts DownloadPackageService only
 * on first creation, creates a DownloadStateHandler for the package whose Bundles go to
 * onDownloadState, and subscribes to a native ad when AdConfigHelper allows it. onDownloadState
 * moves the bar and the percentage text on progress, and ends the sheet on zip success or on
 * error. onDestroyView unregisters the handler and disposes the ad subscription, so neither
 * touches the views after they are gone.
 */
package com.privolor.keyboard.theme.supercolor.wallpaper;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.privolor.keyboard.theme.GlobalEventBus;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.ads.AdConfigHelper;
import com.privolor.keyboard.theme.supercolor.ads.AdmobNativePresenter;
import com.privolor.keyboard.theme.supercolor.ads.MainAdsLoader;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResult;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResultAdmobUnified;
import com.privolor.livewallpaper.data.WallpaperDiskManager;
import com.privolor.livewallpaper.events.DialogDissmisedEvent;
import com.privolor.livewallpaper.events.NewThemeDownloaded;
import com.privolor.livewallpaper.inappcontent.DownloadPackageService;
import com.squareup.picasso.Picasso;

import io.reactivex.disposables.Disposable;

/**
 * Downloads a wallpaper package into downloadedThemes/ while it shows the wallpaper's preview, the
 * progress and a native ad. Done, it posts NewThemeDownloaded and DialogDissmisedEvent(true) and
 * goes; a failed download posts DialogDissmisedEvent(false).
 */
public class DownloadThemeDialogWithAdBSD extends BottomSheetDialogFragment {
    /**
     * Read from the arguments in onCreateView and carried in every posted event.
     */
    private String packageName;
    /**
     * Created per view with the package name and unregistered in onDestroyView.
     */
    private DownloadPackageService.DownloadStateHandler downloadStateHandler;
    private ProgressBar progressBar;
    private TextView progressText;
    private ViewGroup nativeAdContainer;
    /**
     * Null when the sheet ad is disabled, which is why onDestroyView checks it before disposing.
     */
    private Disposable adSubscription;

    /**
     * All three strings go in the arguments, so a recreated sheet can rebuild its preview, handler
     * and download target without the caller.
     */
    public static DownloadThemeDialogWithAdBSD newInstance(String packageName, String url, String previewUrl) {
        Bundle args = new Bundle();
        args.putString("arg_wallpaper_packagename", packageName);
        args.putString("arg_wallpaper_download_url", url);
        args.putString("arg_wallpaper_preview_image_url", previewUrl);
        DownloadThemeDialogWithAdBSD sheet = new DownloadThemeDialogWithAdBSD();
        sheet.setArguments(args);
        return sheet;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bsd_download_theme, container, false);
        progressBar = view.findViewById(R.id.progress_bar);
        progressText = view.findViewById(R.id.progress_text);
        nativeAdContainer = view.findViewById(R.id.native_ad_container);
        Bundle args = requireArguments();
        packageName = args.getString("arg_wallpaper_packagename");
        // Picasso loads the preview asynchronously, so the image may appear after the sheet does.
        Picasso.get().load(args.getString("arg_wallpaper_preview_image_url"))
                .into((ImageView) view.findViewById(R.id.preview_image));
        // A recreated sheet gets a new handler for the same package, while the running download is
        // not started again.
        downloadStateHandler = new DownloadPackageService.DownloadStateHandler(requireContext(), packageName,
                this::onDownloadState);
        // Starts only on first creation, because a recreated sheet would otherwise request the
        // same package a second time. The package is placed under the app's downloadedThemes/
        // folder, passed as an absolute path.
        if (savedInstanceState == null) {
            DownloadPackageService.doStartDownloadWithFullUrl(requireContext(), packageName,
                    args.getString("arg_wallpaper_download_url"),
                    WallpaperDiskManager.getAppsDir(requireContext(), "downloadedThemes/").getAbsolutePath(), null);
        }
        // With the ad disabled, no subscription is made. Ad errors are only logged and leave the
        // container as laid out.
        if (AdConfigHelper.isDownloadSheetAdEnabled()) {
            adSubscription = MainAdsLoader.getInstance(requireContext()).getNativeLoader().getNativeAd(true)
                    .subscribe(this::displayNativeAd, error -> Log.e("DownloadThemeDialogBSD", "getNativeAd", error));
        }
        return view;
    }

    private void onDownloadState(Bundle state) {
        // Only these three statuses act. Any other status is ignored.
        switch (state.getString("package_status")) {
            case "download_progress":
                // For example, a progress of 42 sets the bar to 42 and the text to "42%".
                int progress = state.getInt("package_progress");
                progressBar.setProgress(progress);
                progressText.setText(progress + "%");
                break;
            case "zip_success":
                // NewThemeDownloaded is posted before the dismiss event, so subscribers learn of
                // the new package before they hear the sheet closed with success.
                GlobalEventBus.getInstance().post(new NewThemeDownloaded(packageName));
                GlobalEventBus.getInstance().post(new DialogDissmisedEvent(true, packageName));
                // State loss is allowed because the callback can arrive after the host has saved
                // its state.
                dismissAllowingStateLoss();
                break;
            case "download_error":
                // The toast is shown before the failure event is posted and the sheet closes.
                Toast.makeText(requireContext(), R.string.wallpaper_download_error, Toast.LENGTH_LONG).show();
                GlobalEventBus.getInstance().post(new DialogDissmisedEvent(false, packageName));
                dismissAllowingStateLoss();
                break;
            default:
                break;
        }
    }

    private void displayNativeAd(NativeAdResult result) {
        // Error results and any non-AdMob results are dropped, leaving the container untouched.
        // Only AdMob unified ads are turned into a view here.
        if (result.isError() || !result.isAdmobUnified()) {
            return;
        }
        View adView = new AdmobNativePresenter(requireContext())
                .createAdView(((NativeAdResultAdmobUnified) result).nativeAd, R.layout.admob_native_ad, true);
        // Cleared first, so a later emission replaces the previous ad instead of stacking a second
        // one.
        nativeAdContainer.removeAllViews();
        nativeAdContainer.addView(adView);
        nativeAdContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        // Unregistering before super stops state Bundles from reaching progressBar after the view
        // is destroyed. requireContext still works here, because the fragment is still attached.
        downloadStateHandler.unregister(requireContext());
        if (adSubscription != null) {
            adSubscription.dispose();
        }
        super.onDestroyView();
    }
}
