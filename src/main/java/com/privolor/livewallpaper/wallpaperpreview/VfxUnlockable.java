/*
 * Records unlocked premium effects as one boolean per effect title in private shared preferences,
 * which isLocked reads and unlock writes.
 */
package com.privolor.livewallpaper.wallpaperpreview;

import android.content.Context;
import android.content.SharedPreferences;

import com.privolor.livewallpaper.data.VfxServerEffect;

/**
 * Premium effects stay locked until a rewarded video unlocks them, once and for good.
 */
public class VfxUnlockable {
    private static final String PREFS_NAME = "vfx_unlocked";

    public static boolean isLocked(Context context, VfxServerEffect effect) {
        // Non-premium effects are never locked, and effects that share a title share one unlock.
        return effect.isPremium() && !prefs(context).getBoolean(effect.getTitle(), false);
    }

    public static void unlock(Context context, String title) {
        // apply writes to disk in the background, but a later isLocked sees the new value at once.
        prefs(context).edit().putBoolean(title, true).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
