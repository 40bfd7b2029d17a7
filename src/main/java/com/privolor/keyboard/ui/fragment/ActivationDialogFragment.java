/*
 * Wraps the enable prompt in an AlertDialog whose positive button opens the system input settings.
 * Success is checked in onResume by asking ActivationStep whether the keyboard is enabled. Other
 * screens learn of it only through the ActivationStepChangedEvent posted there.
 */
package com.privolor.keyboard.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.privolor.keyboard.theme.GlobalEventBus;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.ui.activity.EnableKeyboardActivity;
import com.privolor.keyboard.ui.event.ActivationStepChangedEvent;
import com.privolor.keyboard.utils.ActivationStep;

/**
 * Asks the user to enable the keyboard and opens the system's input settings for it. When the
 * user comes back with the keyboard enabled, it closes and posts ActivationStepChangedEvent.
 */
public class ActivationDialogFragment extends DialogFragment {
    private static final String ARG_SHOW_GUIDE = "show_guide";

    /**
     * With showGuide, the enable guide (EnableKeyboardActivity) opens over the input settings.
     */
    public static ActivationDialogFragment newInstance(boolean showGuide) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_SHOW_GUIDE, showGuide);
        ActivationDialogFragment fragment = new ActivationDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Also called by ActivateKeyboardBSD. The guide is launched after the settings intent, so it
     * is the activity in front.
     */
    public static void openInputMethodSettings(Activity activity, boolean showGuide) {
        activity.startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS));
        if (showGuide) {
            activity.startActivity(new Intent(activity, EnableKeyboardActivity.class));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.activate_keyboard_title)
                .setMessage(R.string.activate_keyboard_message)
                .setPositiveButton(R.string.activate_keyboard_enable, (dialog, which) ->
                        openInputMethodSettings(requireActivity(), requireArguments().getBoolean(ARG_SHOW_GUIDE)))
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first, so a keyboard that is already enabled when
        // the dialog opens closes it at once and still posts the event.
        if (ActivationStep.isKeyboardEnabled(requireContext())) {
            dismissAllowingStateLoss();
            GlobalEventBus.getInstance().post(new ActivationStepChangedEvent());
        }
    }
}
