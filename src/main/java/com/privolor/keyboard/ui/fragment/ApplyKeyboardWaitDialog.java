package com.privolor.keyboard.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.privolor.keyboard.theme.supercolor.R;

/**
 * Shown while the keyboard takes up a newly applied theme; the screen that shows it closes it.
 */
public class ApplyKeyboardWaitDialog extends DialogFragment {

    public ApplyKeyboardWaitDialog() {
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_apply_keyboard_wait, container, false);
    }
}
