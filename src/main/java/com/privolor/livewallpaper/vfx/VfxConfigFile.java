/*
 * Reads and writes the overlay and touch effect titles chosen for one wallpaper, as JSON in that
 * wallpaper's directory. read always returns a config, an empty one when it cannot read the file.
 * save rewrites the whole file from the current fields.
 */
package com.privolor.livewallpaper.vfx;

import android.util.Log;

import com.google.gson.Gson;
import com.privolor.keyboard.theme.utils.StringUtils;
import com.privolor.livewallpaper.util.Utility;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * The effects chosen for one wallpaper, kept in its directory: {"overlay":"snow","touch":"none"}.
 */
public class VfxConfigFile {
    private static final String TAG = "VfxConfigFile";
    private static final String FILE_NAME = "vfx_config.json";

    /**
     * The field names are the JSON keys that Gson maps on reading and writing.
     */
    public String overlay;
    public String touch;

    /**
     * A missing or unreadable file gives a config with neither effect.
     */
    public static VfxConfigFile read(String wallpaperDir) {
        try (FileReader reader = new FileReader(new File(wallpaperDir, FILE_NAME))) {
            VfxConfigFile config = new Gson().fromJson(reader, VfxConfigFile.class);
            // Gson returns null for an empty file, so that case also falls through to an empty
            // config.
            if (config != null) {
                return config;
            }
        } catch (IOException e) {
            Log.d(TAG, "no effects chosen in " + wallpaperDir);
        }
        return new VfxConfigFile();
    }

    public void save(String wallpaperDir) {
        // Saving goes through Utility.saveToFile, so a write failure is only logged and the caller
        // is not told.
        Utility.saveToFile(new File(wallpaperDir, FILE_NAME).getAbsolutePath(), new Gson().toJson(this));
    }

    public boolean hasOverlay() {
        return StringUtils.isNotEmpty(overlay);
    }

    public boolean hasTouch() {
        return StringUtils.isNotEmpty(touch);
    }
}
