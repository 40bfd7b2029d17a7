package com.privolor.livewallpaper.reward;

import android.content.Context;
import android.preference.PreferenceManager;

import com.privolor.keyboard.theme.supercolor.reward.RewardItem;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;

import java.util.List;

public class RewardSettings {
    private static final String PREF_KEY_FIRST_LAUNCH_TIME = "key_pref_reward_first_launch_time";
    private static final int DAILY_CHESTS = 7;

    /**
     * The time the rewards were first asked about, which counts as the first launch; it is
     * recorded then.
     */
    public static long getFirstLaunchTime(Context context) {
        long time = PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_KEY_FIRST_LAUNCH_TIME, 0L);
        if (time == 0L) {
            time = System.currentTimeMillis();
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putLong(PREF_KEY_FIRST_LAUNCH_TIME, time)
                    .apply();
        }
        return time;
    }

    /**
     * True while a stored reward is unlocked and not yet claimed.
     */
    public static boolean hasReward(Context context) {
        List<RewardItem> items = getRewardItems(context);
        for (RewardItem item : items) {
            if (item.unlocked && !item.claimed) {
                return true;
            }
        }
        return false;
    }

    /**
     * The daily chests with their states; on the first call a week of new ones is stored.
     */
    public static List<RewardItem> getRewardItems(Context context) {
        List<RewardItem> items = ThemeSettings.readRewardItems(context);
        if (items.isEmpty()) {
            for (int i = 0; i < DAILY_CHESTS; i++) {
                items.add(new RewardItem());
            }
            ThemeSettings.saveRewardItems(context, items);
        }
        return ThemeSettings.computeRewardItemStates(context, items);
    }
}
