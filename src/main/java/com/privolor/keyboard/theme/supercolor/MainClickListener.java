package com.privolor.keyboard.theme.supercolor;

import com.privolor.keyboard.theme.supercolor.lottie.LottieButtonHelper;

/**
 * Holds the Main screen it was built for in a public final field. While a home button's click
 * animation plays, the home buttons are disabled so no second tap starts another screen; onResume
 * enables them again.
 */
public final class MainClickListener implements LottieButtonHelper.OnClickAnimationStartListener {
    public final Main mainScreen;

    public MainClickListener(Main mainScreen) {

        this.mainScreen = mainScreen;
    }

    @Override
    public void onClickAnimationStart() {
        mainScreen.disableMainButtons();
    }
}
