/*
 * Reuses the parent dialog, with its settings and not-now buttons, and swaps only the message for
 * phone state text.
 */
package com.privolor.keyboard.theme.supercolor.wallpaper.dialog;

import com.privolor.keyboard.theme.supercolor.R;

/**
 * As PostNotificationsPermissionDialog, for the phone state permission.
 */
public class PhoneStatePermissionDialog extends PostNotificationsPermissionDialog {

    @Override
    protected int getMessage() {
        return R.string.phone_state_permission_text;
    }
}
