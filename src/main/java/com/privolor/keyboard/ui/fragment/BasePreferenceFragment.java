package com.privolor.keyboard.ui.fragment;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.privolor.keyboard.inputmethod.latin.settings.SeekBarDialogPreference;
import com.privolor.keyboard.utils.TypeFaceManager;

/**
 * A settings screen built from preference XML. It loads the Roboto Light face the rows use and
 * shows the dialog of each SeekBarDialogPreference.
 */
public abstract class BasePreferenceFragment extends PreferenceFragmentCompat {

    private static final String DIALOG_TAG = "SeekBarDialogPreference";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        TypeFaceManager.init(context);
    }

    /**
     * Gives the seek bar of the keyed preference its value format, a resource such as "%d ms", and
     * stores each committed value under the key, shown as the summary.
     */
    protected void bindSeekBar(String key, final int formatResId) {
        final SeekBarDialogPreference preference = findPreference(key);
        final SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        SeekBarDialogPreference.ValueProxy proxy = new SeekBarDialogPreference.ValueProxy() {
            @Override
            public String formatValue(int value) {
                return getString(formatResId, value);
            }

            @Override
            public void commitValue(int value) {
                prefs.edit().putInt(preference.getKey(), value).apply();
                preference.setSummary(formatValue(value));
            }
        };
        preference.setValueProxy(proxy);
        preference.setSummary(proxy.formatValue(prefs.getInt(key, 0)));
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        if (preference instanceof SeekBarDialogPreference) {
            SeekBarDialogPreference.SeekBarDialogFragment dialog =
                    SeekBarDialogPreference.SeekBarDialogFragment.newInstance(preference.getKey());
            dialog.setTargetFragment(this, 0);
            dialog.show(getParentFragmentManager(), DIALOG_TAG);
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }
}
