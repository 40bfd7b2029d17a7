package com.privolor.keyboard.theme.supercolor.helper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Remote settings of the wallpaper screens.
 */
public class RemoteConfigHelper {

    /**
     * The wallpaper preview offers its effects through a switcher.
     */
    public static boolean useEffectsSwitcher() {
        return FirebaseRemoteConfig.getInstance().getBoolean("use_effects_switcher");
    }
}
