package com.privolor.keyboard.theme.supercolor.reward;

/**
 * One daily reward (chest), stored as JSON in ThemeSettings' reward list. Times are in
 * milliseconds; 0 means not set.
 */
public class RewardItem {
    public long unlockDate;
    public boolean unlocked;
    public boolean seen;
    public long claimDate;
    public boolean claimed;
}
