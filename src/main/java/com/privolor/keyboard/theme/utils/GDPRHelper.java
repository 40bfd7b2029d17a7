package com.privolor.keyboard.theme.utils;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.singular.sdk.Singular;
import com.privolor.keyboard.theme.supercolor.callscreen.MultiprocessPreferences;
import com.privolor.livewallpaper.util.Utility;

public class GDPRHelper {
    // Android app context
    private final Context appContext;

    // SharedPreference keys
    private static final String KEY_PREF_ANALYTICS_COLLECTION_ENABLED = "key_pref_analytics_collection_enabled";
    /**
     * Unlike analytics collection, data tracking counts as enabled until something stores false.
     */
    private static final String KEY_PREF_DATA_TRACKING_ENABLED = "key_pref_data_tracking_enabled";
    private static final String KEY_PREF_COUNTRY_CODE = "key_pref_country_code";
    private static final String KEY_PREF_CONTINENT_CODE = "key_pref_continent_code";
    private static final String KEY_PREF_RESET_CONSENT_ENABLED = "key_pref_reset_consent_enabled";
    private static final String KEY_PREF_IS_GEOLOCALIZATION_FINISHED = "key_pref_is_geolocalization_finished";
    /**
     * This flag lives in MultiprocessPreferences, not the default preferences, so it must be read
     * and written through that store.
     */
    private static final String KEY_PREF_IS_GDPR_USER = "key_pref_is_gdpr_user";

    /**
     * Creates a helper bound to the given context.
     *
     * @param appContext Android app context
     */
    public GDPRHelper(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * apply() writes in the background, so a read right after sees the new value in memory but it
     * may not be on disk yet.
     */
    public static void setResetConsentEnabled(Context context, boolean isResetConsentEnabled) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(KEY_PREF_RESET_CONSENT_ENABLED, isResetConsentEnabled)
                .apply();
    }

    /**
     * Returns the app-level setting for enabling and disabling analytics collection.
     *
     * @return boolean indicating whether analytics collection is enabled
     */
    public static boolean isAnalyticsCollectionEnabled(Context context) {
        // Stays false until enableAnalyticsCollection runs, because this class has no setter that
        // turns it back off.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(KEY_PREF_ANALYTICS_COLLECTION_ENABLED, false);
    }



    /**
     * Returns the app-level setting for enabling and disabling private data collection & tracking.
     *
     * @return boolean indicating if data tracking is enabled
     */
    public static boolean isDataTrackingEnabled(Context context) {
        // Defaults to true, so a fresh install reports tracking enabled before any consent step.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(KEY_PREF_DATA_TRACKING_ENABLED, true);
    }

    /**
     * Returns true if the user has been marked as a GDPR user.
     *
     * @return true if current user is a GDPR user
     */
    public static boolean isGdprUser(Context context) {
        // Reads the multiprocess store that setGdprUser writes to.
        return MultiprocessPreferences.getDefaultSharedPreferences(context).getBoolean(KEY_PREF_IS_GDPR_USER, false);
    }

    /**
     * Returns true if geolocalization has already finished.
     *
     * @return true if geolocalization has already finished
     */
    public static boolean isGeolocalizationFinished(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(KEY_PREF_IS_GEOLOCALIZATION_FINISHED, false);
    }

    /**
     * Returns true if the stored continent code is different from EU.
     *
     * @return true if current user is outside EU
     */
    public static boolean isOutsideEu(Context context) {
        // A continent that was never stored reads as "", so an unknown location counts as outside
        // the EU. The match is exact and case-sensitive.
        return !getContinentCode(context).equals("EU");
    }

    /**
     * Returns true if the app-level setting for resetting consent is enabled.
     *
     * @return boolean indicating if consent should be reset
     */
    public static boolean isResetConsentEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(KEY_PREF_RESET_CONSENT_ENABLED, false);
    }

    /**
     * Shows a toast if the privacy options form reported an error.
     *
     * @param activity the current Activity
     * @param formError FormError with reported issue
     */
    private static void showResetConsentError(Activity activity, FormError formError) {
        // A null error means the form closed without a problem, so no toast is shown.
        if (formError != null) {
            Toast.makeText(activity, "There was an error resetting consent", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Deletes the file from the app's private files directory. A missing file is a no-op.
     */
    public static void resetAnalyticsData(Context context) {
        // Clear previously collected Google Analytics data.
        context.deleteFile("gaClientId");

        // Firebase Analytics can be similarly cleared.
        FirebaseAnalytics.getInstance(context).resetAnalyticsData();
    }

    /**
     * The stored flag is written before any SDK call, so isDataTrackingEnabled is already false
     * even if a later call throws.
     */
    public static void disableTracking(Context context) {
        setDataTrackingEnabled(context, false);

        // google
        GoogleAnalytics.getInstance(context).setAppOptOut(true);

        // facebook
        if (Utility.isFacebookEnabled(context)) {
            // Only touched when Utility reports the SDK enabled (and so set up).
            FacebookSdk.setAutoLogAppEventsEnabled(false);
        }
        // firebase
        FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(false);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
        // singular
        if (Utility.isSingularEnabled(context)) {
            Singular.stopAllTracking();
        }
    }

    /**
     * Mirrors disableTracking step for step, with every switch turned back on.
     */
    public static void enableTracking(Context context) {
        setDataTrackingEnabled(context, true);

        // google
        GoogleAnalytics.getInstance(context).setAppOptOut(false);
        // facebook
        if (Utility.isFacebookEnabled(context)) {
            FacebookSdk.setAutoLogAppEventsEnabled(true);
        }
        // firebase
        FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(true);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        // singular
        if (Utility.isSingularEnabled(context)) {
            Singular.resumeAllTracking();
        }
    }

    /**
     * Returns the GDPR user continent code.
     *
     * @return the continent code
     */
    public static String getContinentCode(Context context) {
        // Returns "" when no code has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PREF_CONTINENT_CODE, "");
    }

    /**
     * Returns the GDPR user country code.
     *
     * @return the country code
     */
    public static String getCountryCode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PREF_COUNTRY_CODE, "");
    }

    /**
     * Shows the privacy options form. If it reports an error,
     * the user is notified.
     *
     * @param activity the current Activity
     */
    public static void showPrivacyOptions(Activity activity) {
        // A null activity is ignored silently, so no form is shown.
        if (activity == null) {
            return;
        }
        UserMessagingPlatform.showPrivacyOptionsForm(
                activity,
                formError -> showResetConsentError(activity, formError));
    }

    public static void enableAnalyticsCollection(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(KEY_PREF_ANALYTICS_COLLECTION_ENABLED, true)
                .apply();
    }

    /**
     * Under the SharedPreferences contract, storing null removes the key, and getContinentCode
     * then returns "".
     */
    public static void setContinentCode(Context context, String continentCode) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_PREF_CONTINENT_CODE, continentCode).apply();
    }

    public static void setCountryCode(Context context, String countryCode) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_PREF_COUNTRY_CODE, countryCode).apply();
    }

    public static void setDataTrackingEnabled(Context context, boolean isDataTrackingEnabled) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(KEY_PREF_DATA_TRACKING_ENABLED, isDataTrackingEnabled)
                .apply();
    }

    public static void setGeolocalizationFinished(Context context, boolean isGeolocalizationFinished) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(KEY_PREF_IS_GEOLOCALIZATION_FINISHED, isGeolocalizationFinished)
                .apply();
    }

    /**
     * Must use the same multiprocess store that isGdprUser reads.
     */
    public static void setGdprUser(Context context, boolean isGdprUser) {
        MultiprocessPreferences.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(KEY_PREF_IS_GDPR_USER, isGdprUser)
                .apply();
    }
}
