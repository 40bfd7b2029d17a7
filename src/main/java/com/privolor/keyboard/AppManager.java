package com.privolor.keyboard;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.privolor.keyboard.model.Theme;
import com.privolor.keyboard.theme.supercolor.R;

/**
 * The keyboard's app state: its settings (the default shared preferences, which the settings
 * screens also write), the chosen key sound and the current theme.
 */
public final class AppManager {

    /** The shortname of the applied keyboard theme; empty or absent for the default theme. */
    public static final String PREF_CURRENT_THEME = "current_theme";
    private static final String DEFAULT_THEME = "default";

    private static AppManager instance;

    private final Context context;
    private final SharedPreferences preferences;

    private AppManager(Context context) {
        this.context = context.getApplicationContext();
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    /** One for the application: a new application, as each test has, gets its own. */
    public static synchronized AppManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new AppManager(context);
        }
        return instance;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * The sound stored under "sound_tag". The theme's own sound counts only while the current
     * theme has one; otherwise, and when nothing is stored, it is the classic click.
     */
    public SoundPoolManager.SoundDef getSelectedSound() {
        SoundPoolManager.SoundDef sound = SoundPoolManager.SoundDef.valueOf(
                preferences.getString("sound_tag", SoundPoolManager.SoundDef.CLASSIC.name()));
        if (sound == SoundPoolManager.SoundDef.THEME && !getCurrentTheme().hasCustomSounds(context)) {
            return SoundPoolManager.SoundDef.CLASSIC;
        }
        return sound;
    }

    public String getCurrentThemeShortname() {
        return preferences.getString(PREF_CURRENT_THEME, "");
    }

    public Theme getCurrentTheme() {
        String shortname = getCurrentThemeShortname();
        if (shortname.isEmpty()) {
            return new Theme(DEFAULT_THEME, context.getString(R.string.default_theme_name));
        }
        return new Theme(shortname, shortname);
    }
}
