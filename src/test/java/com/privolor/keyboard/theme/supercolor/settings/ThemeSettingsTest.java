/*
 * Checks the reward schedule that ThemeSettings.computeRewardItemStates derives from the
 * first-launch time stored under key_pref_reward_first_launch_time. The first item unlocks 20
 * minutes after first launch, and each later one a day after the previous item's claim. An item
 * marked seen unlocks without waiting for that claim. Items round-trip through saveRewardItems and
 * readRewardItems, and RewardSettings.hasReward reads what was saved. Times are set relative to
 * System.currentTimeMillis, a minute either side of each boundary.
 */
package com.privolor.keyboard.theme.supercolor.settings;

import android.content.Context;
import android.preference.PreferenceManager;

import com.privolor.keyboard.theme.supercolor.reward.RewardItem;
import com.privolor.livewallpaper.reward.RewardSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ThemeSettingsTest {
    private static final long MINUTE = TimeUnit.MINUTES.toMillis(1);
    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void rewardsUnlockTwentyMinutesAfterFirstLaunchThenADayAfterEachClaim() {
        long now = System.currentTimeMillis();
        // At 19 minutes after first launch the 20-minute mark is not reached, so no reward is
        // saved as available.
        setFirstLaunch(now - 19 * MINUTE);
        List<RewardItem> items = Arrays.asList(new RewardItem(), new RewardItem(), new RewardItem());
        ThemeSettings.saveRewardItems(context, items);
        assertFalse(RewardSettings.hasReward(context));

        // Moving first launch to 21 minutes ago crosses the mark, and the stored items are
        // recomputed against it.
        setFirstLaunch(now - 21 * MINUTE);
        List<RewardItem> stored = ThemeSettings.readRewardItems(context);
        ThemeSettings.computeRewardItemStates(context, stored);
        assertTrue(stored.get(0).unlocked);
        // The unlock date is first launch plus 20 minutes, not the time of the check.
        assertEquals(RewardSettings.getFirstLaunchTime(context) + 20 * MINUTE, stored.get(0).unlockDate);
        assertFalse(stored.get(1).unlocked);
        // The second item has no date until the first one is claimed.
        assertEquals(0L, stored.get(1).unlockDate);
        ThemeSettings.saveRewardItems(context, stored);
        // hasReward only turns true once the recomputed items are saved.
        assertTrue(RewardSettings.hasReward(context));

        RewardItem first = stored.get(0);
        first.claimed = true;
        // A claim made a day minus a minute ago puts the next unlock one minute in the future.
        first.claimDate = now - DAY + MINUTE;
        ThemeSettings.computeRewardItemStates(context, stored);
        assertEquals(first.claimDate + DAY, stored.get(1).unlockDate);
        assertFalse(stored.get(1).unlocked);

        // A claim made a day plus a minute ago is past due.
        first.claimDate = now - DAY - MINUTE;
        // The date from the previous round is cleared so the new claim date is used;
        // firstRewardKeepsItsStoredDate shows that a stored date can be kept.
        stored.get(1).unlockDate = 0L;
        ThemeSettings.computeRewardItemStates(context, stored);
        assertTrue(stored.get(1).unlocked);
        // The next one waits for this one's claim, unless it has been seen.
        assertFalse(stored.get(2).unlocked);
        stored.get(2).seen = true;
        ThemeSettings.computeRewardItemStates(context, stored);
        assertTrue(stored.get(2).unlocked);
        assertTrue(stored.get(2).unlockDate > 0L);
    }

    @Test
    public void firstRewardKeepsItsStoredDate() {
        setFirstLaunch(System.currentTimeMillis() - 21 * MINUTE);
        RewardItem item = new RewardItem();
        // Although 21 minutes have passed since first launch, this stored future date must win.
        item.unlockDate = System.currentTimeMillis() + 10 * MINUTE;
        ThemeSettings.computeRewardItemStates(context, Arrays.asList(item));
        assertFalse(item.unlocked);
        // The 1000 ms delta covers the two separate reads of currentTimeMillis.
        assertEquals(System.currentTimeMillis() + 10 * MINUTE, item.unlockDate, 1000);
    }

    private void setFirstLaunch(long time) {
        // commit writes synchronously, so the next ThemeSettings read sees the new time.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("key_pref_reward_first_launch_time", time).commit();
    }
}
