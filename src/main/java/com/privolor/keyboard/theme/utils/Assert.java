package com.privolor.keyboard.theme.utils;

/**
 * Checks that the code holds to itself: a failed check throws, so it is seen at once.
 */
public final class Assert {
    private Assert() {
    }

    public static void isTrue(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
