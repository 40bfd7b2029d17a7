/*
 * Sends named Firebase Analytics events, each carrying a small Bundle of string parameters. Events
 * with one parameter go through the private log helper, which wraps a single key and value.
 * logApplyWallpaper builds its own bundle because it carries two values. Each instance fetches the
 * analytics instance once in its constructor and reuses it for every event.
 */
package com.privolor.keyboard.theme.supercolor.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Analytics events of the reward popup and the wallpaper preview.
 */
public class FirebaseEventsHelper {
    private final FirebaseAnalytics analytics;

    public FirebaseEventsHelper(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
    }

    public void sendRewardPopupEvent() {
        log("Reward_Popup", "action", "open");
    }

    public void logPreviewOpened(String appDirName) {
        log("Preview_Opened", "shortName", appDirName);
    }

    public void logVfxLocked(String effectTitle) {
        log("Vfx_Locked", "effect", effectTitle);
    }

    public void logVfxUnlocked(String effectTitle) {
        log("Vfx_Unlocked", "effect", effectTitle);
    }

    public void logApplyWallpaper(String overlayTitle, String touchTitle) {
        Bundle bundle = new Bundle();
        bundle.putString("overlay", overlayTitle);
        bundle.putString("touch", touchTitle);
        analytics.logEvent("Apply_Wallpaper", bundle);
    }

    /**
     * One key and one value per event: for example, logVfxLocked("Glow") sends Vfx_Locked with
     * effect=Glow.
     */
    private void log(String event, String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        analytics.logEvent(event, bundle);
    }
}
