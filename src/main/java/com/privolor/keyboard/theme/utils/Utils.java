package com.privolor.keyboard.theme.utils;

import android.graphics.drawable.AnimationDrawable;
import android.provider.Settings;

import com.privolor.keyboard.theme.supercolor.WaveApp;

public final class Utils {
    private Utils() {
    }

    /**
     * The device's id for this app (Settings.Secure.ANDROID_ID), by which the team's own devices
     * are told apart.
     */
    public static String getUserId() {
        return Settings.Secure.getString(WaveApp.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * One run of the animation, in milliseconds.
     */
    public static long getTotalDuration(AnimationDrawable animation) {
        long total = 0;
        for (int i = 0; i < animation.getNumberOfFrames(); i++) {
            total += animation.getDuration(i);
        }
        return total;
    }
}
