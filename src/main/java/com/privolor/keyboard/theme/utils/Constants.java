package com.privolor.keyboard.theme.utils;

/**
 * Package names and store links of the keyboard app and the live wallpaper app that the themes are
 * made for.
 */
public final class Constants {
    public static final String KEYBOARD_PACKAGE_NAME = "com.privolor.keyboard";
    /**
     * The keyboard app's other build; either one counts as installed.
     */
    public static final String KEYBOARD_PACKAGE_NAME_GENERIC = "com.privolor.keyboard.generic";
    /**
     * Ends with "?id=", so a package name completes it.
     */
    public static final String KEYBOARD_STORE_URL_PREFIX = "https://play.google.com/store/apps/details?id=";
    public static final String KEYBOARD_STORE_URL = KEYBOARD_STORE_URL_PREFIX + KEYBOARD_PACKAGE_NAME;
    public static final String LIVE_WALLPAPER_PACKAGE_NAME = "com.privolor.livewallpaper";
    public static final String LIVE_WALLPAPER_STORE_URL = KEYBOARD_STORE_URL_PREFIX + LIVE_WALLPAPER_PACKAGE_NAME;

    private Constants() {
    }
}
