/*
 * Builds the debug settings screen from the settings_debug XML preferences.
 */
package com.privolor.keyboard.inputmethod.latin.settings;

import android.os.Bundle;

import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.ui.fragment.BasePreferenceFragment;

/**
 * The keyboard's debug switches.
 */
public final class DebugSettings extends BasePreferenceFragment {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Passing rootKey through lets this fragment open at a nested preference screen instead of
        // the top one.
        setPreferencesFromResource(R.xml.settings_debug, rootKey);
    }
}
