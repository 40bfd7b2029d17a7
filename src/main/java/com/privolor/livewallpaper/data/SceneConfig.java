package com.privolor.livewallpaper.data;

/**
 * The scene part of a wallpaper package's config.json, read for the renderer.
 */
public class SceneConfig {
    public static final SceneConfig EMPTY = new SceneConfig();
}
