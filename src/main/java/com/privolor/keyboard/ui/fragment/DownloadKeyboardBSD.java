/*
 * The views are bound once in onCreateView. The owning screen then drives the sheet through
 * setProgress, showDownloadComplete and showAd, all of which need those views to exist. The ad
 * request is held as a Disposable so that onDestroyView can cancel it. The preview image URL comes
 * from the arguments and is loaded with Picasso.
 */
package com.privolor.keyboard.ui.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.squareup.picasso.Picasso;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.ads.AdmobNativePresenter;
import com.privolor.keyboard.theme.supercolor.ads.MainAdsLoader;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResult;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResultAdmobUnified;
import com.privolor.keyboard.theme.utils.StringUtils;

import io.reactivex.disposables.Disposable;

/**
 * Bottom sheet showing a keyboard theme's download: its preview and the progress. The screen that
 * runs the download reports to it, then marks it complete and either shows a native ad in it or
 * closes it.
 */
public class DownloadKeyboardBSD extends BottomSheetDialogFragment {
    private static final String TAG = "DownloadKeyboardBSD";
    private ProgressBar progressBar;
    private TextView progressText;
    private TextView statusText;
    private View closeButton;
    private ViewGroup nativeAdContainer;
    /**
     * The pending native ad request, cancelled in onDestroyView; null until showAd runs.
     */
    private Disposable adDisposable;

    public static DownloadKeyboardBSD newInstance(String packageName, String previewImage) {
        Bundle args = new Bundle();
        args.putString("packageName", packageName);
        args.putString("previewImage", previewImage);
        DownloadKeyboardBSD fragment = new DownloadKeyboardBSD();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bsd_download_keyboard, container, false);
        progressBar = view.findViewById(R.id.progress_bar);
        progressText = view.findViewById(R.id.progress_text);
        statusText = view.findViewById(R.id.title);
        closeButton = view.findViewById(R.id.btnClose);
        nativeAdContainer = view.findViewById(R.id.native_ad_container);
        // The listener is set from the start; showDownloadComplete is what makes the button
        // visible.
        closeButton.setOnClickListener(v -> dismissAllowingStateLoss());
        String previewImage = requireArguments().getString("previewImage");
        // An empty or missing preview URL leaves the image view as the layout defines it.
        if (StringUtils.isNotEmpty(previewImage)) {
            Picasso.get().load(previewImage).into((ImageView) view.findViewById(R.id.previewImage));
        }
        return view;
    }

    /**
     * Takes a percentage from 0 to 100, so 42 shows as "42%" beside the bar. Calling it before
     * onCreateView has bound the views throws NullPointerException.
     */
    public void setProgress(int progress) {
        progressBar.setProgress(progress);
        progressText.setText(progress + "%");
    }

    public void showDownloadComplete() {
        statusText.setText(R.string.download_complete);
        closeButton.setVisibility(View.VISIBLE);
    }

    public void showAd() {
        // No scheduler is applied, so displayNativeAd runs on whatever thread the loader emits on.
        // Failures are only logged.
        adDisposable = MainAdsLoader.getInstance(requireContext()).getNativeLoader().getNativeAd(true)
                .subscribe(this::displayNativeAd, e -> Log.e(TAG, "getNativeAd", e));
    }

    private void displayNativeAd(NativeAdResult result) {
        // Only a successful AdMob unified result, arriving while the fragment is still attached,
        // is shown; any other result leaves the container untouched.
        if (result.isError() || !result.isAdmobUnified() || getContext() == null) {
            return;
        }
        // Clearing first makes a second ad replace the first instead of stacking below it.
        nativeAdContainer.removeAllViews();
        nativeAdContainer.addView(new AdmobNativePresenter(getContext())
                .createAdView(((NativeAdResultAdmobUnified) result).nativeAd, R.layout.admob_native_ad, true));
        nativeAdContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        // Disposing before the view goes away stops a late ad from being added to a destroyed
        // container.
        if (adDisposable != null) {
            adDisposable.dispose();
        }
        super.onDestroyView();
    }
}
