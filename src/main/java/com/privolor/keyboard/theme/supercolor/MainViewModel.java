/*
 * Turns taps on the home screen into UserAction values posted to a single MediatorLiveData, and
 * for each tap decides whether an interstitial or native full-screen variant is posted in place of
 * the plain action. It also starts the screen's background work: a forced theme refresh, an
 * install-referrer read that retries until it succeeds, and installs of missing feature modules.
 * The ad decision depends on shared flags read by shouldShowAd: firstLaunch, fromBackground,
 * adPending and AppState's ad state. Most ad checks go to the shared MainAdsLoader.
 * openKeyboardThemes and openMoreThemes instead use the loaders that initAds caches, so before
 * initAds they always post the plain action.
 */
package com.privolor.keyboard.theme.supercolor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.privolor.keyboard.InstalledAppRepository;
import com.privolor.keyboard.data.FsAdConfig;
import com.privolor.keyboard.data.KeyboardsMemoryCache;
import com.privolor.keyboard.data.ThemesLocalDataSource;
import com.privolor.keyboard.data.ThemesRemoteDataSource;
import com.privolor.keyboard.data.ThemesRepository;
import com.privolor.keyboard.settings.UserSettings;
import com.privolor.keyboard.theme.supercolor.ads.AdConfigHelper;
import com.privolor.keyboard.theme.supercolor.ads.AdStatus;
import com.privolor.keyboard.theme.supercolor.ads.AdmobInterstitialLoader;
import com.privolor.keyboard.theme.supercolor.ads.AdmobNativeBufferedLoader;
import com.privolor.keyboard.theme.supercolor.ads.AdmobNativeLoader;
import com.privolor.keyboard.theme.supercolor.ads.MainAdsLoader;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResult;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResultAdmobUnified;
import com.privolor.keyboard.theme.supercolor.ads.NativeFullscreenAd;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.keyboard.theme.utils.FirebaseHelper;
import com.privolor.keyboard.theme.utils.RefCatcher;
import com.privolor.livewallpaper.util.AppState;

import io.reactivex.Observable;

import java.net.SocketTimeoutException;
import java.util.List;

public class MainViewModel extends AndroidViewModel {

    private static final String TAG = "MainViewModel";
    /**
     * Created in the constructor from the application. It is asked which modules are installed and
     * is used to request the missing ones.
     */
    SplitInstallManager splitInstallManager;
    /**
     * Starts true and is reset to true by initAds. Most open methods set it to false. shouldShowAd
     * reads it together with fromBackground.
     */
    private boolean firstLaunch = true;
    /**
     * Set by setFromBackground and never cleared in this class.
     */
    private boolean fromBackground;
    /**
     * Cached from adsLoader by initAds together with nativeFullscreenAd. While both are null,
     * openKeyboardThemes and openMoreThemes skip their ad variants.
     */
    private AdmobInterstitialLoader interstitialLoader;
    private NativeFullscreenAd nativeFullscreenAd;
    /**
     * Set when openKeyboardThemes or openMoreThemes posts an ad variant, and shouldShowAd returns
     * false while it is set. Their plain branches clear it, as do openHelp, openPremiumApp,
     * openSettings and applyKeyboardDetail.
     */
    private boolean adPending;
    private boolean adsLoaded;
    private final ThemesRepository themesRepository;
    /**
     * Registered by initAds as the observer for both ad status sources. MediatorLiveData only
     * observes these sources while actionLiveData itself has an active observer.
     */
    private final Observer<AdStatus> adStatusObserver = new Observer<AdStatus>() {
        @Override
        public void onChanged(AdStatus adStatus) {
            if (AdStatus.CLOSED.equals(adStatus)) {

            }
        }
    };
    /**
     * Holds the last action chosen. It starts as MAIN, which is never posted.
     */
    private UserAction userAction = UserAction.MAIN;
    /**
     * Set to false at construction and exposed read-only through getLoadingState.
     */
    private MutableLiveData loadingState = new MutableLiveData();
    /**
     * Every decision reaches it through postValue, so values arrive later on the main thread. If
     * several are posted before that happens, only the latest is delivered.
     */
    private MediatorLiveData actionLiveData;
    private MainAdsLoader adsLoader;

    /**
     * Builds the theme repository from a remote and a local data source and takes the
     * MainAdsLoader singleton. Nothing loads until init or initAds is called.
     */
    public MainViewModel(@NonNull Application application) {
        super(application);
        loadingState.setValue(false);
        adsLoader = MainAdsLoader.getInstance(getApplication());
        actionLiveData = new MediatorLiveData();
        splitInstallManager = SplitInstallManagerFactory.create(application);
        themesRepository = new ThemesRepository(new ThemesRemoteDataSource(), new ThemesLocalDataSource(application));
    }

    /**
     * Starts the theme refresh, the one-time install-referrer read and the feature-module installs.
     */
    public void init() {
        refreshThemes();
        readInstallReferrer();
        installFeatureModules();
    }

    public void onConsentStarted() {
        Log.d(TAG, "onConsentStarted");
    }

    /**
     * A home button's own screen replaces whatever action was left pending.
     */
    public void resetPendingAction() {
        // Writes empty strings, the same reset WaveApp.onCreate applies at process start.
        ThemeSettings.setPendingAction(getApplication(), "");
        ThemeSettings.setPendingTarget(getApplication(), "");
    }

    /**
     * Whether the feature modules are there, once per start.
     */
    public void sendStartupEvents() {
        // Each flag asks splitInstallManager at call time, so a module whose install session is
        // still running reports false.
        Bundle bundle = new Bundle();
        bundle.putBoolean("libgdx_installed", isLibgdxInstalled());
        bundle.putBoolean("resources_installed", isResourcesInstalled());
        FirebaseAnalytics.getInstance(getApplication()).logEvent("Startup_Modules", bundle);
    }

    public void loadStartupAppOpen() {
        adsLoader.getAppOpenLoader().load();
    }

    public boolean isAppOpenLoaded() {
        return adsLoader.getAppOpenLoader().isLoaded();
    }

    /**
     * The startup app-open load has ended, with an ad or without.
     */
    public boolean isAppOpenFinished() {
        return adsLoader.getAppOpenLoader().isFinished();
    }

    public boolean isInterstitialFinished() {
        return adsLoader.getInterstitialLoader().isFinished();
    }

    /**
     * Asks the buffered loader with false and keeps only AdMob unified results, cast to the
     * concrete type. Results of other kinds are dropped silently rather than turned into an error.
     */
    public Observable<NativeAdResultAdmobUnified> getBufferedNative() {
        return getNativeBufferedLoader().getNativeAd(false)
                .filter(NativeAdResult::isAdmobUnified)
                .cast(NativeAdResultAdmobUnified.class);
    }

    public boolean isBufferLoading() {
        return getNativeBufferedLoader().isLoading();
    }

    public boolean isBufferFresh() {
        return getNativeBufferedLoader().isLoaded();
    }

    /**
     * The native ad loaded during onboarding.
     */
    public AdmobNativeLoader getBackupNativeLoader() {
        return adsLoader.getBackupNativeLoader();
    }

    public void loadOnboardingAds() {
        getBackupNativeLoader().load();
    }

    public boolean isBackupPreferred() {
        return AdConfigHelper.isBackupNativePreferred();
    }

    /**
     * Static success callback for refreshThemes. It hands the theme list to
     * InstalledAppRepository, starts an installed-app scan tagged with TAG, and updates the
     * keyboard memory cache's app map.
     */
    private static void onThemesLoaded(List themes) {
        InstalledAppRepository.getInstance().updateThemes(themes);
        InstalledAppRepository.getInstance().fetchInstalledApps(TAG);
        KeyboardsMemoryCache.Instance.updateAppMap(themes);
    }

    /**
     * Logs to logcat and Firebase, then records either a timeout event or a general error event.
     * The analytics call sits in its own try so a failure there cannot escape the Rx error
     * callback.
     */
    private void onRefreshError(Throwable throwable) {
        Log.e(TAG, "refreshThemesRepository", throwable);
        FirebaseHelper.logException(throwable);
        try {
            if (throwable instanceof SocketTimeoutException) {
                FirebaseAnalytics.getInstance(getApplication()).logEvent("Refresh_Themes_Timeout", null);
            } else {
                FirebaseAnalytics.getInstance(getApplication()).logEvent("Refresh_Themes_Error", null);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * A successful startInstall task only means the request was accepted and given a session id,
     * not that the module is installed yet.
     */
    private static void onLibgdxInstallStarted(Integer sessionId) {
        Log.d(TAG, "Install starting LibgdxModule");
    }

    private static void onLibgdxInstallError(Exception exception) {
        Log.e(TAG, "Install request error LibgdxModule", exception);
    }

    private static void onResourcesInstallStarted(Integer sessionId) {
        Log.d(TAG, "Install starting ResourcesModule");
    }

    private static void onResourcesInstallError(Exception exception) {
        Log.e(TAG, "Install request error ResourcesModule", exception);
    }

    /**
     * Returns false in three cases: AppState carries an ad state that forbids ads, firstLaunch and
     * fromBackground are both set, or adPending is set. A null ad state does not block. Example:
     * after setFromBackground, openKeyboardThemes still sees firstLaunch true and skips the ad,
     * then clears firstLaunch. The detail methods clear firstLaunch before calling here, so this
     * rule never blocks them.
     */
    private boolean shouldShowAd() {
        if (AppState.getInstance().adState != null && !AppState.getInstance().adState.canShowAds()) {
            return false;
        }
        if (firstLaunch && fromBackground) {
            return false;
        }
        return !adPending;
    }

    public boolean isNativeFsLoaded() {
        return adsLoader.getNativeFullscreenAd().isLoaded();
    }

    public boolean isNativeFsReady() {
        return adsLoader.getNativeFullscreenAd().isLoaded();
    }

    public boolean isInterstitialLoaded() {
        return adsLoader.isInterstitialReady();
    }

    /**
     * True when either full-screen format could be shown: a ready interstitial or a loaded native
     * full-screen ad.
     */
    public boolean isAdFsLoaded() {
        return adsLoader.isInterstitialReady() || adsLoader.getNativeFullscreenAd().isLoaded();
    }

    public void loadNativeAd() {
        getNativeLoader().load();
    }

    public void reloadAds() {
        adsLoader.loadInterstitial();
    }

    /**
     * Uses getAppOpenAdLoader, the loader WaveApp shows from on return to foreground, not the
     * startup getAppOpenLoader.
     */
    public void loadAppOpenOnResume() {
        adsLoader.getAppOpenAdLoader().load();
    }

    public void loadInterstitial() {
        adsLoader.loadInterstitial();
    }

    public void loadNativeFs() {
        adsLoader.getNativeFullscreenAd().load(getApplication());
    }

    public void openLiveWallpaperDetail(Activity activity) {
        openLiveWallpaperDetail(activity, true);
    }

    /**
     * Records the set-wallpaper click, then checks shouldShowAd and the home-button ad config. If
     * the interstitial is ready, the interstitial variant is posted and the method returns. In
     * every other case the plain action is posted.
     */
    public void openLiveWallpaperDetail(Activity activity, boolean isInterstitialAllowed) {
        ThemeSettings.setClickSetWallpaper(getApplication());
        firstLaunch = false;
        if (isInterstitialAllowed && shouldShowAd()) {
            FsAdConfig homeBtnClickAdConfig = AdConfigHelper.getAdConfig().getHomeBtnClickAdConfig();
            if (homeBtnClickAdConfig != null && homeBtnClickAdConfig.showAd(activity)) {
                if (adsLoader.isInterstitialReady()) {
                    UserSettings.init(activity);
                    userAction = UserAction.BEST_LIVE_WALLPAPER_DETAIL_INTERSTITIAL;
                    actionLiveData.postValue(userAction);
                    return;

                } else if (!adsLoader.isInterstitialLoading()) {
                    UserSettings.init(activity);
                    adsLoader.loadInterstitial();
                }
            }
        }

        userAction = UserAction.BEST_LIVE_WALLPAPER_DETAIL;
        actionLiveData.postValue(userAction);
    }

    /**
     * Help, premium and settings never check ads and clear adPending, so the next ad-capable tap
     * may show an ad again.
     */
    void openHelp() {
        userAction = UserAction.HELP;
        adPending = false;

        actionLiveData.postValue(userAction);
        firstLaunch = false;
    }

    void openKeyboardDetail(Activity activity) {
        openKeyboardDetail(activity, true);
    }

    /**
     * Same flow as openLiveWallpaperDetail, but records a set-keyboard click and posts the
     * keyboard detail actions.
     */
    public void openKeyboardDetail(Activity activity, boolean isInterstitialAllowed) {
        ThemeSettings.setClickSetKeyboard(getApplication());
        firstLaunch = false;

        if (isInterstitialAllowed && shouldShowAd()) {
            FsAdConfig homeBtnClickAdConfig = AdConfigHelper.getAdConfig().getHomeBtnClickAdConfig();
            if (homeBtnClickAdConfig != null && homeBtnClickAdConfig.showAd(activity)) {
                if (adsLoader.isInterstitialReady()) {
                    UserSettings.init(activity);
                    userAction = UserAction.KEYBOARD_DETAIL_INTERSTITIAL;
                    actionLiveData.postValue(userAction);
                    return;

                } else if (!adsLoader.isInterstitialLoading()) {
                    UserSettings.init(activity);
                    adsLoader.loadInterstitial();
                }
            }
        }

        userAction = UserAction.KEYBOARD_DETAIL;
        actionLiveData.postValue(userAction);
    }

    void openKeyboardThemes() {
        openKeyboardThemes(true);
    }

    /**
     * Unlike the detail methods, this checks the interstitial cached by initAds instead of the
     * home-button ad config, and sets adPending when it posts the ad variant. It clears
     * firstLaunch only after the check, so the firstLaunch and fromBackground rule can block the
     * ad here.
     */
    public void openKeyboardThemes(boolean isInterstitialAllowed) {
        ThemeSettings.setClickSetKeyboard(getApplication());
        userAction = UserAction.KEYBOARD_THEMES;
        if (isInterstitialAllowed && shouldShowAd() && interstitialLoader != null && interstitialLoader.isLoaded()) {
            adPending = true;
            userAction = UserAction.KEYBOARD_THEMES_INTERSTITIAL;
            actionLiveData.postValue(userAction);
        } else {
            adPending = false;
            actionLiveData.postValue(userAction);
        }
        firstLaunch = false;
    }

    /**
     * Tries the cached interstitial first, then the cached native full-screen ad, and either one
     * sets adPending. If both are null or not loaded, the plain action is posted and adPending is
     * cleared. No click is recorded in ThemeSettings.
     */
    void openMoreThemes() {
        userAction = UserAction.MORE_THEMES;
        if (shouldShowAd() && interstitialLoader != null && interstitialLoader.isLoaded()) {
            adPending = true;
            userAction = UserAction.MORE_THEMES_INTERSTITIAL;
            actionLiveData.postValue(userAction);

        } else if (shouldShowAd() && nativeFullscreenAd != null && nativeFullscreenAd.isLoaded()) {
            adPending = true;
            userAction = UserAction.MORE_THEMES_NATIVE_FS;
            actionLiveData.postValue(userAction);

        } else {
            adPending = false;
            actionLiveData.postValue(userAction);
        }
        firstLaunch = false;
    }

    void openPremiumApp() {
        userAction = UserAction.PREMIUM_APP;
        adPending = false;

        actionLiveData.postValue(userAction);
        firstLaunch = false;
    }

    void openSettings() {
        userAction = UserAction.SETTINGS;
        adPending = false;

        actionLiveData.postValue(userAction);
        firstLaunch = false;
    }

    public void openWallpaperDetail(Activity activity) {
        openWallpaperDetail(activity, true);
    }

    /**
     * Same flow as openLiveWallpaperDetail, posting the wallpaper detail actions.
     */
    public void openWallpaperDetail(Activity activity, boolean isInterstitialAllowed) {
        ThemeSettings.setClickSetWallpaper(getApplication());
        firstLaunch = false;

        if (isInterstitialAllowed && shouldShowAd()) {
            FsAdConfig homeBtnClickAdConfig = AdConfigHelper.getAdConfig().getHomeBtnClickAdConfig();
            if (homeBtnClickAdConfig != null && homeBtnClickAdConfig.showAd(activity)) {
                if (adsLoader.isInterstitialReady()) {
                    UserSettings.init(activity);
                    userAction = UserAction.WALLPAPER_DETAIL_INTERSTITIAL;
                    actionLiveData.postValue(userAction);
                    return;

                } else if (!adsLoader.isInterstitialLoading()) {
                    UserSettings.init(activity);
                    adsLoader.loadInterstitial();
                }
            }
        }

        userAction = UserAction.WALLPAPER_DETAIL;
        actionLiveData.postValue(userAction);
    }

    /**
     * Posts the detail-and-apply action with no ad check and leaves firstLaunch unchanged.
     */
    public void applyKeyboardDetail() {
        ThemeSettings.setClickSetKeyboard(getApplication());
        userAction = UserAction.KEYBOARD_DETAIL_AND_APPLY;
        adPending = false;

        actionLiveData.postValue(userAction);
    }

    /**
     * The read flag is set only after RefCatcher has processed the referrer. A setup error or an
     * exception leaves it unset, so the next call connects again.
     */
    public void readInstallReferrer() {
        Context context = getApplication();
        if (ThemeSettings.isInstallReferrerRead(context)) {
            return;
        }

        final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                String error = "";
                boolean isSuccess = false;

                // Turns the setup code into a label for the warning log. OK is the only code that
                // goes on to read the referrer, and any unlisted code leaves the label empty.
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        isSuccess = true;
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        error = "FEATURE_NOT_SUPPORTED";
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        error = "SERVICE_UNAVAILABLE";
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR:
                        error = "DEVELOPER_ERROR";
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED:
                        error = "SERVICE_DISCONNECTED";
                        break;
                }

                if (isSuccess) {
                    try {
                        ReferrerDetails response = referrerClient.getInstallReferrer();

                        final String installReferrer = response.getInstallReferrer();
                        Log.i(TAG, "installReferrer " + installReferrer);

                        RefCatcher refCatcher = new RefCatcher();
                        refCatcher.processReferrer(context, installReferrer);

                        ThemeSettings.setInstallReferrerRead(context);

                    } catch (Exception e) {
                        Log.e(TAG, "readInstallReferrer", e);
                        FirebaseHelper.logException(e);
                    }

                } else {
                    Log.w(TAG, "onInstallReferrerSetupFinished - error code: " + error);
                }
                // Closes the connection after every setup result, success or failure, because this
                // client is used for a single read.
                referrerClient.endConnection();
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }

    public void refreshThemes() {
        // true forces a refresh. No scheduler is set here, so both callbacks run on whatever
        // thread the repository emits on.
        themesRepository.getThemes(true)
                .subscribe(
                        MainViewModel::onThemesLoaded,
                        this::onRefreshError);
    }

    /**
     * Requests each missing module in its own session, so a failed request for one does not stop
     * the other. Modules already installed are not requested.
     */
    public void installFeatureModules() {
        if (!isLibgdxInstalled()) {
            SplitInstallRequest request = SplitInstallRequest
                    .newBuilder()
                    .addModule("LibgdxModule")
                    .build();

            splitInstallManager.startInstall(request)
                    .addOnSuccessListener(MainViewModel::onLibgdxInstallStarted)
                    .addOnFailureListener(MainViewModel::onLibgdxInstallError);
        }

        if (!isResourcesInstalled()) {
            SplitInstallRequest request = SplitInstallRequest
                    .newBuilder()
                    .addModule("ResourcesModule")
                    .build();

            splitInstallManager.startInstall(request)
                    .addOnSuccessListener(MainViewModel::onResourcesInstallStarted)
                    .addOnFailureListener(MainViewModel::onResourcesInstallError);
        }
    }

    public void setFromBackground() {
        fromBackground = true;
    }

    public AdmobNativeLoader getNativeLoader() {
        return MainAdsLoader.getInstance(getApplication()).getNativeLoader();
    }

    public LiveData getActionLiveData() {
        return actionLiveData;
    }

    public AdmobNativeBufferedLoader getNativeBufferedLoader() {
        return MainAdsLoader.getInstance(getApplication()).getNativeLoader();
    }

    public LiveData getLoadingState() {
        return loadingState;
    }

    public boolean isNativeLoaded() {
        return adsLoader.getNativeFullscreenAd().isLoaded();
    }

    /**
     * Must run before openKeyboardThemes and openMoreThemes can post ad variants, since it fills
     * interstitialLoader and nativeFullscreenAd. It also sets firstLaunch back to true, so after
     * setFromBackground the next themes tap shows no ad.
     */
    public void initAds() {
        adsLoader.init();

        interstitialLoader = adsLoader.getInterstitialLoader();
        nativeFullscreenAd = adsLoader.getNativeFullscreenAd();

        actionLiveData.addSource(interstitialLoader.getStatusLiveData(), adStatusObserver);
        actionLiveData.addSource(nativeFullscreenAd.getStatusLiveData(), adStatusObserver);

        firstLaunch = true;
        adsLoaded = true;
    }

    public boolean isNativeReady() {
        return adsLoader.getNativeLoader().hasAd();
    }

    public boolean isAdsLoaded() {
        return adsLoaded;
    }

    public boolean isLibgdxInstalled() {
        return splitInstallManager.getInstalledModules().contains("LibgdxModule");
    }

    public boolean isResourcesInstalled() {
        return splitInstallManager.getInstalledModules().contains("ResourcesModule");
    }

    /**
     * Decisions posted on actionLiveData. Each posted _INTERSTITIAL or _NATIVE_FS value follows a
     * check that the matching ad was ready.
     */
    public enum UserAction {
        MAIN, KEYBOARD_DETAIL, KEYBOARD_DETAIL_INTERSTITIAL, KEYBOARD_DETAIL_NATIVE_FS,
        KEYBOARD_DETAIL_AND_APPLY, WALLPAPER_DETAIL, WALLPAPER_DETAIL_INTERSTITIAL,
        WALLPAPER_DETAIL_NATIVE_FS, MORE_THEMES, MORE_THEMES_INTERSTITIAL, MORE_THEMES_NATIVE_FS,
        PREMIUM_APP, MY_DATA, SETTINGS, HELP, BEST_LIVE_WALLPAPER_DETAIL, KEYBOARD_THEMES,
        BEST_LIVE_WALLPAPER_DETAIL_INTERSTITIAL, KEYBOARD_THEMES_INTERSTITIAL,
    }
}
