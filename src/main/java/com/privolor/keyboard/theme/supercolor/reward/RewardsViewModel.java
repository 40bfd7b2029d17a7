package com.privolor.keyboard.theme.supercolor.reward;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * The reward state that a screen shows (the home badge, the chests): each change goes out as an
 * updated UiState; the screen marks it consumed once it has redrawn.
 */
public class RewardsViewModel extends AndroidViewModel {
    private final BehaviorSubject<UiState> uiState = BehaviorSubject.create();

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
     * The user leaves the chests without claiming.
     */
    public void onLeaveConfirmed() {
        uiState.onNext(new UiState());
    }

    public static class UiState {
        public boolean updated = true;
        public boolean consumed;
    }
}
