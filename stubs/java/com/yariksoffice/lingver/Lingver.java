// Stand-in for the Lingver library: keeps the chosen app locale and applies it to the app and its activities.
package com.yariksoffice.lingver;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import java.util.Locale;

public class Lingver {
    private static final String KEY_LOCALE = "locale";
    private static Lingver instance;

    private final Application application;
    private final SharedPreferences preferences;
    private Locale locale;

    private Lingver(Application application, Locale defaultLocale) {
        this.application = application;
        preferences = application.getSharedPreferences("lingver", Context.MODE_PRIVATE);
        String stored = preferences.getString(KEY_LOCALE, null);
        locale = stored == null ? defaultLocale : Locale.forLanguageTag(stored);
        apply(application);
        // Here only the creation of an activity applies the locale again. Lingver also registers
        // component callbacks that put the locale back on the application's resources after a
        // configuration change, which this stub does not do.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) { apply(activity); }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }

    /** The stored locale wins over the default, so a chosen language survives restarts. */
    public static Lingver init(Application application, String defaultLanguage) {
        instance = new Lingver(application, new Locale(defaultLanguage));
        return instance;
    }

    public static Lingver getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Lingver is not initialized: call Lingver.init in Application.onCreate");
        }
        return instance;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Context context, String language) {
        setLocale(context, new Locale(language));
    }

    public void setLocale(Context context, Locale locale) {
        this.locale = locale;
        preferences.edit().putString(KEY_LOCALE, locale.toLanguageTag()).apply();
        apply(application);
        apply(context);
    }

    private void apply(Context context) {
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
