/*
 * Builds one customization tab from a preference XML whose resource id travels in the fragment's
 * arguments.
 */
package com.privolor.keyboard.ui.fragment;

import android.os.Bundle;

import androidx.annotation.XmlRes;

/**
 * One page of the customization tabs: the preferences of its XML.
 */
public class CustomizePageFragment extends BasePreferenceFragment {

    private static final String ARG_PREFERENCES = "preferences";

    public static CustomizePageFragment newInstance(@XmlRes int preferencesResId) {
        CustomizePageFragment fragment = new CustomizePageFragment();
        Bundle args = new Bundle();
        // Kept in the arguments rather than a field, so a fragment the system recreates still
        // knows its page.
        args.putInt(ARG_PREFERENCES, preferencesResId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(requireArguments().getInt(ARG_PREFERENCES), rootKey);
    }
}
