/*
 * Posts reminder notifications on one channel with one fixed notification id, so a new reminder
 * replaces one still on screen. The keyboard and wallpaper variants differ only in their title and
 * text. showReminder creates the channel on API 26 and above, wraps an intent to Main that carries
 * the action, posts the notification, and then calls ThemeSettings.setNotifRemindWallpaperShown
 * for either kind. scheduleReminders only delegates to DailyReceiver.
 */
package com.privolor.keyboard.theme.supercolor.wavenotifications.local;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.privolor.keyboard.theme.receiver.DailyReceiver;
import com.privolor.keyboard.theme.supercolor.Main;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;

/**
 * The app's own reminder notifications. A tap opens Main with the reminder's action in
 * "extra_local_notification_action".
 */
public class LocalNotificationsHelper {
    private static final String CHANNEL_ID = "reminders";
    /**
     * Fixed id: every notify call replaces the previous reminder instead of adding a second one.
     */
    private static final int NOTIFICATION_ID_REMINDER = 4242;

    public static void showKeyboardReminder(Context context, String action) {
        showReminder(context, action, R.string.reminder_keyboard_title, R.string.reminder_keyboard_text);
    }

    public static void showWallpaperReminder(Context context, String action) {
        showReminder(context, action, R.string.reminder_wallpaper_title, R.string.reminder_wallpaper_text);
    }

    /**
     * The daily reminder follows once the home screen has been set up.
     */
    public static void scheduleReminders(Context context) {
        DailyReceiver.schedule(context);
    }

    private static void showReminder(Context context, String action, int title, int text) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from API 26. Calling this on every reminder does not create a
            // duplicate for an id that already exists.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.reminder_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(context, Main.class)
                .putExtra("extra_local_notification_action", action)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 always matches the same PendingIntent. FLAG_UPDATE_CURRENT therefore
        // swaps in the latest action extra, and FLAG_IMMUTABLE is required from API 31.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(NOTIFICATION_ID_REMINDER, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_default)
                .setContentTitle(context.getString(title))
                .setContentText(context.getString(text))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build());
        // Called after posting for both reminder kinds, not only the wallpaper one.
        ThemeSettings.setNotifRemindWallpaperShown(context);
    }
}
