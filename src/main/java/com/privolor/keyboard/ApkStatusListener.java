package com.privolor.keyboard;

/**
 * Bus events about keyboard themes: posted on GlobalEventBus when a theme is saved, downloaded or
 * installed, so the installed-app list is fetched again.
 */
public class ApkStatusListener {

    public static class NewThemeSaved {
    }

    public static class NewThemeDownloaded {
    }

    public static class NewThemeInstalled {
    }
}
