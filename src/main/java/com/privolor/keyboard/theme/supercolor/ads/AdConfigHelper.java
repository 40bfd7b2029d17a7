package com.privolor.keyboard.theme.supercolor.ads;

import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.privolor.keyboard.data.FsAdConfig;

/**
 * The ad settings, read from remote config (defaults in res/xml/remote_config_defaults.xml).
 */
public class AdConfigHelper {
    private static final String TAG = "AdConfigHelper";

    public enum NativeAdStyle {ROUNDED_CORNERS, FULL_WIDTH}

    public enum CtaButtonStyle {WHITE, TRANSPARENT, BLUE}

    /**
     * AUTOCOLOR paints the top bar in the native ad's call-to-action color.
     */
    public enum TopbarColor {WHITE, AUTOCOLOR}

    /**
     * The full-screen ad placements, as the "ad_config" JSON object holds them; a missing one is
     * null.
     */
    public static class AdConfig {
        private FsAdConfig homeBtnClick;
        private FsAdConfig backCarousel;
        private FsAdConfig carouselCtaClick;
        private FsAdConfig backPreview;

        public FsAdConfig getHomeBtnClickAdConfig() {
            return homeBtnClick;
        }

        public FsAdConfig getBackCarouselAdConfig() {
            return backCarousel;
        }

        public FsAdConfig getCarouselCtaClickAdConfig() {
            return carouselCtaClick;
        }

        public FsAdConfig getBackPreviewAdConfig() {
            return backPreview;
        }
    }

    /**
     * Unreadable JSON gives no placements at all.
     */
    public static AdConfig getAdConfig() {
        try {
            AdConfig config = new Gson().fromJson(getString("ad_config"), AdConfig.class);
            if (config != null) {
                return config;
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "getAdConfig", e);
        }
        return new AdConfig();
    }

    public static boolean isAdsEnabled() {
        return config().getBoolean("ads_enabled");
    }

    public static boolean isActivateKeyboardSheetEnabled() {
        return config().getBoolean("activate_keyboard_sheet_enabled");
    }

    /**
     * The activation sheet offered once when a carousel first opens.
     */
    public static boolean shouldShowActivateDialog() {
        return config().getBoolean("show_activate_dialog");
    }

    /**
     * The unlock sheets (rewarded ad, then download and apply) of the keyboards, wallpapers and
     * call screens.
     */
    public static boolean isUnlockApplyEnabled() {
        return config().getBoolean("unlock_apply_enabled");
    }

    public static boolean isApplyDialogEnabled() {
        return config().getBoolean("apply_dialog_enabled");
    }

    public static boolean isDownloadSheetAdEnabled() {
        return config().getBoolean("download_sheet_ad_enabled");
    }

    public static boolean isDirectApplyEnabled() {
        return config().getBoolean("direct_apply_enabled");
    }

    public static boolean isNewPreviewEnabled() {
        return config().getBoolean("new_preview_enabled");
    }

    public static boolean popPreviewAfterSet() {
        return config().getBoolean("pop_preview_after_set");
    }

    /**
     * Wallpapers come as downloads of the app, not as installed apps, so one may not be found
     * among the installed ones.
     */
    public static boolean isAdConfig() {
        return config().getBoolean("ad_config_wallpapers");
    }

    /**
     * A native ad emitted again as the same instance keeps the view already shown.
     */
    public static boolean isSameAdSkipEnabled() {
        return config().getBoolean("same_ad_skip_enabled");
    }

    public static int getNativeAdsClickLimit() {
        return (int) config().getLong("native_ads_click_limit");
    }

    /**
     * Interstitial clicks a session may have before the screens stop offering interstitials.
     */
    public static int getMaxInterstitialClicks() {
        return (int) config().getLong("max_interstitial_clicks");
    }

    /**
     * Applied keyboards after which the keyboard carousel stops offering interstitials.
     */
    public static int getKeyboardThreshold() {
        return (int) config().getLong("keyboard_ads_threshold");
    }

    /**
     * How long a shown native ad stays before it is replaced.
     */
    public static long getNativeAdRefreshMillis() {
        return config().getLong("native_ad_refresh_millis");
    }

    /**
     * Native impressions needed before a shown native ad is replaced.
     */
    public static int getMinImpressionsForRefresh() {
        return (int) config().getLong("min_impressions_for_refresh");
    }

    /**
     * How long after the home native ad is shown the next interstitial is loaded.
     */
    public static long getInterstitialCountdownMillis() {
        return config().getLong("interstitial_countdown_millis");
    }

    public static int getMinImpressionsForInterstitial() {
        return (int) config().getLong("min_impressions_for_interstitial");
    }

    public static boolean isOnboardingAdsFullscreen() {
        return config().getBoolean("onboarding_ads_fullscreen");
    }

    /**
     * The home screen prefers the native ad loaded during onboarding to a buffered one.
     */
    public static boolean isBackupNativePreferred() {
        return config().getBoolean("backup_native_preferred");
    }

    public static boolean isAppOpenCountedAsInterstitial() {
        return config().getBoolean("app_open_counted_as_interstitial");
    }

    public static boolean isAppOpenOnResumeEnabled() {
        return config().getBoolean("app_open_on_resume_enabled");
    }

    public static NativeAdStyle getNativeAdStyle() {
        return valueOf(NativeAdStyle.class, "native_ad_style", NativeAdStyle.ROUNDED_CORNERS);
    }

    public static CtaButtonStyle getCtaButtonStyle() {
        return valueOf(CtaButtonStyle.class, "cta_button_style", CtaButtonStyle.BLUE);
    }

    public static TopbarColor getTopbarColor() {
        return valueOf(TopbarColor.class, "topbar_color", TopbarColor.WHITE);
    }

    private static <E extends Enum<E>> E valueOf(Class<E> type, String key, E fallback) {
        try {
            return Enum.valueOf(type, getString(key));
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    private static String getString(String key) {
        return config().getString(key);
    }

    private static FirebaseRemoteConfig config() {
        return FirebaseRemoteConfig.getInstance();
    }
}
