/*
 * Loads the main settings XML and wires its two seek bars, volume as a percentage and vibration in
 * milliseconds.
 */
package com.privolor.keyboard.ui.fragment;

import android.os.Bundle;

import com.privolor.keyboard.theme.supercolor.R;

/**
 * The keyboard's main settings: typing and key press feedback.
 */
public class SettingsFragmentNonSupport extends BasePreferenceFragment {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must come first, because bindSeekBar finds its keys in this loaded hierarchy.
        setPreferencesFromResource(R.xml.settings_main, rootKey);
        bindSeekBar("sound_volume", R.string.format_percent);
        bindSeekBar("vibration_duration", R.string.format_milliseconds);
    }
}
