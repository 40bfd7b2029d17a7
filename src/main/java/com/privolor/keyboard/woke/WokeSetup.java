package com.privolor.keyboard.woke;

import android.content.Context;

import com.privolor.keyboard.theme.receiver.DailyReceiver;

/**
 * Sets up the work that wakes the app without the user: the daily alarm.
 */
public class WokeSetup {

    public static void init(Context context) {
        DailyReceiver.schedule(context);
    }
}
