/*
 * Loads and shows rewarded ads through FullscreenAdLoader, each counted as loaded for one hour.
 * present sets the base class's callback and shows the ad with a reward listener. That listener
 * passes each earned RewardItem into a LiveData that screens observe. RewardLiveData counts
 * setValue calls, so an observer that registers after a reward skips the value LiveData would
 * replay to it.
 */
package com.privolor.keyboard.theme.supercolor.ads;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.concurrent.TimeUnit;

/**
 * The rewarded ad that unlocks content. A reward goes only to the observers that were there when
 * it was earned: a screen that starts observing later does not get it, so it cannot unlock twice.
 */
public class AdmobRewardedLoader extends FullscreenAdLoader<RewardedAd> {
    private final RewardLiveData rewards = new RewardLiveData();

    public AdmobRewardedLoader(Context context, String adUnitId) {
        super(context, adUnitId, TimeUnit.HOURS.toMillis(1));
    }

    public LiveData<RewardItem> getRewardLiveData() {
        return rewards;
    }

    @Override
    protected void request(AdRequest adRequest) {
        RewardedAd.load(context, adUnitId, adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd ad) {
                onLoaded(ad);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                onFailedToLoad(error);
            }
        });
    }

    @Override
    protected void present(RewardedAd ad, Activity activity, FullScreenContentCallback callback) {
        ad.setFullScreenContentCallback(callback);
        // rewards::setValue is the reward listener, so each earned reward raises the version and
        // reaches only observers registered before it.
        ad.show(activity, rewards::setValue);
    }

    /**
     * Hands an observer only the values set after it started observing.
     */
    private static class RewardLiveData extends MutableLiveData<RewardItem> {
        /**
         * Counts every setValue since creation and is never reset; observers compare against it.
         */
        private int version;

        @Override
        public void setValue(RewardItem value) {
            version++;
            super.setValue(value);
        }

        @Override
        public void observe(@NonNull LifecycleOwner owner, @NonNull Observer<? super RewardItem> observer) {
            // Example: one reward has been set, so version is 1. An observer added now records 1
            // and skips the replayed value, since 1 > 1 is false. It gets the next reward, at
            // version 2.
            int startVersion = version;
            super.observe(owner, item -> {
                if (version > startVersion) {
                    observer.onChanged(item);
                }
            });
        }
    }
}
