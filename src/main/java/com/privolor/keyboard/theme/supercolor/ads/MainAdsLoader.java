package com.privolor.keyboard.theme.supercolor.ads;

import android.content.Context;

import com.privolor.keyboard.theme.supercolor.R;

/**
 * Holds the app's ad loaders, one of each, for every screen to share.
 */
public class MainAdsLoader {
    private static MainAdsLoader instance;

    private final AdmobInterstitialLoader interstitialLoader;
    private final AdmobRewardedLoader rewardedLoader;
    private final AdmobAppOpenLoader appOpenLoader;
    private final AdmobAppOpenLoader appOpenAdLoader;
    private final AdmobNativeBufferedLoader nativeLoader;
    private final AdmobNativeLoader backupNativeLoader;

    private MainAdsLoader(Context context) {
        interstitialLoader = new AdmobInterstitialLoader(context, context.getString(R.string.admob_interstitial));
        rewardedLoader = new AdmobRewardedLoader(context, context.getString(R.string.admob_rewarded));
        appOpenLoader = new AdmobAppOpenLoader(context, context.getString(R.string.admob_app_open_startup));
        appOpenAdLoader = new AdmobAppOpenLoader(context, context.getString(R.string.admob_app_open_onresume));
        nativeLoader = new AdmobNativeBufferedLoader(context, context.getString(R.string.admob_native));
        backupNativeLoader = new AdmobNativeLoader(context, context.getString(R.string.admob_native_onboarding));
    }

    public static synchronized MainAdsLoader getInstance(Context context) {
        if (instance == null) {
            instance = new MainAdsLoader(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Starts filling the native buffer. The interstitial loads where it is asked for (the startup
     * ads, the screens), so a launch that skips the startup ad finds none loaded.
     */
    public void init() {
        nativeLoader.load();
    }

    public AdmobInterstitialLoader getInterstitialLoader() {
        return interstitialLoader;
    }

    public boolean isInterstitialReady() {
        return interstitialLoader.isLoaded();
    }

    public boolean isInterstitialLoading() {
        return interstitialLoader.isLoading();
    }

    public void loadInterstitial() {
        interstitialLoader.load();
    }

    public AdmobRewardedLoader getRewardedLoader() {
        return rewardedLoader;
    }

    /**
     * The app-open ad shown at startup.
     */
    public AdmobAppOpenLoader getAppOpenLoader() {
        return appOpenLoader;
    }

    /**
     * The app-open ad shown when the app comes back to the foreground.
     */
    public AdmobAppOpenLoader getAppOpenAdLoader() {
        return appOpenAdLoader;
    }

    /**
     * The buffered native ads that the screens share.
     */
    public AdmobNativeBufferedLoader getNativeLoader() {
        return nativeLoader;
    }

    /**
     * The native ad loaded during onboarding, which the home screen can show instead of a
     * buffered one.
     */
    public AdmobNativeLoader getBackupNativeLoader() {
        return backupNativeLoader;
    }

    public NativeFullscreenAd getNativeFullscreenAd() {
        return NativeFullscreenAd.startupInstance;
    }
}
