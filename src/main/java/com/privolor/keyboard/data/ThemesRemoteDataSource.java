/*
 * Asks WThemeApi, as built for the current base URL, for the keyboards of the content type
 * ThemeUtils gives, always page 0.
 */
package com.privolor.keyboard.data;

import com.privolor.keyboard.http.WThemeApi;
import com.privolor.keyboard.theme.supercolor.helper.ThemeUtils;

import java.util.List;

import io.reactivex.Observable;

/**
 * The keyboard themes of the content server's catalogue.
 */
public class ThemesRemoteDataSource {

    public Observable<List<ThemeAttrib>> getThemes() {
        return WThemeApi.getInstance().getKeyboards(ThemeUtils.getContentType(), 0);
    }
}
