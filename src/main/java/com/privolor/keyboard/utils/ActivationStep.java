package com.privolor.keyboard.utils;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

/**
 * How far this app's keyboard is set up on the device: STEP1 it is not enabled in the system's
 * input settings, STEP2 it is enabled but another keyboard is the default, STEP3 it is the
 * default keyboard. Also the bus events of the activation and apply flow.
 */
public enum ActivationStep {
    STEP1, STEP2, STEP3;

    public static ActivationStep getStep(Context context) {
        if (!isKeyboardEnabled(context)) {
            return STEP1;
        }
        return isKeyboardSelected(context) ? STEP3 : STEP2;
    }

    /**
     * Whether one of this app's input methods is among the enabled ones.
     */
    public static boolean isKeyboardEnabled(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        for (InputMethodInfo info : imm.getEnabledInputMethodList()) {
            if (info.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the device's default input method is one of this app's.
     */
    public static boolean isKeyboardSelected(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        ComponentName component = id == null ? null : ComponentName.unflattenFromString(id);
        return component != null && component.getPackageName().equals(context.getPackageName());
    }

    public static boolean isKeyboardActivated(Context context) {
        return isKeyboardEnabled(context) && isKeyboardSelected(context);
    }

    /**
     * The keyboard is set up: go on with the theme that was asked for.
     */
    public static class NavigateToUnlockApplyTheme {
        public final String packageName;

        public NavigateToUnlockApplyTheme(String packageName) {
            this.packageName = packageName;
        }
    }

    /**
     * Apply the installed theme.
     */
    public static class SwitchTheme {
        public final String packageName;

        public SwitchTheme(String packageName) {
            this.packageName = packageName;
        }
    }

    /**
     * The device's default keyboard changed.
     */
    public static class InputMethodChanged {
    }
}
