package com.privolor.keyboard.utils;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The typefaces of the settings screens. The Roboto Light face comes from the app's assets, so it
 * is there once init has run with any context; the settings screens run it when they open.
 */
public final class TypeFaceManager {

    private static final String ROBOTO_LIGHT = "fonts/Roboto-Light.ttf";

    private static Typeface robotoLight;

    private TypeFaceManager() {
    }

    public static synchronized void init(Context context) {
        if (robotoLight == null) {
            robotoLight = Typeface.createFromAsset(context.getApplicationContext().getAssets(), ROBOTO_LIGHT);
        }
    }

    /** The regular face of the screens. */
    public static Typeface getTypeface() {
        return Typeface.DEFAULT;
    }

    public static Typeface getRobotoLight() {
        return robotoLight;
    }
}
