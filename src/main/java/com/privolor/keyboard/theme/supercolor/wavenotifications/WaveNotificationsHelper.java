/*
 * Picks the next remote in-app notification and shows it once. nextNotification parses the remote
 * config string with Gson and returns the first entry whose key is not in the stored set of shown
 * keys. shouldShow only tests that result. show adds the key before opening
 * WaveNotificationDialog, so repeated calls move down the array in order. For example, with
 * entries a and b and {a} already stored, b is returned next; with both stored, nothing is.
 */
package com.privolor.keyboard.theme.supercolor.wavenotifications;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.privolor.keyboard.theme.supercolor.wavenotifications.model.WaveNotification;

import java.util.HashSet;
import java.util.Set;

/**
 * The in-app notifications that the remote config hands out under "wave_notifications" (a JSON
 * array). Each one, by its key, is shown once, in the WaveNotificationDialog.
 */
public class WaveNotificationsHelper {
    private static final String KEY_NOTIFICATIONS = "wave_notifications";
    private static final String PREFS_NAME = "wave_notifications";
    private static final String PREF_KEY_SHOWN = "shown_keys";

    public static boolean shouldShow(Context context) {
        return nextNotification(context) != null;
    }

    public static Bundle buildEventBundle(String action, WaveNotification notification) {
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putString("key", notification.key);
        bundle.putString("kind", notification.kind);
        bundle.putString("category", notification.category);
        return bundle;
    }

    private static WaveNotification nextNotification(Context context) {
        String json = FirebaseRemoteConfig.getInstance().getString(KEY_NOTIFICATIONS);
        // A blank or whitespace-only string skips Gson and yields null, the same as having no
        // notifications.
        WaveNotification[] notifications = json.trim().isEmpty() ? null : new Gson().fromJson(json, WaveNotification[].class);
        if (notifications == null) {
            return null;
        }
        Set<String> shown = shownKeys(context);
        for (WaveNotification notification : notifications) {
            if (!shown.contains(notification.key)) {
                return notification;
            }
        }
        return null;
    }

    private static Set<String> shownKeys(Context context) {
        // The empty default means that nothing has been shown yet on a fresh install.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getStringSet(PREF_KEY_SHOWN, new HashSet<>());
    }

    /**
     * An instance method, unlike the static helpers here, so callers need an object to show a
     * notification.
     */
    public void show(FragmentActivity activity) {
        WaveNotification notification = nextNotification(activity);
        if (notification == null) {
            return;
        }
        // Copied because SharedPreferences requires that the set returned by getStringSet is not
        // modified.
        Set<String> shown = new HashSet<>(shownKeys(activity));
        shown.add(notification.key);
        // The key is stored before the dialog appears, so it counts as shown even if the user
        // never presses a button. apply writes in the background.
        activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putStringSet(PREF_KEY_SHOWN, shown).apply();
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_notification_data", notification);
        WaveNotificationDialog dialog = new WaveNotificationDialog();
        dialog.setArguments(bundle);
        dialog.show(activity.getSupportFragmentManager(), "WaveNotificationDialog");
    }
}
