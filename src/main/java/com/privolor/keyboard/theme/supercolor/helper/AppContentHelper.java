/*
 * Stores four content lists as Gson JSON strings under fixed keys in one private preferences file.
 * Each getter and saver is a thin pair over read and write. The element type comes from a
 * TypeToken, so Gson can rebuild List<ThemeAttrib> or List<AppAttrib> despite type erasure. A
 * single shared instance holds the Gson object, and each call takes a Context only to reach the
 * preferences.
 */
package com.privolor.keyboard.theme.supercolor.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.privolor.keyboard.data.ThemeAttrib;
import com.privolor.livewallpaper.data.AppAttrib;

import java.lang.reflect.Type;
import java.util.List;

/**
 * The last fetched content lists (keyboards, live wallpapers, more themes, best live wallpapers),
 * kept in the app's preferences so they outlive the process. A list never saved reads as null.
 */
public class AppContentHelper {
    private static final String PREFS_NAME = "app_content";
    private static final String KEY_KEYBOARDS = "keyboards";
    private static final String KEY_LIVE_WALLPAPERS = "live_wallpapers";
    private static final String KEY_MORE_THEMES = "more_themes";
    private static final String KEY_BEST_LIVE_WALLPAPERS = "best_live_wallpapers";
    /**
     * Anonymous TypeToken subclasses keep the generic element type at runtime. Reading with a
     * plain List.class would give lists of maps instead of the attribute objects.
     */
    private static final Type THEMES_TYPE = new TypeToken<List<ThemeAttrib>>() {
    }.getType();
    private static final Type WALLPAPERS_TYPE = new TypeToken<List<AppAttrib>>() {
    }.getType();
    private static final AppContentHelper INSTANCE = new AppContentHelper();

    private final Gson gson = new Gson();

    public static AppContentHelper getInstance() {
        return INSTANCE;
    }

    public List<ThemeAttrib> getKeyboards(Context context) {
        return read(context, KEY_KEYBOARDS, THEMES_TYPE);
    }

    public void saveKeyboards(Context context, List<ThemeAttrib> keyboards) {
        write(context, KEY_KEYBOARDS, keyboards);
    }

    public List<AppAttrib> getLiveWallpapers(Context context) {
        return read(context, KEY_LIVE_WALLPAPERS, WALLPAPERS_TYPE);
    }

    public void saveLiveWallpapers(Context context, List<AppAttrib> wallpapers) {
        write(context, KEY_LIVE_WALLPAPERS, wallpapers);
    }

    public List<ThemeAttrib> getMoreThemes(Context context) {
        return read(context, KEY_MORE_THEMES, THEMES_TYPE);
    }

    public void saveMoreThemes(Context context, List<ThemeAttrib> themes) {
        write(context, KEY_MORE_THEMES, themes);
    }

    public List<AppAttrib> getBestLiveWallpapers(Context context) {
        return read(context, KEY_BEST_LIVE_WALLPAPERS, WALLPAPERS_TYPE);
    }

    public void saveBestLiveWallpapers(Context context, List<AppAttrib> wallpapers) {
        write(context, KEY_BEST_LIVE_WALLPAPERS, wallpapers);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private <T> List<T> read(Context context, String key, Type type) {
        String json = prefs(context).getString(key, null);
        // A missing key returns null, not an empty list. A stored "[]" reads as an empty list, and
        // a list saved as null is stored as "null" and reads back as null.
        return json == null ? null : gson.fromJson(json, type);
    }

    private void write(Context context, String key, List<?> list) {
        // apply writes to disk in the background, but a read right after it in the same process
        // already sees the new value.
        prefs(context).edit().putString(key, gson.toJson(list)).apply();
    }
}
