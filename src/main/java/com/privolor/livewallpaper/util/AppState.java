package com.privolor.livewallpaper.util;

/**
 * Process-wide state of the main screen, read by code that runs apart from it (e.g. a thread that
 * outlives a pause).
 */
public class AppState {
    private static final AppState INSTANCE = new AppState();

    public volatile ActivityState activityState = ActivityState.Created;
    /**
     * No state set means nothing forbids ads.
     */
    public volatile AdState adState;

    public static AppState getInstance() {
        return INSTANCE;
    }

    public enum ActivityState {
        Created, Resumed, Paused, Destroyed;

        public boolean isPaused() {
            return this == Paused;
        }
    }

    public enum AdState {
        ALLOWED, BLOCKED;

        public boolean canShowAds() {
            return this == ALLOWED;
        }
    }
}
