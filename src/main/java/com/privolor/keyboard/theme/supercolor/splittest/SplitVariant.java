package com.privolor.keyboard.theme.supercolor.splittest;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * The A/B split this install is in: the remote config value "split_variant", a split number and a
 * variant letter such as "10_c". Empty (or another split's value) means the control group.
 */
final class SplitVariant {
    static final String KEY = "split_variant";

    private SplitVariant() {
    }

    static boolean is(String variant) {
        return variant.equalsIgnoreCase(FirebaseRemoteConfig.getInstance().getString(KEY).trim());
    }

    static String get() {
        return FirebaseRemoteConfig.getInstance().getString(KEY).trim();
    }
}
