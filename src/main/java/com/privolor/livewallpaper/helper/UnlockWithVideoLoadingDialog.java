/*
 * A bare dialog fragment whose only content is a progress spinner, drawn over a transparent
 * window.
 */
package com.privolor.livewallpaper.helper;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

/**
 * A spinner shown while the unlock video loads; the screen that shows it dismisses it.
 */
public class UnlockWithVideoLoadingDialog extends DialogFragment {

    public static UnlockWithVideoLoadingDialog newInstance() {
        return new UnlockWithVideoLoadingDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Clearing the window background leaves the spinner with no dialog frame behind it.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return new ProgressBar(requireContext());
    }
}
