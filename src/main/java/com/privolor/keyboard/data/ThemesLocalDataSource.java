/*
 * Passes the held application context to AppContentHelper's keyboard storage. ThemesRepository
 * writes each fetched list here and reads it back when it needs the kept list.
 */
package com.privolor.keyboard.data;

import android.content.Context;

import com.privolor.keyboard.theme.supercolor.helper.AppContentHelper;

import java.util.List;

/**
 * The keyboard themes last fetched, kept in the app's content cache.
 */
public class ThemesLocalDataSource {
    private final Context context;

    public ThemesLocalDataSource(Context context) {
        // Only the application context is kept, so holding this object does not keep an activity
        // alive.
        this.context = context.getApplicationContext();
    }

    public List<ThemeAttrib> getThemes() {
        return AppContentHelper.getInstance().getKeyboards(context);
    }

    public void saveThemes(List<ThemeAttrib> themes) {
        AppContentHelper.getInstance().saveKeyboards(context, themes);
    }
}
