package com.privolor.keyboard.theme.supercolor.reward;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.livewallpaper.reward.RewardSettings;

import java.util.List;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

/**
 * The reward state that a screen shows (the home badge, the chests): each change goes out as an
 * updated UiState; the screen marks it consumed once it has redrawn.
 */
public class RewardsViewModel extends AndroidViewModel {
    private final BehaviorSubject<UiState> uiState = BehaviorSubject.create();
    private final PublishSubject<Boolean> leaveConfirmed = PublishSubject.create();

    public RewardsViewModel(@NonNull Application application) {
        super(application);
    }

    public Observable<UiState> getUiState() {
        return uiState;
    }

    /**
     * The reward of a reward launch is handed to the wallpaper screen.
     */
    public void consumeReward() {
        uiState.onNext(new UiState());
    }

    /**
     * The daily chests as the user sees them now: an unlocked chest, once seen, stays unlocked.
     */
    public List<RewardItem> getRewardItems() {
        List<RewardItem> items = RewardSettings.getRewardItems(getApplication());
        for (RewardItem item : items) {
            item.seen |= item.unlocked;
        }
        ThemeSettings.saveRewardItems(getApplication(), items);
        ThemeSettings.setDailyRewardsSeen(getApplication(), true);
        return items;
    }

    /**
     * Opens an unlocked chest; the next one unlocks a day after.
     */
    public void claim(List<RewardItem> items, int index) {
        RewardItem item = items.get(index);
        item.claimed = true;
        item.claimDate = System.currentTimeMillis();
        ThemeSettings.saveRewardItems(getApplication(), items);
        uiState.onNext(new UiState());
    }

    public Observable<Boolean> getLeaveConfirmed() {
        return leaveConfirmed;
    }

    /**
     * The user leaves the chests without claiming.
     */
    public void onLeaveConfirmed() {
        leaveConfirmed.onNext(true);
    }

    public static class UiState {
        public boolean updated = true;
        public boolean consumed;
    }
}
