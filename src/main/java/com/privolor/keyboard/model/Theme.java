package com.privolor.keyboard.model;

import android.content.Context;

import java.io.File;

/**
 * A keyboard theme. A downloaded theme is unpacked into its own folder, files/themes/&lt;shortname&gt;,
 * and everything the theme brings is read from there: its own key sound is sounds/key.wav.
 */
public class Theme {

    public static final String THEMES_FOLDER = "themes";
    public static final String KEY_SOUND = "sounds/key.wav";

    private final String shortname;
    private final String displayName;

    public Theme(String shortname, String displayName) {
        this.shortname = shortname;
        this.displayName = displayName;
    }

    public String getShortname() {
        return shortname;
    }

    public String getDisplayName() {
        return displayName;
    }

    public File getFolder(Context context) {
        return new File(new File(context.getFilesDir(), THEMES_FOLDER), shortname);
    }

    /** The theme's own key sound, or null when it has none. */
    public File getKeySound(Context context) {
        File sound = new File(getFolder(context), KEY_SOUND);
        return sound.isFile() ? sound : null;
    }

    public boolean hasCustomSounds(Context context) {
        return getKeySound(context) != null;
    }
}
