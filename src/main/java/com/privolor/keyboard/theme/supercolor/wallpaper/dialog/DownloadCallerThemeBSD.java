/*
 * Runs a call screen download while a bottom sheet shows its preview image and a percentage.
 * onCreateView reads the arguments written by newInstance, starts the helper's download and
 * observes it on the main thread. Progress values update the bar and its label. Completion sets
 * the downloaded flag and posts OnApplyCallscreen, and an error shows a toast; both then dismiss.
 * onDismiss posts the flag, so listeners get false after an error or when the user closes the
 * sheet. onDestroyView disposes the subscription and releases the helper.
 */
package com.privolor.keyboard.theme.supercolor.wallpaper.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.privolor.keyboard.theme.GlobalEventBus;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.callscreen.CallScreenDownloadHelper;
import com.privolor.keyboard.theme.utils.StringUtils;
import com.privolor.livewallpaper.events.DialogDissmisedEvent;
import com.privolor.livewallpaper.events.OnApplyCallscreen;
import com.squareup.picasso.Picasso;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

/**
 * Downloads a call screen's video with its progress shown, then asks for it to be applied
 * (OnApplyCallscreen). Closing tells whether it was downloaded (DialogDissmisedEvent).
 */
public class DownloadCallerThemeBSD extends BottomSheetDialogFragment {
    private static final String TAG = "DownloadCallerThemeBSD";
    /**
     * Kept as a field so the error log and the dismiss event can name the call screen.
     */
    private String shortname;
    private CallScreenDownloadHelper downloadHelper;
    private Disposable download;
    /**
     * Becomes true only in the completion handler, so every other way of closing reports false.
     */
    private boolean downloaded;
    private ProgressBar progressBar;
    private TextView progressText;

    public static DownloadCallerThemeBSD newInstance(String shortname, String resources, String preview) {
        Bundle args = new Bundle();
        args.putString("shortname", shortname);
        args.putString("resources", resources);
        args.putString("preview", preview);
        DownloadCallerThemeBSD fragment = new DownloadCallerThemeBSD();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        shortname = args.getString("shortname");
        View view = inflater.inflate(R.layout.bsd_download_caller_theme, container, false);
        progressBar = view.findViewById(R.id.progress_bar);
        progressText = view.findViewById(R.id.progress_text);
        String preview = args.getString("preview");
        if (StringUtils.isNotEmpty(preview)) {
            Picasso.get().load(preview).into((ImageView) view.findViewById(R.id.previewImage));
        }
        downloadHelper = new CallScreenDownloadHelper(requireActivity());
        // A new download starts each time the view is created. observeOn the main thread is needed
        // because all three handlers touch views or show UI.
        download = downloadHelper.download(shortname, args.getString("resources"))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showProgress, this::onDownloadError, this::onDownloaded);
        return view;
    }

    private void showProgress(int percent) {
        progressBar.setProgress(percent);
        // For example, a value of 42 sets the bar to 42 and the label to "42%".
        progressText.setText(percent + "%");
    }

    private void onDownloadError(Throwable e) {
        Log.e(TAG, "download " + shortname, e);
        Toast.makeText(requireContext(), R.string.download_error, Toast.LENGTH_LONG).show();
        // dismissAllowingStateLoss, because the callback can arrive after the host has saved its
        // state, when a plain dismiss would throw.
        dismissAllowingStateLoss();
    }

    private void onDownloaded() {
        downloaded = true;
        GlobalEventBus.getInstance().post(new OnApplyCallscreen());
        dismissAllowingStateLoss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every dismissal, whether the download succeeded, failed, or the user swiped the
        // sheet away.
        GlobalEventBus.getInstance().post(new DialogDissmisedEvent(downloaded, shortname));
    }

    @Override
    public void onDestroyView() {
        // Disposing first stops late emissions from reaching views that are being destroyed.
        download.dispose();
        downloadHelper.release();
        super.onDestroyView();
    }
}
