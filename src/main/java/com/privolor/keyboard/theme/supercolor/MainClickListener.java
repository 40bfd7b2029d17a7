package com.privolor.keyboard.theme.supercolor;

import com.privolor.keyboard.theme.supercolor.lottie.LottieButtonHelper;

/**
 * Holds the Main screen it was built for in a public final field.
 */
public final class MainClickListener implements LottieButtonHelper.OnClickAnimationStartListener {
    public final Main mainScreen;

    public MainClickListener(Main mainScreen) {

        this.mainScreen = mainScreen;
    }
}
