package com.privolor.keyboard.theme.supercolor.splittest;

/**
 * Split premium-app screen: "premium_b" opens the premium app's detail sheet instead of the store.
 */
public class SplitPremiumAppScreen {
    public final boolean enabled = SplitVariant.is("premium_b");

    /**
     * Read from the current remote config on every call.
     */
    public static SplitPremiumAppScreen getInstance() {
        return new SplitPremiumAppScreen();
    }
}
