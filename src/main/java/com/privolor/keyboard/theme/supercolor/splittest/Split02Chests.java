package com.privolor.keyboard.theme.supercolor.splittest;

/**
 * Split 02: the reward chests on the home screen (variant "02_b").
 */
public class Split02Chests {
    public final boolean enabled = SplitVariant.is("02_b");

    /**
     * Read from the current remote config on every call.
     */
    public static Split02Chests getInstance() {
        return new Split02Chests();
    }
}
