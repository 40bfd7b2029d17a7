package com.privolor.keyboard.theme.supercolor.callscreen;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preferences that the app's other processes (the call screen service) read too: each call opens
 * the file again, so a value written by another process is seen.
 */
public class MultiprocessPreferences {
    private static final String NAME = "multiprocess_preferences";

    @SuppressWarnings("deprecation")
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_MULTI_PROCESS);
    }
}
