package com.privolor.keyboard.theme;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A cooldown kept under a key in the app's preferences: expired once the given time has passed
 * since the last reset, and also before the first reset.
 */
public class TimeCooldownUtil {
    private static final String PREFS_NAME = "time_cooldowns";

    private final SharedPreferences prefs;
    private final String key;
    private final long cooldownMillis;

    public TimeCooldownUtil(Context context, String key, long cooldownMillis) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.key = key;
        this.cooldownMillis = cooldownMillis;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() - prefs.getLong(key, 0L) >= cooldownMillis;
    }

    public void reset() {
        prefs.edit().putLong(key, System.currentTimeMillis()).apply();
    }
}
