/*
 * One shared map of catalogue themes keyed by ThemeAttrib.getPackageName, whose whole content
 * updateAppMap replaces.
 */
package com.privolor.keyboard.data;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The catalogue's keyboard themes in memory, by package name.
 */
public class KeyboardsMemoryCache {
    public static final KeyboardsMemoryCache Instance = new KeyboardsMemoryCache();

    private final Map<String, ThemeAttrib> appMap = new ConcurrentHashMap<>();

    public void updateAppMap(List<ThemeAttrib> themes) {
        // Cleared first, so themes missing from the new list drop out. A later theme with the same
        // package name replaces an earlier one.
        appMap.clear();
        for (ThemeAttrib theme : themes) {
            appMap.put(theme.getPackageName(), theme);
        }
    }
}
