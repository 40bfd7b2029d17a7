/*
 * Displays one remote WaveNotification taken from the fragment arguments, and logs each button
 * press to Firebase Analytics as a "Notification" event whose bundle comes from
 * WaveNotificationsHelper. The view is inflated in onCreateView and filled in onViewCreated. Open
 * either starts MoreThemesActivity or passes actionUrl to Main.openPackageOrStore. Close only
 * dismisses. Both buttons log their action first and then dismiss.
 */
package com.privolor.keyboard.theme.supercolor.wavenotifications;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.privolor.keyboard.theme.supercolor.Main;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.morethemes.MoreThemesActivity;
import com.privolor.keyboard.theme.supercolor.wavenotifications.model.WaveNotification;
import com.privolor.keyboard.theme.utils.StringUtils;
import com.squareup.picasso.Picasso;

/**
 * Shows the WaveNotification in its "extra_notification_data" argument: its image, title and
 * subtitle in the device language. Open goes to its target: the more-themes screen for a "more"
 * key, else the app (a theme's short name or a package) or its store page.
 */
public class WaveNotificationDialog extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bsd_message, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The caller must supply this argument; WaveNotificationsHelper.show writes it under the
        // same key. The cast expects a WaveNotification.
        WaveNotification notification = (WaveNotification) requireArguments().getSerializable("extra_notification_data");
        ((TextView) view.findViewById(R.id.message_title)).setText(notification.getTitle());
        ((TextView) view.findViewById(R.id.message_text)).setText(notification.getSubtitle());
        // The image view is made visible only for a non-empty URL; otherwise it keeps the
        // visibility set in the layout.
        if (StringUtils.isNotEmpty(notification.imageUrl)) {
            ImageView image = view.findViewById(R.id.message_image);
            image.setVisibility(View.VISIBLE);
            Picasso.get().load(notification.imageUrl).into(image);
        }
        TextView open = view.findViewById(R.id.message_ok);
        open.setText(R.string.open);
        open.setOnClickListener(v -> onOpenClick(notification));
        TextView close = view.findViewById(R.id.message_cancel);
        close.setText(R.string.close);
        close.setOnClickListener(v -> {
            logEvent("close", notification);
            dismiss();
        });
    }

    private void onOpenClick(WaveNotification notification) {
        logEvent("open", notification);
        // A membership test against the model's MORE_KEYS set; any other actionUrl goes to Main.
        if (WaveNotification.MORE_KEYS.contains(notification.actionUrl)) {
            startActivity(new Intent(requireContext(), MoreThemesActivity.class));
        } else {
            Main.openPackageOrStore(requireContext(), notification.actionUrl);
        }
        // Dismissed after the activity is started, so the dialog is not waiting when the user
        // returns.
        dismiss();
    }

    private void logEvent(String action, WaveNotification notification) {
        // The action string ("open" or "close") and the notification's key, kind and category
        // become the event parameters.
        FirebaseAnalytics.getInstance(requireContext())
                .logEvent("Notification", WaveNotificationsHelper.buildEventBundle(action, notification));
    }
}
