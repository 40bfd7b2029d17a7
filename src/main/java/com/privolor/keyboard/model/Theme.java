package com.privolor.keyboard.model;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

/**
 * A keyboard theme. A downloaded theme is unpacked into its own folder, files/themes/&lt;shortname&gt;,
 * and everything the theme brings is read from there: its own key sound is sounds/key.wav, and
 * theme.json names its keyboard background image ({"background": "background.png"}).
 */
public class Theme {

    public static final String THEMES_FOLDER = "themes";
    public static final String KEY_SOUND = "sounds/key.wav";
    public static final String THEME_FILE = "theme.json";
    private static final String TAG = "Theme";

    private final String shortname;
    private final String displayName;
    private Drawable keyboardBackground;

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

    /**
     * Reads the theme's files; a theme without them (the default one) keeps no background.
     */
    public void load(Context context) {
        File folder = getFolder(context);
        try (Reader reader = new FileReader(new File(folder, THEME_FILE))) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            File background = new File(folder, json.get("background").getAsString());
            keyboardBackground = new BitmapDrawable(context.getResources(),
                    BitmapFactory.decodeFile(background.getPath()));
        } catch (IOException | RuntimeException e) {
            Log.d(TAG, "load " + shortname, e);
        }
    }

    /** The background image read by load, or null. */
    public Drawable getKeyboardBackground() {
        return keyboardBackground;
    }
}
