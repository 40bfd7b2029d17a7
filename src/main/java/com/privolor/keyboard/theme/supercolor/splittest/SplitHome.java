package com.privolor.keyboard.theme.supercolor.splittest;

import com.privolor.keyboard.theme.supercolor.R;

/**
 * Split home: the home layout, and "home_b" whose buttons bring their own click handling.
 */
public class SplitHome {
    public final boolean customButtons = SplitVariant.is("home_b");
    public final int layoutId = R.layout.home_splash;

    /**
     * Read from the current remote config on every call.
     */
    public static SplitHome getInstance() {
        return new SplitHome();
    }
}
