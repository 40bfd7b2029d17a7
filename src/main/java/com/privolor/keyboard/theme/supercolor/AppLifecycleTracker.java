package com.privolor.keyboard.theme.supercolor;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells when the app goes to the background (no activity started any more) and when it comes
 * back to the foreground from there. The first start of the process is not a return.
 */
public class AppLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    public interface Listener {
        void onForeground(Activity activity);

        void onBackground();
    }

    private final Listener listener;
    private int startedCount;
    private boolean wentToBackground;

    public AppLifecycleTracker(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (startedCount++ == 0 && wentToBackground) {
            listener.onForeground(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // A configuration change stops and starts the activity again without leaving the app.
        if (--startedCount == 0 && !activity.isChangingConfigurations()) {
            wentToBackground = true;
            listener.onBackground();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
