package com.privolor.keyboard.theme.utils;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Reports handled exceptions and breadcrumb lines to Crashlytics, and to the log as well.
 */
public final class FirebaseHelper {
    private static final String TAG = "FirebaseHelper";

    private FirebaseHelper() {
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "logException", throwable);
        FirebaseCrashlytics.getInstance().recordException(throwable);
    }

    /**
     * The line goes with the next crash or recorded exception, as "tag: message".
     */
    public static void log(String tag, String message) {
        Log.d(tag, message);
        FirebaseCrashlytics.getInstance().log(tag + ": " + message);
    }
}
