package com.privolor.keyboard.theme.supercolor.lottie;

/**
 * Callbacks of the home screen's animated buttons: one when a button's click animation starts,
 * one when it has finished and the button's action may run.
 */
public class LottieButtonHelper {

    public interface OnClickAnimationStartListener {
        void onClickAnimationStart();
    }

    public interface OnClickAnimationFinishListener {
        void onClickAnimationFinish();
    }
}
