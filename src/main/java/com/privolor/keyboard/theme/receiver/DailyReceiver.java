package com.privolor.keyboard.theme.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.privolor.keyboard.theme.supercolor.Main;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.keyboard.theme.supercolor.wavenotifications.local.LocalNotificationsHelper;

/**
 * Fires once a day. While the Wave keyboard is still missing after the home screen was seen, it
 * reminds the user to set the keyboard.
 */
public class DailyReceiver extends BroadcastReceiver {

    /**
     * Arms the daily alarm unless it is armed already, so repeated calls keep the first schedule.
     */
    public static void schedule(Context context) {
        Intent intent = new Intent(context, DailyReceiver.class);
        if (PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null) {
            return;
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ThemeSettings.isMainScreenSeen(context) && !Main.isWaveKeyboardInstalled(context)) {
            LocalNotificationsHelper.showKeyboardReminder(context, "action_open_set_keyboard_screen");
        }
    }
}
