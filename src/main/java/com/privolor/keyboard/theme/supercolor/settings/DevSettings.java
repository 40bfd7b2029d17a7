/*
 * Reads and writes two free-text strings in the app's default SharedPreferences under fixed keys.
 * The getters read each value on its own. setSettings writes both in one editor with apply(), so
 * the new values are in memory at once and reach disk later.
 */
package com.privolor.keyboard.theme.supercolor.settings;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Two free-text settings for the development team, kept in the default preferences; "" when unset.
 */
public class DevSettings {
    /**
     * These keys are shared by the getters and setSettings. Renaming one leaves any value already
     * stored under the old key unread.
     */
    private static final String PREF_KEY_FIRST_SETTING = "pref_key_dev_first_setting";
    private static final String PREF_KEY_SECOND_SETTING = "pref_key_dev_second_setting";

    public static String getFirstSetting(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_KEY_FIRST_SETTING, "");
    }

    public static String getSecondSetting(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_KEY_SECOND_SETTING, "");
    }

    /**
     * Both values go through one editor, so they are written together. Passing null for either
     * removes that key, and its getter then returns "" again.
     */
    public static void setSettings(Context context, String first, String second) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(PREF_KEY_FIRST_SETTING, first)
                .putString(PREF_KEY_SECOND_SETTING, second)
                .apply();
    }
}
