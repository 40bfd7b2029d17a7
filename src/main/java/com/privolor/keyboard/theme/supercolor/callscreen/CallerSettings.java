package com.privolor.keyboard.theme.supercolor.callscreen;

import android.content.Context;
import android.content.SharedPreferences;

import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.theme.utils.StringUtils;

/**
 * Call-screen settings: whether the call screen is on, which one is chosen, and whether the
 * overlay permission may still be asked for at startup. PhoneCallService reads them, so they live
 * in MultiprocessPreferences.
 */
public class CallerSettings {
    private static final String PREF_KEY_ASK_OVERLAY_PERMISSION = "pref_key_ask_overlay_permission";
    private static final String PREF_KEY_CALLSCREEN_ENABLED = "pref_key_callscreen_enabled";
    private static final String PREF_KEY_CURRENT_CALLSCREEN = "pref_key_current_callscreen";

    private static SharedPreferences prefs(Context context) {
        return MultiprocessPreferences.getDefaultSharedPreferences(context);
    }

    public static boolean shouldAskOverlayPermission(Context context) {
        return prefs(context).getBoolean(PREF_KEY_ASK_OVERLAY_PERMISSION, true);
    }

    public static void setAskOverlayPermission(Context context, boolean ask) {
        prefs(context).edit().putBoolean(PREF_KEY_ASK_OVERLAY_PERMISSION, ask).apply();
    }

    public static boolean isCallscreenEnabled(Context context) {
        return prefs(context).getBoolean(PREF_KEY_CALLSCREEN_ENABLED, false);
    }

    public static void setCallscreenEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(PREF_KEY_CALLSCREEN_ENABLED, enabled).apply();
    }

    public static String getSelectedCallscreen(Context context) {
        return prefs(context).getString(PREF_KEY_CURRENT_CALLSCREEN, "");
    }

    public static void setCurrentCallscreen(Context context, String shortname) {
        prefs(context).edit().putString(PREF_KEY_CURRENT_CALLSCREEN, shortname).apply();
    }

    /**
     * The server config's paired call screen becomes the chosen one, unless one was chosen already.
     */
    public static void savePairedCallScreen(Context context) {
        ConfigResponse config = ConfigResponse.load(context);
        if (config.hasPairedCSA() && StringUtils.isEmpty(getSelectedCallscreen(context))) {
            setCurrentCallscreen(context, config.pairedCSA.getShortname());
        }
    }
}
