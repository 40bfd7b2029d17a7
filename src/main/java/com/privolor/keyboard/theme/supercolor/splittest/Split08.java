package com.privolor.keyboard.theme.supercolor.splittest;

/**
 * Split 08: "08_b" puts the daily reward in the more-themes slot, "08_c" loads the wallpaper
 * detail later, "08_d" goes without the effects preview screen.
 */
public class Split08 {
    public final boolean dailyRewardEnabled = SplitVariant.is("08_b");
    public final boolean deferDetailLoad = SplitVariant.is("08_c");
    public final boolean vfxScreenEnabled = !SplitVariant.is("08_d");

    /**
     * Read from the current remote config on every call.
     */
    public static Split08 getInstance() {
        return new Split08();
    }
}
