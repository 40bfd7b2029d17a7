package com.privolor.livewallpaper.util;

/**
 * Switches set while the app runs (e.g. from remote config) and read by the screens; each starts
 * off in a new process.
 */
public enum Config {
    /**
     * Keyboard themes are downloaded and applied inside the app instead of in the keyboard app.
     */
    THEMES_FROM_LOCAL_DISK;

    private volatile boolean enabled;

    public void set(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
