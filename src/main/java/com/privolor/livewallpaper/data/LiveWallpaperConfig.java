package com.privolor.livewallpaper.data;

/**
 * The config.json of a wallpaper package, e.g. {"type":"video","minAppVersion":"1"}.
 */
public class LiveWallpaperConfig {
    public static final LiveWallpaperConfig EMPTY = new LiveWallpaperConfig();

    public String type;
    public String minAppVersion;
}
