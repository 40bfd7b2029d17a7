/*
 * Static helpers that map a wallpaper directory's JSON config to LiveWallpaperConfig or
 * SceneConfig with Gson, and write a LiveWallpaperConfig back.
 */
package com.privolor.livewallpaper.data;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.privolor.livewallpaper.util.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class LiveWallpaperConfigReader {

    private static final String TAG = "WallpaperConfigReader";

    /**
     * A missing or malformed file gives LiveWallpaperConfig.EMPTY, but an empty file makes Gson
     * return null, so callers may get either. The reader is closed after the read.
     */
    public static LiveWallpaperConfig read(File configFile) {
        try (BufferedReader br = new BufferedReader(new FileReader(configFile))) {
            Gson gson = new Gson();
            return gson.fromJson(br, LiveWallpaperConfig.class);
        } catch (IOException | JsonParseException e) {
            Log.e(TAG, "read", e);
        }
        return LiveWallpaperConfig.EMPTY;
    }

    /**
     * Same contract as read: SceneConfig.EMPTY for a missing or malformed file, and null from Gson
     * for an empty one.
     */
    public static SceneConfig readSceneConfig(File configFile) {
        try (BufferedReader br = new BufferedReader(new FileReader(configFile))) {
            Gson gson = new Gson();
            return gson.fromJson(br, SceneConfig.class);
        } catch (IOException | JsonParseException e) {
            Log.e(TAG, "readSceneConfig", e);
        }
        return SceneConfig.EMPTY;
    }

    /**
     * Serializes the whole object with Gson defaults, so null fields are left out of the JSON,
     * then passes the text and the file's absolute path to Utility.saveToFile.
     */
    public static void save(File configFile, LiveWallpaperConfig wallpaperConfig) {
        Gson gson = new Gson();
        String json = gson.toJson(wallpaperConfig);
        Utility.saveToFile(configFile.getAbsolutePath(), json);
    }
}
