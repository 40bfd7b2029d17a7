package com.privolor.keyboard.theme.supercolor.ads;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * The split test that starts the app with the native full-screen ad; its group is read from remote
 * config when first asked.
 */
public class SplitNativeFullscreenStartAndFill {
    private static SplitNativeFullscreenStartAndFill instance;

    public final boolean enabled;

    private SplitNativeFullscreenStartAndFill() {
        enabled = FirebaseRemoteConfig.getInstance().getBoolean("split_native_fullscreen_start_and_fill");
    }

    public static synchronized SplitNativeFullscreenStartAndFill getInstance() {
        if (instance == null) {
            instance = new SplitNativeFullscreenStartAndFill();
        }
        return instance;
    }
}
