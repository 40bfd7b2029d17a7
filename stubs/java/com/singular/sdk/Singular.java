// Stand-in for the Singular attribution SDK (the service is not rebuilt): logs what it is given.
package com.singular.sdk;

import android.content.Context;
import android.util.Log;

public class Singular {
    private static final String TAG = "Singular";

    public static boolean init(Context context, SingularConfig config) {
        Log.i(TAG, "init");
        return true;
    }

    public static void event(String name) {
        Log.i(TAG, "event " + name);
    }

    public static void limitDataSharing(boolean limit) {
        Log.i(TAG, "limit data sharing " + limit);
    }

    public static void stopAllTracking() {
        Log.i(TAG, "stop all tracking");
    }

    public static void resumeAllTracking() {
        Log.i(TAG, "resume all tracking");
    }
}
