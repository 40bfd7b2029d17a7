package com.privolor.keyboard.theme.supercolor.splittest;

/**
 * Split 10: where the home native ad goes. B and C go without the bottom native, D and E without
 * the reserved native height.
 */
public class Split10 {
    public final boolean variantB = SplitVariant.is("10_b");
    public final boolean variantC = SplitVariant.is("10_c");
    public final boolean variantD = SplitVariant.is("10_d");
    public final boolean variantE = SplitVariant.is("10_e");

    /**
     * Read from the current remote config on every call.
     */
    public static Split10 getInstance() {
        return new Split10();
    }
}
