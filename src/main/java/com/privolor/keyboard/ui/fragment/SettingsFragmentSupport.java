/*
 * Loads the advanced settings XML and gives its long press delay seek bar a millisecond format.
 */
package com.privolor.keyboard.ui.fragment;

import android.os.Bundle;

import com.privolor.keyboard.theme.supercolor.R;

/**
 * The keyboard's advanced settings.
 */
public class SettingsFragmentSupport extends BasePreferenceFragment {

    public static SettingsFragmentSupport newInstance() {
        return new SettingsFragmentSupport();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.settings_advanced, rootKey);
        // Needs the XML loaded above, so that findPreference finds the key.
        bindSeekBar("long_press_delay", R.string.format_milliseconds);
    }
}
