package com.privolor.keyboard.theme.utils;

/**
 * Null-safe string tests.
 */
public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isNull(String s) {
        return s == null;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * A full package name has a dot ("com.example.app"); a theme's short name has none.
     */
    public static boolean isFullPackageName(String s) {
        return s != null && s.contains(".");
    }
}
