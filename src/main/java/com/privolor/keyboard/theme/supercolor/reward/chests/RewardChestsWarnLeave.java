/*
 * Shows a confirmation dialog with close, no and yes buttons. Only yes reports the choice, by
 * calling onLeaveConfirmed on the RewardsViewModel that is shared with the host activity. Every
 * button then dismisses the dialog.
 */
package com.privolor.keyboard.theme.supercolor.reward.chests;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProviders;

import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.reward.RewardsViewModel;

/**
 * Asks the user to confirm leaving the daily chests screen.
 */
public class RewardChestsWarnLeave extends DialogFragment {

    private RewardsViewModel viewModel;

    public static RewardChestsWarnLeave newInstance() {
        return new RewardChestsWarnLeave();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Scoping the view model to the activity gives this dialog the same RewardsViewModel
        // instance that the activity and its other fragments get, so the confirmation reaches
        // whoever observes it there.
        viewModel = ViewModelProviders.of(getActivity()).get(RewardsViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the fragment is embedded rather than shown as a dialog, there is no dialog window
        // to adjust, so this step is skipped.
        if (getShowsDialog()) {
            // remove default title bar
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            //make transparent background
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        return inflater.inflate(R.layout.dialog_reward_warn_leave_daily_chests, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        View btnClose = view.findViewById(R.id.btnClose);
        View btnNo = view.findViewById(R.id.btnNo);
        View btnYes = view.findViewById(R.id.btnYes);

        btnClose.setOnClickListener(v -> onCloseClick(v));
        btnNo.setOnClickListener(v -> onNoClick(v));
        btnYes.setOnClickListener(v -> onYesClick(v));

    }

    /**
     * Close and no both only dismiss, so the view model hears nothing unless yes is pressed.
     */
    private void onCloseClick(View v) {
        dismiss();
    }

    private void onNoClick(View v) {
        dismiss();
    }

    private void onYesClick(View v) {
        viewModel.onLeaveConfirmed();
        dismiss();
    }


}
