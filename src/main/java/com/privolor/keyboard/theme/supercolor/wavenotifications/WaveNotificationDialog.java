package com.privolor.keyboard.theme.supercolor.wavenotifications;

import androidx.fragment.app.DialogFragment;

/**
 * Shows the WaveNotification in its "extra_notification_data" argument. Its content comes with a
 * later issue.
 */
public class WaveNotificationDialog extends DialogFragment {
}
