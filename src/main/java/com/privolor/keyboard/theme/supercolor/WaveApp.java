/*
 * Sets up app-wide services at process start and posts a reminder notification when the user
 * leaves the app for a while. onCreate applies the locale, stores the application context for
 * static getters, registers with the event bus for theme events, and starts analytics, optional
 * attribution SDKs, the installed-app scan and user settings. A lifecycle callback schedules a
 * reminder check 60 seconds after any activity pauses and cancels it when an activity is created,
 * started or resumed, so the check runs only if no activity comes back in time. A second lifecycle
 * tracker shows an app-open ad on each return to the foreground when that is enabled.
 */
package com.privolor.keyboard.theme.supercolor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.multidex.MultiDexApplication;

import com.facebook.FacebookSdk;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.singular.sdk.Singular;
import com.singular.sdk.SingularConfig;
import com.squareup.otto.Subscribe;
import com.privolor.keyboard.ApkStatusListener;
import com.privolor.keyboard.InstalledAppRepository;
import com.privolor.keyboard.settings.UserSettings;
import com.privolor.keyboard.theme.GlobalEventBus;
import com.privolor.keyboard.theme.supercolor.ads.AdConfigHelper;
import com.privolor.keyboard.theme.supercolor.ads.MainAdsLoader;
import com.privolor.keyboard.theme.supercolor.settings.DevSettings;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.keyboard.theme.supercolor.splittest.SplitPopupExit;
import com.privolor.keyboard.theme.supercolor.wavenotifications.local.LocalNotificationsHelper;
import com.privolor.keyboard.theme.utils.FirebaseHelper;
import com.privolor.keyboard.theme.utils.StringUtils;
import com.privolor.keyboard.woke.WokeSetup;
import com.privolor.livewallpaper.util.Utility;
import com.yariksoffice.lingver.Lingver;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class WaveApp extends MultiDexApplication {
    private static final String TAG = "WaveApp";
    /**
     * 60 seconds, which is 60000 ms, from an activity pause to the reminder check.
     */
    private static final long remindDelayMillis = TimeUnit.SECONDS.toMillis(60);
    /**
     * Set in onCreate. Before that, the static dev-setting getters return empty strings.
     */
    private static Context appContext;
    /**
     * A single shared instance, so removeCallbacks removes exactly the reminder posted on pause,
     * including any repeated posts.
     */
    private final Runnable remindRunnable = this::remindApplyWallpaper;
    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks =
            new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {
                    handler.removeCallbacks(remindRunnable);
                }

                @Override
                public void onActivityStarted(@NonNull Activity activity) {
                    handler.removeCallbacks(remindRunnable);
                }

                @Override
                public void onActivityResumed(@NonNull Activity activity) {
                    handler.removeCallbacks(remindRunnable);
                }

                @Override
                public void onActivityPaused(@NonNull Activity activity) {
                    // Switching between activities pauses the old one and then creates, starts or
                    // resumes the new one, which removes this post again. Only leaving the app
                    // lets the delay run out.
                    handler.postDelayed(remindRunnable, remindDelayMillis);
                }

                @Override
                public void onActivityStopped(@NonNull Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {
                }

                @Override
                public void onActivityDestroyed(@NonNull Activity activity) {
                }
            };
    private FirebaseAnalytics firebaseAnalytics;
    private Handler handler;

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Fetches the FirebaseAnalytics instance on first use and reuses it afterwards.
     */
    private FirebaseAnalytics getAnalytics(Context context) {
        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        }
        return firebaseAnalytics;
    }

    /**
     * Does nothing if the wallpaper reminder was already shown or the main screen was never seen.
     * Otherwise it tries the main feature's reminder first and the other one only when the first
     * shows nothing. Example: with live wallpaper as the main feature and a split variant without
     * the notification reminder, notifyWallpaperReminder returns false and the keyboard reminder
     * is tried.
     */
    private void remindApplyWallpaper() {
        Context context = getApplicationContext();
        if (ThemeSettings.isNotifRemindWallpaperShown(context)) {
            Log.d(TAG, "notifyRemindApplyWallpaper - Notification shown. Skipping.");
            return;
        }

        if (!ThemeSettings.isMainScreenSeen(context)) {
            return;
        }

        boolean isLwMainFeature = ThemeSettings.isLwMainFeature(context);
        SplitPopupExit splitPopupExit = SplitPopupExit.getInstance();
        if (isLwMainFeature) {
            // Live wallpaper main feature, notify wallpaper first
            if (!notifyWallpaperReminder(splitPopupExit)) {
                notifyKeyboardReminder(splitPopupExit);
            }
        } else {
            // Keyboard main feature, notify keyboard first
            if (!notifyKeyboardReminder(splitPopupExit)) {
                notifyWallpaperReminder(splitPopupExit);
            }
        }
    }

    /**
     * Static so callers without a Context can read dev settings. It returns an empty string before
     * onCreate.
     */
    public static String getFirstDevSetting() {
        if (appContext == null) {
            return "";
        }
        return DevSettings.getFirstSetting(appContext);
    }

    public static String getSecondDevSetting() {
        if (appContext == null) {
            return "";
        }
        return DevSettings.getSecondSetting(appContext);
    }

    /**
     * Sends the event with action "show", the split case letter and the main feature. Any
     * exception is logged and swallowed, so analytics trouble does not propagate out of the
     * reminder run.
     */
    private void sendFirebaseEvent(String eventName, String splitCase) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("action", "show");
            bundle.putString("case", splitCase);

            String theme = ThemeSettings.getMainFeature(getApplicationContext());
            bundle.putString("type", theme);

            getAnalytics(getApplicationContext()).logEvent(eventName, bundle);
        } catch (Exception e) {
            Log.e(TAG, "sendFirebaseEvent", e);
            FirebaseHelper.logException(e);
        }
    }

    /**
     * Returns true only when it posted a notification. Case A: set-keyboard was never clicked and
     * the keyboard is not installed, so the set-keyboard screen opens. Case B: it was clicked but
     * the keyboard is still not installed, so the exit popup opens. With the keyboard installed
     * neither case holds, and false lets the caller try the wallpaper reminder.
     */
    private boolean notifyKeyboardReminder(SplitPopupExit splitPopupExit) {
        if (!splitPopupExit.hasKeyboardReminder) {
            return false; // not available
        }

        boolean isWaveKeyboardInstalled = Main.isWaveKeyboardInstalled(this);
        boolean isSetKeyboardClicked = ThemeSettings.isClickSetKeyboard(getApplicationContext());
        Log.d(TAG, "notifyRemindApplyWallpaper - isSetKeyboardClicked " + isSetKeyboardClicked
                + " isGetKeyboardClicked " + ThemeSettings.isClickGetKeyboard(getApplicationContext()));

        boolean showSetKeyboardNotification = !isSetKeyboardClicked && !isWaveKeyboardInstalled;
        boolean showKbExitNotification = isSetKeyboardClicked && !isWaveKeyboardInstalled;

        String action = "";
        String splitCase = "";

        if (showSetKeyboardNotification) {
            action = "action_open_set_keyboard_screen";
            splitCase = "A";
        } else if (showKbExitNotification) {
            action = "action_open_remind_kb_exit_popup";
            splitCase = "B";
        }

        if (showSetKeyboardNotification || showKbExitNotification) {
            LocalNotificationsHelper.showKeyboardReminder(getApplicationContext(), action);
            sendFirebaseEvent("Notification_Remind_Kb", splitCase);
            return true;
        } else {
            // can try to show wallpaper notification
            return false;
        }
    }

    /**
     * Case A needs both set-wallpaper and the exit popup's apply unclicked. Case B needs
     * set-wallpaper clicked with neither apply clicked. Example: set and apply both clicked fails
     * both cases, so nothing is shown and false is returned.
     */
    private boolean notifyWallpaperReminder(SplitPopupExit splitPopupExit) {
        if (!splitPopupExit.hasNotificationReminder) {
            Log.d(TAG, "notifyRemindApplyWallpaper - Split variant " + splitPopupExit.variant
                    + " does not have notification reminder. Skipping.");
            return false;
        }

        boolean isSetWallpaperClicked = ThemeSettings.isClickSetWallpaper(getApplicationContext());
        boolean isApplyWallpaperClicked = ThemeSettings.isClickApplyWallpaper(getApplicationContext());
        boolean isPopupExitApplyLwClicked = ThemeSettings.isClickPopupExitApplyLw(getApplicationContext());
        Log.d(TAG, "notifyRemindApplyWallpaper - isSetWallpaperClicked " + isSetWallpaperClicked + " isApplyWallpaperClicked " + isApplyWallpaperClicked +
                " isPopupExitApplyLwClicked " + isPopupExitApplyLwClicked);

        boolean showSetWallpaperNotification = !isSetWallpaperClicked && !isPopupExitApplyLwClicked;
        boolean showLwExitNotification = isSetWallpaperClicked && !isApplyWallpaperClicked && !isPopupExitApplyLwClicked;

        String action = "";
        String splitCase = "";

        if (showSetWallpaperNotification) {
            action = "action_open_set_wallpaper_screen";
            splitCase = "A";
        } else if (showLwExitNotification) {
            action = "action_open_remind_lw_exit_popup";
            splitCase = "B";
        }

        if (showSetWallpaperNotification
                || showLwExitNotification
        ) {
            LocalNotificationsHelper.showWallpaperReminder(getApplicationContext(), action);
            sendFirebaseEvent("Notification_Remind_Lw", splitCase);
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // SplitCompat is installed here so that code and resources from installed feature modules
        // are reachable in this process.
        SplitCompat.install(this);
    }

    /**
     * Each theme event from the global bus triggers a new installed-app scan, tagged with the
     * event name.
     */
    @Subscribe
    public void on(ApkStatusListener.NewThemeSaved event) {
        InstalledAppRepository.getInstance().fetchInstalledApps("NewThemeSaved");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "onCreate");

        // Initialises Lingver with US English as the default, then applies the locale Lingver
        // reports as current.
        Lingver.init(this, Locale.US.getLanguage());
        Lingver
                .getInstance()
                .setLocale(this, Lingver.getInstance().getLocale());

        appContext = getApplicationContext();
        // The main-looper handler is created before the lifecycle callbacks are registered,
        // because those callbacks post to it.
        handler = new Handler(Looper.getMainLooper());
        GlobalEventBus.register(this);
        registerActivityLifecycleCallbacks(lifecycleCallbacks);

        WokeSetup.init(getApplicationContext());

        FirebaseApp.initializeApp(this);

        // Facebook and Singular start only when Utility reports them enabled.
        if (Utility.isFacebookEnabled(this)) {
            FacebookSdk.sdkInitialize(this);
        }

        if (Utility.isSingularEnabled(this)) {
            Singular.init(this, new SingularConfig("YOUR_SINGULAR_API_KEY", "YOUR_SINGULAR_SECRET"));
        }

        // The repository gets its context before the first scan is requested.
        InstalledAppRepository.getInstance().setContext(this);
        InstalledAppRepository.getInstance().fetchInstalledApps("app onCreate()");

        UserSettings.init(this);
        UserSettings.setEnabled(this, false);

        // Clears the pending action and target at every process start, the same reset
        // MainViewModel.resetPendingAction applies.
        ThemeSettings.setPendingAction(this, "");
        ThemeSettings.setPendingTarget(this, "");

        registerActivityLifecycleCallbacks(new AppLifecycleTracker(new AppLifecycleTracker.Listener() {
            @Override
            public void onForeground(Activity activity) {
                // The ad is shown only when its ad unit string resource is non-empty and
                // AdConfigHelper enables app-open on resume.
                if (StringUtils.isNotEmpty(getString(R.string.admob_app_open_onresume))) {
                    if (AdConfigHelper.isAppOpenOnResumeEnabled()) {
                        MainAdsLoader.getInstance(activity)
                                .getAppOpenAdLoader()
                                .showIfAvailable(activity);
                    }
                }
            }

            @Override
            public void onBackground() {
            }
        }));
    }

    @Subscribe
    public void on(ApkStatusListener.NewThemeDownloaded event) {
        InstalledAppRepository.getInstance().fetchInstalledApps("NewThemeDownloaded");
    }

    @Subscribe
    public void on(ApkStatusListener.NewThemeInstalled event) {
        InstalledAppRepository.getInstance().fetchInstalledApps("NewThemeInstalled");
    }
}
