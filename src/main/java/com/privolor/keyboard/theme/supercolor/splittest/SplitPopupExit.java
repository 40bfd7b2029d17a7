package com.privolor.keyboard.theme.supercolor.splittest;

/**
 * Split popup-exit: "exit_b" shows the exit reminder sheets on back, "exit_c" also the keyboard
 * and wallpaper reminder notifications after the user leaves.
 */
public class SplitPopupExit {
    public final String variant = SplitVariant.get();
    public final boolean enabled = SplitVariant.is("exit_b") || SplitVariant.is("exit_c");
    public final boolean hasKeyboardReminder = SplitVariant.is("exit_c");
    public final boolean hasNotificationReminder = SplitVariant.is("exit_c");

    /**
     * Read from the current remote config on every call.
     */
    public static SplitPopupExit getInstance() {
        return new SplitPopupExit();
    }
}
