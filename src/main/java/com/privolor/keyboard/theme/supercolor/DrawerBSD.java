/*
 * Inflates the bsd_drawer layout and wires five entries to actions of the activity's shared view
 * model; a click dismisses the sheet and then runs its action.
 */
package com.privolor.keyboard.theme.supercolor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * The home screen's menu sheet. Each entry hands its action to Main's view model, which Main
 * turns into the screen; the sheet closes first.
 */
public class DrawerBSD extends BottomSheetDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bsd_drawer, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Scoped to the activity, not this fragment, so the actions reach the same view model the
        // host holds, which outlives the dismissed sheet.
        MainViewModel viewModel = ViewModelProviders.of(requireActivity()).get(MainViewModel.class);
        bindEntry(view, R.id.drawer_settings, viewModel::openSettings);
        bindEntry(view, R.id.drawer_help, viewModel::openHelp);
        bindEntry(view, R.id.drawer_premium_app, viewModel::openPremiumApp);
        bindEntry(view, R.id.drawer_more_themes, viewModel::openMoreThemes);
        bindEntry(view, R.id.drawer_keyboard_themes, viewModel::openKeyboardThemes);
    }

    /**
     * Every id passed here must exist in bsd_drawer; findViewById returns null for a missing one
     * and setting the listener would throw.
     */
    private void bindEntry(View view, int id, Runnable action) {
        view.findViewById(id).setOnClickListener(v -> {
            // The sheet is closed before the action runs, so it is already going away when the
            // action starts the next screen.
            dismiss();
            action.run();
        });
    }
}
