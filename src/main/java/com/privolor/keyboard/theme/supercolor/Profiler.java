package com.privolor.keyboard.theme.supercolor;

import android.os.SystemClock;
import android.util.Log;

/**
 * Times the app's steps: start() sets the zero, log() writes a label with the time since then.
 */
public class Profiler {
    private static final String TAG = "Profiler";
    private static final Profiler INSTANCE = new Profiler();

    private long startTime = SystemClock.elapsedRealtime();

    public static Profiler getInstance() {
        return INSTANCE;
    }

    public void start() {
        startTime = SystemClock.elapsedRealtime();
    }

    public void log(String label) {
        Log.d(TAG, label + ": " + (SystemClock.elapsedRealtime() - startTime) + " ms");
    }
}
