package com.privolor.keyboard.theme.supercolor.wallpaper.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.privolor.keyboard.theme.supercolor.R;

/**
 * Shown instead of the system prompt once the user has turned the notifications permission down:
 * says why it is needed and opens the app's settings page, where it can be allowed.
 */
public class PostNotificationsPermissionDialog extends DialogFragment {

    protected int getMessage() {
        return R.string.notifications_permission_text;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setMessage(getMessage())
                .setPositiveButton(R.string.open_settings, (dialog, which) -> startActivity(
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + requireContext().getPackageName()))))
                .setNegativeButton(R.string.not_now, null)
                .create();
    }
}
