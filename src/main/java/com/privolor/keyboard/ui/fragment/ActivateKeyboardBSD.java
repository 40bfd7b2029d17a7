/*
 * The sheet keeps the theme's package name in its arguments and binds the two buttons in
 * onCreateView. It reads ActivationStep from the system again on every resume and on each
 * InputMethodChanged bus event. updateSteps alone turns that step into button states and, at the
 * last step, into the dismissal and the follow-up event.
 */
package com.privolor.keyboard.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.squareup.otto.Subscribe;
import com.privolor.keyboard.theme.GlobalEventBus;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.utils.ActivationStep;

/**
 * Bottom sheet with the two steps of setting up the keyboard: enable it in the input settings,
 * then choose it as the default. Each step's button works only at its step. Once both are done the
 * sheet closes, and the theme it was opened for (if any) goes on through
 * NavigateToUnlockApplyTheme.
 */
public class ActivateKeyboardBSD extends BottomSheetDialogFragment {
    private static final String ARG_PACKAGE_NAME = "packageName";
    private View enableButton;
    private View selectButton;

    /**
     * packageName may be null; finishing activation then only closes the sheet.
     */
    public static ActivateKeyboardBSD newInstance(String packageName) {
        Bundle args = new Bundle();
        args.putString(ARG_PACKAGE_NAME, packageName);
        ActivateKeyboardBSD fragment = new ActivateKeyboardBSD();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bsd_activate_keyboard, container, false);
        enableButton = view.findViewById(R.id.btnEnable);
        selectButton = view.findViewById(R.id.btnSelect);
        // Uses the helper shared with ActivationDialogFragment, always with the enable guide shown
        // on top of the input settings.
        enableButton.setOnClickListener(v -> ActivationDialogFragment.openInputMethodSettings(requireActivity(), true));
        selectButton.setOnClickListener(v -> ((InputMethodManager) requireContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE)).showInputMethodPicker());
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so a stopped sheet gets no bus events;
        // onResume picks up whatever changed in the meantime.
        GlobalEventBus.register(this);
    }

    @Override
    public void onStop() {
        GlobalEventBus.unregister(this);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back from the input settings screen resumes the sheet, so the step is read again
        // here.
        updateSteps();
    }

    @Subscribe
    public void on(ActivationStep.InputMethodChanged e) {
        updateSteps();
    }

    private void updateSteps() {
        ActivationStep step = ActivationStep.getStep(requireContext());
        // At STEP1 only enable is clickable, at STEP2 only select, and at STEP3 neither.
        enableButton.setEnabled(step == ActivationStep.STEP1);
        selectButton.setEnabled(step == ActivationStep.STEP2);
        if (step != ActivationStep.STEP3) {
            return;
        }
        // Allows the dismissal even when it happens after the fragment's state has been saved.
        dismissAllowingStateLoss();
        String packageName = requireArguments().getString(ARG_PACKAGE_NAME);
        if (packageName != null) {
            GlobalEventBus.getInstance().post(new ActivationStep.NavigateToUnlockApplyTheme(packageName));
        }
    }
}
