package com.privolor.livewallpaper.events;

/**
 * Posted when a download dialog or sheet closes, telling whether its package was downloaded.
 */
public class DialogDissmisedEvent {
    public final boolean downloaded;
    public final String packageName;

    public DialogDissmisedEvent(boolean downloaded, String packageName) {
        this.downloaded = downloaded;
        this.packageName = packageName;
    }
}
