/*
 * Shows the daily reward chests as a column of hand-built text rows, one per RewardItem from the
 * shared RewardsViewModel. Only unlocked, unclaimed rows are enabled, and tapping one claims it
 * through the view model and rebuilds the whole list. The close button and the back key both go
 * through leave(). While RewardSettings reports a pending reward, leave() asks for confirmation,
 * and the view model's leave-confirmed stream then dismisses this dialog. That subscription is
 * made in onCreate and disposed in onDestroy.
 */
package com.privolor.keyboard.theme.supercolor.reward.chests;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProviders;

import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.reward.RewardItem;
import com.privolor.keyboard.theme.supercolor.reward.RewardsViewModel;
import com.privolor.livewallpaper.reward.RewardSettings;

import java.util.List;

import io.reactivex.disposables.Disposable;

/**
 * The daily chests: one a day, the first 20 minutes after the first launch. Leaving while a chest
 * waits unopened asks first (RewardChestsWarnLeave).
 */
public class RewardChestsDialog extends DialogFragment {
    private RewardsViewModel viewModel;
    private Disposable leaveDisposable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the activity's view model, shared with the home badge and the leave warning
        viewModel = ViewModelProviders.of(requireActivity()).get(RewardsViewModel.class);
        // The emitted value is not checked, so any confirmation from RewardChestsWarnLeave
        // dismisses the dialog.
        leaveDisposable = viewModel.getLeaveConfirmed().subscribe(left -> dismiss());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A Dialog subclass, so the back key goes through leave() instead of cancelling the dialog
        // at once.
        return new Dialog(requireContext(), getTheme()) {
            @Override
            public void onBackPressed() {
                leave();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_daily_chests, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.findViewById(R.id.chests_close).setOnClickListener(v -> leave());
        showChests();
    }

    private void showChests() {
        LinearLayout chests = requireView().findViewById(R.id.chests);
        // Cleared first because showChests runs again after each claim and rebuilds every row.
        chests.removeAllViews();
        List<RewardItem> items = viewModel.getRewardItems();
        for (int i = 0; i < items.size(); i++) {
            RewardItem item = items.get(i);
            // claimed is checked before unlocked, so a claimed chest reads as claimed even though
            // it stays unlocked.
            int state = item.claimed ? R.string.chest_claimed : item.unlocked ? R.string.chest_ready : R.string.chest_locked;
            TextView chest = new TextView(requireContext(), null, 0, R.style.MenuEntry);
            // i + 1 numbers the chests from 1 for display.
            chest.setText(getString(R.string.daily_chest, i + 1, getString(state)));
            chest.setEnabled(item.unlocked && !item.claimed);
            final int index = i;
            chest.setOnClickListener(v -> claim(items, index));
            chests.addView(chest);
        }
    }

    private void claim(List<RewardItem> items, int index) {
        viewModel.claim(items, index);
        showChests();
    }

    private void leave() {
        if (RewardSettings.hasReward(requireContext())) {
            RewardChestsWarnLeave.newInstance().show(getParentFragmentManager(), "RewardChestsWarnLeave");
        } else {
            dismiss();
        }
    }

    @Override
    public void onDestroy() {
        leaveDisposable.dispose();
        super.onDestroy();
    }
}
