/*
 * Drives the launcher activity from its first frame to the home screen. Startup waits for one of
 * three things: a consent answer from the User Messaging Platform, a geolocation result placing
 * the user outside the EU, or a 5-second timeout. Whichever comes first runs initAfterConsent,
 * which fetches remote config, initializes Mobile Ads and analytics, and calls startApp. startApp
 * polls ad readiness on a background thread while a Lottie splash shows progress, then on the main
 * thread shows a startup ad or goes straight to setupHomeScreen. Shared flags such as
 * consentFlowDone, remoteConfigReady, mobileAdsReady, splashFinished and startupPending coordinate
 * these asynchronous paths, and onResume finishes any setup left pending while another screen was
 * in front.
 */
package com.privolor.keyboard.theme.supercolor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager2.widget.ViewPager2;

import com.airbnb.lottie.LottieAnimationView;
import com.facebook.applinks.AppLinkData;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;
import com.jakewharton.rxbinding2.view.RxView;
import com.mbridge.msdk.out.MBridgeSDKFactory;
import com.singular.sdk.Singular;
import com.squareup.otto.Subscribe;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.ObservableSubscribeProxy;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.vungle.ads.VunglePrivacySettings;
import com.privolor.keyboard.InstalledAppRepository;
import com.privolor.keyboard.data.ConfigManager;
import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.data.GeoLocationResponse;
import com.privolor.keyboard.data.WallpapersListRequest;
import com.privolor.keyboard.http.GeolocationApi;
import com.privolor.keyboard.http.WThemeApi;
import com.privolor.keyboard.settings.UserSettings;
import com.privolor.keyboard.theme.GlobalEventBus;
import com.privolor.keyboard.theme.TimeCooldownUtil;
import com.privolor.keyboard.theme.receiver.DailyReceiver;
import com.privolor.keyboard.theme.supercolor.ads.AdConfigHelper;
import com.privolor.keyboard.theme.supercolor.ads.AdmobAppOpenLoader;
import com.privolor.keyboard.theme.supercolor.ads.AdmobNativePresenter;
import com.privolor.keyboard.theme.supercolor.ads.MainAdsLoader;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResult;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResultAdmobUnified;
import com.privolor.keyboard.theme.supercolor.ads.NativeFullscreenAd;
import com.privolor.keyboard.theme.supercolor.ads.OnboardingConfigHelper;
import com.privolor.keyboard.theme.supercolor.ads.SplitNativeFullscreenStartAndFill;
import com.privolor.keyboard.theme.supercolor.callscreen.CallScreenDownloadHelper;
import com.privolor.keyboard.theme.supercolor.callscreen.CallerSettings;
import com.privolor.keyboard.theme.supercolor.callscreen.CallscreensCarouselActivity;
import com.privolor.keyboard.theme.supercolor.callscreen.PermissionHelper;
import com.privolor.keyboard.theme.supercolor.customization.CustomizationActivity;
import com.privolor.keyboard.theme.supercolor.customization.ForgotApplyKeyboardBSD;
import com.privolor.keyboard.theme.supercolor.help.HelpActivity;
import com.privolor.keyboard.theme.supercolor.helper.AppContentHelper;
import com.privolor.keyboard.theme.supercolor.helper.AppLinkHolder;
import com.privolor.keyboard.theme.supercolor.helper.FirebaseEventsHelper;
import com.privolor.keyboard.theme.supercolor.helper.ThemeUtils;
import com.privolor.keyboard.theme.supercolor.helper.stats.SessionStats;
import com.privolor.keyboard.theme.supercolor.introviewpager.IntroViewPagerAdapter;
import com.privolor.keyboard.theme.supercolor.language.LanguageActivity;
import com.privolor.keyboard.theme.supercolor.lottie.LottieButtonHelper;
import com.privolor.keyboard.theme.supercolor.morethemes.MoreThemesActivity;
import com.privolor.keyboard.theme.supercolor.premiumapp.PremiumAppDetailBSD;
import com.privolor.keyboard.theme.supercolor.reward.RewardsViewModel;
import com.privolor.keyboard.theme.supercolor.settings.AppSettings;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettingsActivity;
import com.privolor.keyboard.theme.supercolor.splittest.Split02Chests;
import com.privolor.keyboard.theme.supercolor.splittest.Split08;
import com.privolor.keyboard.theme.supercolor.splittest.Split10;
import com.privolor.keyboard.theme.supercolor.splittest.SplitHome;
import com.privolor.keyboard.theme.supercolor.splittest.SplitPopupExit;
import com.privolor.keyboard.theme.supercolor.splittest.SplitPremiumAppScreen;
import com.privolor.keyboard.theme.supercolor.test.MainControlPanel;
import com.privolor.keyboard.theme.supercolor.wallpaper.ForgotApplyWallpaperBSD;
import com.privolor.keyboard.theme.supercolor.wallpaper.WallpaperActivity;
import com.privolor.keyboard.theme.ui.combo.ComboThemePickerBSD;
import com.privolor.keyboard.theme.supercolor.wavenotifications.WaveNotificationDialog;
import com.privolor.keyboard.theme.supercolor.wavenotifications.WaveNotificationsHelper;
import com.privolor.keyboard.theme.supercolor.wavenotifications.local.LocalNotificationsHelper;
import com.privolor.keyboard.theme.supercolor.wavenotifications.model.WaveNotification;
import com.privolor.keyboard.theme.ui.view.LoadingDialog;
import com.privolor.keyboard.theme.utils.Constants;
import com.privolor.keyboard.theme.utils.FirebaseHelper;
import com.privolor.keyboard.theme.utils.Funnies;
import com.privolor.keyboard.theme.utils.GDPRHelper;
import com.privolor.keyboard.theme.utils.StringUtils;
import com.privolor.keyboard.theme.utils.Utils;
import com.privolor.keyboard.ui.SoftKeyboardManager;
import com.privolor.livewallpaper.WallpaperPlaybackManager;
import com.privolor.livewallpaper.data.AppAttrib;
import com.privolor.livewallpaper.data.WallpapersRepository;
import com.privolor.livewallpaper.reward.RewardSettings;
import com.privolor.livewallpaper.util.AppState;
import com.privolor.livewallpaper.util.Config;
import com.privolor.livewallpaper.util.Utility;
import com.yariksoffice.lingver.Lingver;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Most state is touched only on the main thread. The exceptions are splashProgress,
 * firstAdLoadedTime, loadingEndTime, splashFinished and splashFinishing, which the polling thread
 * started by startApp writes, and the rating notification, which runs on the Timer thread.
 */
public class Main extends AppCompatActivity {

    private static final String TAG = "Main";
    /**
     * Remote config key whose value onRemoteConfigReady writes to the log.
     */
    private static final String SPLIT_VARIANT_KEY = "split_variant";
    /**
     * First-session launches use the f_ trace names, so their remote config and Mobile Ads
     * start-up times are recorded apart from later sessions. initMobileAds and
     * processBootstrapRemoteConfig pick the name through SessionStats.isFirstSession.
     */
    private static final String TRACE_ADMOB_INIT = "mobile_ads_init";
    private static final String TRACE_FIREBASE_REMOTE_CONFIG = "remote_config";
    private static final String TRACE_FIRSTSESS_ADMOB_INIT = "f_mobile_ads_init";
    private static final String TRACE_FIRSTSESS_FIREBASE_REMOTE_CONFIG = "f_remote_config";

    /**
     * isDebounced ignores a home button tap that comes less than this many seconds (2000 ms) after
     * the last accepted tap.
     */
    private static final int DEBOUNCE_TIME_SECONDS = 2;
    /**
     * onSplashAnimationUpdate shows a new random line once more than 2400 ms have passed since the
     * last one, so a new line appears about every 2.4 s while the splash runs.
     */
    private static final long FUNNY_TEXT_INTERVAL_MILLIS = 2400L;
    /**
     * onLogoTapped opens the control panel on the seventh tap of the main icon and then starts
     * counting from zero again.
     */
    private static final int LOGO_TAP_COUNT_TRIGGER = 7;
    /**
     * Notification channel created on Android 8 and later before the one-time rating notification
     * is posted.
     */
    private static final String RATING_CHANNEL_ID = "rating";

    /**
     * Request codes matched in onActivityResult. The interstitial code marks startup as pending,
     * the language code sets languageChanged, and the two live wallpaper codes record which
     * wallpaper slot was set.
     */
    private static final int REQUEST_CODE_SHOW_INTERSTITIAL = 100;
    private static final int REQUEST_CODE_CHANGE_LANGUAGE = 107;
    private static final int REQUEST_LIVE_WALLPAPER_DEFAULT = 1234;
    private static final int REQUEST_LIVE_WALLPAPER_ALTERNATE = 4321;
    /**
     * Passed when the overlay settings screen is launched. onActivityResult has no branch for it;
     * the return is followed through requestPermissionAndContinue instead.
     */
    private static final int REQUEST_OVERLAY_PERMISSION = 9797;

    /**
     * Values for the label parameter of the home_button_click event logged at the end of
     * onHomeButtonClick.
     */
    private static final String HOME_BUTTON_LABEL_CALL_SCREENS = "callscreens";
    private static final String HOME_BUTTON_LABEL_LIVE_WALLPAPERS = "live_wallpapers";
    private static final String HOME_BUTTON_LABEL_BEST_LIVE_WALLPAPERS = "best_live_wallpapers";
    private static final String HOME_BUTTON_LABEL_KEYBOARD_THEMES = "keyboard_themes";
    private static final String HOME_BUTTON_LABEL_KEYBOARDS = "keyboards";
    private static final String HOME_BUTTON_LABEL_PREMIUM_APP = "premium_app";
    private static final String HOME_BUTTON_LABEL_DAILY_REWARDS = "daily_reward";

    /**
     * Static values shared with other screens. appVersionCode is filled from the package info in
     * onCreate, and eventQueue is replaced with a new ConcurrentLinkedQueue on every onCreate.
     */
    public static String appVersionCode = "";
    public static Queue eventQueue;
    /**
     * Label of the last home action started, such as set_keyboard or rate_theme. Each start method
     * overwrites it before logging.
     */
    public static String lastButtonLabel = "";
    /**
     * Tracker used by sendButtonEvent; while it is null every button event is dropped without
     * error.
     */
    public static Tracker analyticsTracker;

    /**
     * Startup fullscreen native ad taken from NativeFullscreenAd.startupInstance in onCreate.
     * startApp and onResume try it before the interstitial and the app-open ad.
     */
    private NativeFullscreenAd startupFullscreenAd;
    /**
     * Set when startApp reaches its startup ad choice while the activity is paused. onResume then
     * clears it and makes the same choice once the user is back.
     */
    private boolean interstitialPending;
    /**
     * Wall-clock start of the remote config fetch, used to report the fetch time in whole seconds.
     */
    private long remoteConfigStartTime;
    private GDPRHelper gdprHelper;
    public String setWallpaperLabel;
    private CallScreenDownloadHelper callScreenDownloadHelper;
    private int logoTapCount;
    private long elapsedSinceSplashStart;
    /**
     * Becomes true once startApp finishes waiting for ads, or at once when there is no network.
     * Until then native ads are not shown and back presses are ignored.
     */
    private boolean splashFinished;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * True while the home screen still needs setting up after an ad or another screen returns.
     * onResume and onStart check it, and onResume clears it once setupHomeScreen runs.
     */
    private boolean startupPending;
    private FirebaseEventsHelper firebaseEventsHelper;
    /**
     * Set when LanguageActivity returns; onResume then shows the home native ad unless onboarding
     * is still due.
     */
    private boolean languageChanged;
    public String referrerFbAd;
    /**
     * remoteConfigReady and mobileAdsReady are set by their completion callbacks. displayAd needs
     * both, and whichever callback runs second starts the home and onboarding ad loads.
     */
    private boolean remoteConfigReady;
    private boolean mobileAdsReady;
    /**
     * Set by displayNativeAd on the first usable result. After that, displayAd stops logging where
     * the ad came from, and onStart refreshes the ad even when onboarding is pending.
     */
    private boolean adDisplayed;
    private Toolbar toolbar;
    /**
     * True when onCreate got a saved state bundle. The startup poll then stops waiting for ads
     * once its 4-second minimum has passed.
     */
    private boolean restoredFromState;
    private ViewGroup callScreenContainer;
    private boolean logoAnimRepeated;
    private Button csaButton;
    /**
     * Once finishSplashLoading sets this, onSplashAnimationUpdate stops computing progress from
     * elapsed time and mirrors the Lottie progress instead.
     */
    private boolean splashFinishing;
    /**
     * One-day cooldown stored under one_day_after; onCreate resets it whenever it has expired.
     */
    private TimeCooldownUtil oneDayCooldown;
    /**
     * Start of the progress animation, set in its onAnimationStart. It stays zero until then,
     * which makes onSplashAnimationUpdate skip frames.
     */
    private long splashStartTime;
    private long lastFunnyTextTime;
    private long lastTapTime;
    /**
     * loadingStartTime is taken when the consent check starts and loadingEndTime when the splash
     * ends; logProfiling prints the difference.
     */
    private long loadingStartTime;
    private long appStartTime;
    private long loadingEndTime;
    /**
     * Marks that the next wallpaper screen opened by openWallpaperActivity or
     * startBestLiveWallpaperDetail should consume a reward and carry extra_reward_action. Both
     * methods clear it afterwards.
     */
    private boolean rewardActionPending;
    private boolean wallpaperSetSuccess;
    /**
     * Highlight sweep on the daily reward button. startDailyRewardAnimation builds it once, and
     * later starts and stops reuse it.
     */
    private AnimatorSet dailyRewardAnimator;
    /**
     * processDeepLink pushes deep link data here. As a PublishSubject it reaches only subscribers
     * present at that moment.
     */
    private PublishSubject<Object> appLinkSubject;
    /**
     * Receives every config from onConfigAvailable. A BehaviorSubject hands the latest one to
     * subscribers that arrive later.
     */
    private BehaviorSubject<ConfigResponse> configSubject;
    /**
     * Subscription for the native ad being shown. displayAd replaces it, and disposes it when the
     * click limit clears the slot.
     */
    private Disposable adDisposable;
    private LoadingDialog loadingDialog;
    /**
     * UMP consent state, requested in initConsent and read again in onConsentInfoUpdated.
     */
    private ConsentInformation consentInformation;
    private SharedPreferences deeplinkPrefs;
    private SharedPreferences.OnSharedPreferenceChangeListener deeplinkPrefsListener;
    /**
     * Set when the UMP consent info answer arrives. After that, the geolocation path and the
     * 5-second timeout no longer start the app themselves.
     */
    private boolean consentChecked;
    /**
     * Performance trace around MobileAds.initialize, stopped in onMobileAdsInitialized.
     */
    Trace adsInitTrace;
    /**
     * Time the startup poll began, used for wait_ads_success_time_seconds.
     */
    long waitAdsStartTime;
    /**
     * Countdown started after a buffered native is shown; when it ends, the next interstitial may
     * be loaded. onPause cancels it.
     */
    private CountDownTimer interstitialTimer;
    /**
     * Onboarding pager adapter; a non-null value means setupOnboarding already ran for this
     * activity instance.
     */
    private IntroViewPagerAdapter introAdapter;
    private SplitInstallManager splitInstallManager;
    private MainViewModel mainViewModel;
    private RewardsViewModel rewardsViewModel;

    private View loadingOverlay;
    private View staticLoadingView;
    private View rewardGroup;
    private View rewardBadge;
    private TextView setKeyboardButton;
    private TextView setWallpaperButton;
    private TextView setLiveWallpaperButton;
    private TextView setKeyboardThemeButton;
    private View callScreensButton;
    private TextView moreThemesButton;
    private View moreThemesParent;
    private TextView csaSettingsButton;
    private View dailyRewardButton;
    private View bestThemeParent;
    private TextView bestThemeText;
    private View bestThemeAdLogo;
    private View slot3AdLogo;
    private ImageView mainIcon;
    private ImageView dailyRewardHighlight;
    private LottieAnimationView splashAnimation;
    private LottieAnimationView splashProgressAnimation;
    private TextView funnyProgressText;
    private TextView progressText;
    private View nativeMaxHeightView;
    private ViewGroup nativeAdContainer;
    private ViewGroup nativeBottomContainer;
    private TextView debugSplitVariantText;
    private ViewPager2 onboardingPager;
    private TabLayout onboardingTabs;
    private View onboardingContainer;
    private TextView onboardingTitle;
    private TextView onboardingNextText;

    /**
     * Seconds waited so far in the startup poll, counted in 0.5 steps by the background thread in
     * startApp.
     */
    private float splashProgress = 0.0F;
    /**
     * Posts UI work from background callbacks, such as the polling thread and Rx observers, to the
     * main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The timer and its task show the rating notification once, 600000 ms (ten minutes) after
     * onCreate, on the timer's own thread. onDestroy cancels it.
     */
    Timer timer = new Timer();
    TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            showRatingNotification();
        }
    };
    /**
     * Set by setupHomeScreen when the stored config names a paired live wallpaper.
     */
    public boolean hasLiveWallpaper = false;
    /**
     * Holds the network and geolocation subscriptions. onDestroy disposes them so no callback
     * reaches a destroyed activity.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Each flag is set by getAndSet(true). Only the first call of loadHomeAdsOnce or
     * loadOnboardingAdsOnce starts its load, even when both the ads callback and the remote config
     * callback reach it.
     */
    private final AtomicBoolean homeAdsStarted = new AtomicBoolean(false);
    private final AtomicBoolean onboardingAdsStarted = new AtomicBoolean(false);
    /**
     * Becomes true when one of the consent paths has started the app, so the other paths do
     * nothing; see initConsent.
     */
    private boolean consentFlowDone = false;
    /**
     * Set by initAnalyticsAndCrashlytics. handleGoogleInstallDeeplink sends the deep link event
     * itself only after this is true.
     */
    private boolean analyticsInitialized = false;
    /**
     * Deep link type and live wallpaper short name from the install referrer. They are held until
     * sendAdsDeeplinkEvent reports them once and clears them.
     */
    private String pendingDeeplinkType = null;
    private String pendingDeeplinkShortName = null;
    /**
     * Time the startup poll stopped early because ads were ready or waiting was skipped; -1 means
     * the wait ran out.
     */
    long firstAdLoadedTime = -1L;
    /**
     * Guards startApp, so a second consent path cannot start a second poll.
     */
    boolean appStarted = false;
    /**
     * Last page the onboarding pager reported; refreshLocalizedStrings updates the title only
     * while it is 0.
     */
    private int onboardingPage = 0;

    View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openKeyboardDownloadPage(Main.this);
        }
    };

    private final View.OnClickListener homeButtonClickListener = view -> onHomeButtonClick(view);

    /**
     * Shows or hides the view with id loadingOverlay as MainViewModel's loading state changes. A
     * null value counts as not loading, and the change is posted to the main thread.
     */
    private final Observer<Boolean> loadingObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean loading) {
            int visibility = (loading == null ? Boolean.FALSE : loading) ? View.VISIBLE : View.GONE;
            LinearLayout loadingOverlayLayout = findViewById(R.id.loadingOverlay);
            mainHandler.post(() -> loadingOverlayLayout.setVisibility(visibility));
        }
    };

    private final Observer<MainViewModel.UserAction> userActionObserver = action -> onUserAction(action);

    /**
     * Shared by the animated call screen and the csa button. With deeplink type cs these views
     * lead to the premium app; otherwise the tap is logged and the call screen carousel opens.
     */
    private final View.OnClickListener csaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (ThemeSettings.getDeeplinkType(Main.this).equals("cs")) {
                startFreePremiumKeyboard();
                return;
            }
            sendButtonEvent("button_click", "csa_settings", ThemeUtils.getShortName());
            Bundle bundle = new Bundle();
            bundle.putString("label", "csa_settings");
            getFirebaseAnalytics(Main.this).logEvent("buttonClick", bundle);
            openCallScreenThemes();
        }
    };

    /**
     * Each runs after a Lottie button's click animation finishes, so the screen opens only once
     * the animation has played.
     */
    private final LottieButtonHelper.OnClickAnimationFinishListener setKeyboardAnimationListener =
            () -> startSetKeyboard();
    private final LottieButtonHelper.OnClickAnimationFinishListener setWallpaperAnimationListener =
            this::startSetWallpaper;
    private final LottieButtonHelper.OnClickAnimationFinishListener moreThemesAnimationListener =
            () -> startMoreThemes();
    private final LottieButtonHelper.OnClickAnimationFinishListener bestThemeAnimationListener =
            () -> startFreePremiumKeyboard();
    private final LottieButtonHelper.OnClickAnimationStartListener clickAnimationStartListener =
            new MainClickListener(this);

    /**
     * Receives dynamic feature module install updates; the handler only logs them.
     */
    private final SplitInstallStateUpdatedListener splitInstallListener =
            state -> onModuleInstallStateChanged(state);

    /**
     * Buttons are disabled first, so taps made while the activity is finishing start nothing.
     */
    private void exitApp() {
        disableMainButtons();
        finish();
    }

    /**
     * Only changes to the deeplink key are handled; other keys in the same preferences file are
     * ignored.
     */
    private void onDeeplinkPrefChanged(SharedPreferences sharedPreferences, String key) {
        if ("deeplink".equals(key)) {
            processDeferredDeeplink(sharedPreferences);
        }
    }

    /**
     * The animation is built once: an 800 ms sweep of the highlight from -800 to 800 px, then a
     * 1000 ms hold at -1000 px, off the button. The set's 1000 ms start delay applies on every
     * start, so with the repeater each cycle lasts about 2800 ms. Listeners are cleared before a
     * fresh repeater is added, because updateRewardBadge can call this on every resume and stacked
     * repeaters would each restart the set.
     */
    private void startDailyRewardAnimation() {
        if (dailyRewardAnimator == null) {
            dailyRewardHighlight.setImageResource(R.drawable.overlay_hint);
            dailyRewardHighlight.setTranslationX(-1000.0F);
            ObjectAnimator sweep = ObjectAnimator.ofFloat(dailyRewardHighlight, View.TRANSLATION_X, -800.0F, 800.0F);
            sweep.setDuration(800L);
            sweep.setRepeatMode(ValueAnimator.RESTART);
            ObjectAnimator pause = ObjectAnimator.ofFloat(dailyRewardHighlight, View.TRANSLATION_X, -1000.0F, -1000.0F);
            pause.setDuration(1000L);
            pause.setRepeatMode(ValueAnimator.RESTART);

            dailyRewardAnimator = new AnimatorSet();
            dailyRewardAnimator.setStartDelay(1000L);
            dailyRewardAnimator.playSequentially(sweep, pause);
        }
        dailyRewardAnimator.removeAllListeners();
        dailyRewardAnimator.addListener(new AnimatorSetRepeater(dailyRewardAnimator));
        dailyRewardAnimator.start();
    }

    /**
     * Picks a string resource id from Funnies.texts, each with equal chance, and posts the text
     * change to the main thread.
     */
    private void showRandomFunnyText() {
        Random random = new Random();
        int[] texts = Funnies.texts;
        int funnyText = texts[random.nextInt(texts.length)];
        mainHandler.post(() -> setFunnyProgressValue(funnyText));
    }

    /**
     * Looks up the device location once: the call is skipped offline and after a previous result
     * was stored. A result goes to onGeolocationResponse. Errors are only printed, which leaves
     * the consent answer or the 5-second timeout to start the app.
     */
    private void fetchGeolocation() {
        if (!Utility.isNetworkAvailable(this)) {
            return;
        }

        if (GDPRHelper.isGeolocalizationFinished(this)) {
            return;
        }

        Observable<GeoLocationResponse> proIpResponse =
                GeolocationApi.create(GeolocationApi.ProIpApi.class)
                        .getGeolocation("YOUR_PROIP_API_KEY", "YOUR_PROIP_ACCOUNT_ID");
        disposables.add(
                proIpResponse
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(geoLocationResponse -> onGeolocationResponse(geoLocationResponse),
                                Throwable::printStackTrace));
    }

    /**
     * Called when fetchAndActivate completes, whether it succeeded or failed, so startup goes on
     * with defaults or cached values after a failed fetch. Time is reported in whole seconds for
     * first sessions only; for example, 2900 ms gives 2.
     */
    private void onRemoteConfigFetched(Trace trace, Task task) {
        trace.stop();
        int timeSeconds = (int) (System.currentTimeMillis() - remoteConfigStartTime) / 1000;
        if (SessionStats.isFirstSession(this)) {
            Bundle bundle = new Bundle();
            bundle.putInt("value", timeSeconds);
            FirebaseAnalytics.getInstance(this).logEvent("remote_config_init_time_seconds", bundle);
        }
        onRemoteConfigReady();
    }

    /**
     * Clamps to 0..100 before posting, so 130 shows as 100% and -5 as 0%.
     */
    private void setProgressPercent(int percent) {
        if (percent < 0) {
            percent = 0;
        }
        if (percent > 100) {
            percent = 100;
        }
        final int percentFinal = percent;
        mainHandler.post(() -> setProgressText(percentFinal));
    }

    /**
     * Creates the helper on first use and returns the same instance afterwards.
     */
    private FirebaseEventsHelper getFirebaseEventsHelper(Context ctx) {
        if (firebaseEventsHelper == null) {
            firebaseEventsHelper = new FirebaseEventsHelper(ctx);
        }
        return firebaseEventsHelper;
    }

    private void onLogoClick(View view) {
        onLogoTapped();
    }

    /**
     * The title no_title acts as a marker meaning the dialog shows a message only.
     */
    private void showSimpleDialog(String title, String message, String positiveBtn) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (!title.equals("no_title")) {
            builder.setTitle(title);
        }
        builder.setMessage(message);

        builder.setPositiveButton(
                positiveBtn,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    /**
     * Chooses between the app-open ad and the interstitial for startup. With no app-open startup
     * unit configured the answer is false. Otherwise it is true in a first session and, in later
     * sessions, only when onboarding ads are not fullscreen. The startup poll calls this on every
     * pass, so a change in these values during the wait switches which ad is awaited.
     */
    private boolean shouldShowStartupAd() {
        String adAdmobAppOpen = getString(R.string.admob_app_open_startup);
        boolean isOnboardingAdsFullscreen = AdConfigHelper.isOnboardingAdsFullscreen();
        boolean isFirstSession = SessionStats.isFirstSession(getApplication());

        if (adAdmobAppOpen == null || adAdmobAppOpen.isEmpty()) {
            return false;
        }

        if (isFirstSession) {
            return true;
        }

        return !isOnboardingAdsFullscreen;
    }

    /**
     * Caches the analytics instance from the first context passed in.
     */
    private FirebaseAnalytics getFirebaseAnalytics(Context context) {
        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        }
        return firebaseAnalytics;
    }

    /**
     * The click event is ignored. initViews throttles the drawer button to one opening per second.
     */
    private void showDrawer(Object event) {
        new DrawerBSD().show(getSupportFragmentManager(), "DrawerBSD");
    }

    /**
     * OK opens this app's store page through a market: URL. Both buttons log a buttonClick event
     * with their own action.
     */
    private static void showRateDialog(Context context) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(context)
                        .setTitle(R.string.rateapp)
                        .setMessage(R.string.ifyoulike);

        builder.setPositiveButton(
                R.string.text_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openUrl(context, "market://details?id=" + ThemeUtils.getAppPackageName());
                        Bundle bundle = new Bundle();
                        bundle.putString("action", "rate_theme_ok");
                        FirebaseAnalytics.getInstance(context).logEvent("buttonClick", bundle);
                    }
                });
        builder.setNegativeButton(
                R.string.nothanks,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        Bundle bundle = new Bundle();
                        bundle.putString("action", "rate_theme_cancel");
                        FirebaseAnalytics.getInstance(context).logEvent("buttonClick", bundle);
                    }
                });
        builder.create().show();
    }

    /**
     * Tries the main keyboard package first and the generic one second. A null result means
     * neither has a launchable activity.
     */
    private static Intent getWaveKeyboardLaunchIntent(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(Constants.KEYBOARD_PACKAGE_NAME);
        if (intent == null) {
            intent = context.getPackageManager().getLaunchIntentForPackage(Constants.KEYBOARD_PACKAGE_NAME_GENERIC);
        }
        return intent;
    }

    /**
     * Page index 2 is the last of the three pages handled in setupOnboarding. On that page, the
     * home native ad is shown and the onboarding container slides left by the screen width in 150
     * ms before being hidden. On earlier pages the pager simply moves on by one.
     */
    private void onOnboardingNextClick(View view) {
        if (onboardingPager.getCurrentItem() == 2) {
            displayAd();

            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            onboardingContainer.animate().translationX(-displayMetrics.widthPixels).setDuration(150L)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            onboardingContainer.setVisibility(View.GONE);
                        }
                    }).start();
        } else {
            onboardingPager.setCurrentItem(onboardingPager.getCurrentItem() + 1);
        }
    }

    /**
     * Stores the link's query parameters in ThemeSettings, logs them, and forwards the data on
     * appLinkSubject. Any exception inside is reported as a Deeplink error instead of reaching the
     * caller.
     */
    private void processDeepLink(AppLinkData appLinkData) {
        try {
            if (appLinkData == null) {
                Log.w(TAG, "processDeepLink - Empty data. Skipping.");
                return;
            }

            Log.d(TAG, "processDeepLink");
            // Clearing the intent makes later checks such as hasNotificationExtras and
            // hasRewardExtra see no intent, so the same launch is not handled again.
            setIntent(null);

            Uri targetUrl = appLinkData.getTargetUri();

            String keyboardApp = targetUrl.getQueryParameter("keyboardapp");
            ThemeSettings.setKeyboardApp(this, keyboardApp);

            String firstButton = targetUrl.getQueryParameter("firstbutton");
            ThemeSettings.setFirstButton(this, firstButton);

            ThemeSettings.setMainFeature(this, targetUrl.getQueryParameter("mainfeature"));

            String color = targetUrl.getQueryParameter("color");
            ThemeSettings.setColor(this, color);

            // Only a real color counts as a test link; an empty value or nocolor is skipped.
            if (StringUtils.isNotEmpty(color) && !"nocolor".equals(color)) {
                sendTestDeeplinkEvent();
                ThemeSettings.incrementTestDeeplinkCount(this);
            }

            Bundle bundle = new Bundle();
            bundle.putString("label", "lw");
            getFirebaseAnalytics(this).logEvent("Main_Feature_Set", bundle);

            FirebaseAnalytics.getInstance(this).setUserProperty("Ad_Type_KB_or_LW", firstButton);

            if (StringUtils.isNotEmpty(keyboardApp)) {
                Bundle keyboardBundle = new Bundle();
                keyboardBundle.putString("label", "keyboardapp");
                keyboardBundle.putString("App_Name", keyboardApp);
                getFirebaseAnalytics(this).logEvent("FB_Deep_Link", keyboardBundle);
            }

            // The referrer is URL-encoded as UTF-8 so it can be appended to other URLs; for
            // example, "ad 1" becomes "ad+1". If encoding fails, the raw value is kept.
            referrerFbAd = targetUrl.getQueryParameter("referrerfbad");
            if (StringUtils.isNotEmpty(referrerFbAd)) {
                try {
                    referrerFbAd = URLEncoder.encode(referrerFbAd, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            appLinkSubject.onNext(AppLinkHolder.from(appLinkData));
        } catch (Exception e) {
            FirebaseHelper.logException(new Exception("Deeplink error", e));
        }
    }

    /**
     * Sends an event hit through the static tracker; a null tracker turns the call into a no-op.
     */
    public static void sendButtonEvent(String category, String action, String label) {
        Tracker tracker = analyticsTracker;
        if (tracker == null) {
            return;
        }
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

    /**
     * Used as the app-open close callback, so the home screen appears after the ad is dismissed.
     */
    private void finishStartLoading() {
        hideStartLoading();
        setupHomeScreen();
    }

    /**
     * The screen actions open the detail screen straight away (case A); the popup actions show the
     * reminder sheet (case B). Unknown actions do nothing.
     */
    private void processLocalNotificationIntent(Intent intent) {
        String action = intent.getStringExtra("extra_local_notification_action");
        if ("action_open_set_wallpaper_screen".equals(action)) {
            sendNotificationEvent("Notification_Remind_Lw", "A");
            mainViewModel.openWallpaperDetail(this, false);
        } else if ("action_open_remind_lw_exit_popup".equals(action)) {
            sendNotificationEvent("Notification_Remind_Lw", "B");
            showWallpaperReminder(ForgotApplyWallpaperBSD.NextScreen.WALLPAPER_APPLY, "B", false);
        } else if ("action_open_set_keyboard_screen".equals(action)) {
            sendNotificationEvent("Notification_Remind_Kb", "A");
            mainViewModel.openKeyboardDetail(this, false);
        } else if ("action_open_remind_kb_exit_popup".equals(action)) {
            sendNotificationEvent("Notification_Remind_Kb", "B");
            showKeyboardReminder(ForgotApplyKeyboardBSD.NextScreen.KEYBOARD_DOWNLOAD, "B", false);
        }
    }

    /**
     * Only the presence of the extra matters, not its value.
     */
    private boolean hasSkipStartupAdExtra() {
        Intent intent = getIntent();
        if (intent == null) {
            return false;
        }
        return intent.hasExtra("extra_skip_startup_ad");
    }

    private void onDailyRewardClick(View v) {
        openDailyReward();
    }

    /**
     * Sets rewardActionPending before the wallpaper screen is requested, so openWallpaperActivity
     * consumes the reward. Clearing the intent afterwards makes the next onResume see no reward
     * extra, so it finishes the home setup instead of repeating this.
     */
    private void processRewardPopupIntent() {
        if (!hasRewardExtra()) {
            Log.d(TAG, "processRewardPopupIntent - not launched from reward. Skipping.");
            return;
        }
        Log.d(TAG, "processRewardPopupIntent");
        rewardActionPending = true;
        mainViewModel.openWallpaperDetail(this, false);
        setIntent(null);
        getFirebaseEventsHelper(this).sendRewardPopupEvent();
    }

    /**
     * Offline, a plain dialog asking for internet appears instead of the rating dialog.
     */
    private void onRateThemeClick(View v) {
        lastButtonLabel = "rate_theme";
        if (Utility.isNetworkAvailable(this)) {
            sendButtonEvent("button_click", "love_this_theme", ThemeUtils.getShortName());
            Bundle bundle = new Bundle();
            bundle.putString("label", "love_this_theme");
            getFirebaseAnalytics(this).logEvent("buttonClick", bundle);
            showRateDialog(this);
        } else {
            showSimpleDialog("no_title", getString(R.string.you_need_internet),
                    getString(R.string.text_ok));
        }
    }

    /**
     * Called from setupHomeScreen. Notification data takes precedence over a local notification
     * action. The call screen extra is removed before the screen opens, so a later setup does not
     * open it again.
     */
    private void processIntentExtras() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        if (hasNotificationExtras()) {
            if (intent.hasExtra("extra_notification_data")) {
                processWaveNotificationIntent(intent);
            } else if (intent.hasExtra("extra_local_notification_action")) {
                processLocalNotificationIntent(intent);
            }
        }

        if (intent.hasExtra("extra_open_call_screen_themes")) {
            intent.removeExtra("extra_open_call_screen_themes");
            openCallScreenThemes();
        }
    }

    /**
     * The referrer parameters are percent-encoded, so the whole referrer stays one query value of
     * the store URL. The store page opens before the Popup_Exit event is logged, and a logging
     * failure is only reported.
     */
    private void onExitDialogOk(DialogInterface dialog, int which) {
        openUrl(this, Constants.KEYBOARD_STORE_URL + "&referrer=utm_source%3D" + ThemeUtils.getAppPackageName()
                + "%26utm_medium%3Dkbt_dialog_exit%26utm_term%3Ddownload%252Bwave%252Bkeyboard%26shortName%3D"
                + ThemeUtils.getShortName());
        try {
            Bundle bundle = new Bundle();
            bundle.putString("type", "kb");
            bundle.putString("action", "click_ok");
            getFirebaseAnalytics(this).logEvent("Popup_Exit", bundle);
        } catch (Exception e) {
            Log.e(TAG, "sendFirebaseEvent", e);
            FirebaseHelper.logException(e);
        }
    }

    /**
     * Logs the click, then either opens an in-app screen or shows the notification dialog. For
     * app_screen notifications only the more_themes target opens anything; other targets do
     * nothing.
     */
    private void processWaveNotificationIntent(Intent intent) {
        WaveNotification notification = (WaveNotification) intent.getSerializableExtra("extra_notification_data");
        FirebaseAnalytics analytics = getFirebaseAnalytics(this);
        if (analytics == null) {
            Log.d(TAG, "processWaveNotificationsIntent - firebaseAnalytics null");
            FirebaseHelper.log(TAG, "processWaveNotificationsIntent - firebaseAnalytics null");
        } else {
            analytics.logEvent("Notification", WaveNotificationsHelper.buildEventBundle("click", notification));
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_notification_data", notification);

        // app screen notifications open the matching screen instead of the dialog
        if ("app_screen".equals(notification.kind)) {
            switch (notification.actionUrl) {
                case "more_themes":
                    startActivity(new Intent(this, MoreThemesActivity.class));
                    break;
                default:
                    break;
            }
            return;
        }

        // A fragment cannot be shown after the activity state has been saved, so the dialog is
        // skipped when the activity is destroyed or its state is saved.
        FragmentManager fm = getSupportFragmentManager();
        if (!isDestroyed() && !fm.isStateSaved()) {
            WaveNotificationDialog waveNotificationDialog = new WaveNotificationDialog();
            waveNotificationDialog.setArguments(bundle);
            waveNotificationDialog.show(fm, "WaveNotificationDialog");
        } else {
            Log.d(TAG, "processNotificationsIntent - activity destroyed. Skipping notification dialog.");
            FirebaseHelper.log(TAG, "processNotificationsIntent - activity destroyed. Skipping notification dialog.");
        }
    }

    /**
     * Starts the Mobile Ads SDK under a performance trace. onMobileAdsInitialized receives the
     * start time so it can report how long initialization took.
     */
    private void initMobileAds() {
        final long startTime = System.currentTimeMillis();
        String traceName = SessionStats.isFirstSession(getApplication())
                ? TRACE_FIRSTSESS_ADMOB_INIT : TRACE_ADMOB_INIT;
        adsInitTrace = FirebasePerformance.getInstance().newTrace(traceName);
        adsInitTrace.start();
        MobileAds.initialize(this, initializationStatus -> onMobileAdsInitialized(startTime, initializationStatus));
    }

    private void onExitDialogCancel(DialogInterface dialog, int which) {
        exitApp();
    }

    /**
     * True for either a server notification payload or a local reminder action. Such launches skip
     * the startup ad and the splash wait.
     */
    protected boolean hasNotificationExtras() {
        Intent intent = getIntent();
        if (intent == null) {
            return false;
        }
        return intent.hasExtra("extra_notification_data")
                || intent.hasExtra("extra_local_notification_action");
    }

    /**
     * TabLayoutMediator needs a configuration strategy; this one leaves each tab without text or
     * icon.
     */
    private static void configureTab(TabLayout.Tab tab, int position) {
    }

    /**
     * Runs on every resume when the Facebook SDK is enabled. Failures are reported as a Deeplink
     * error and do not stop the resume.
     */
    private void checkAppLinkData() {
        if (!Utility.isFacebookEnabled(this)) {
            return;
        }
        try {
            AppLinkData appLinkData = AppLinkData.createFromActivity(this);
            if (appLinkData != null) {
                processDeepLink(appLinkData);
            }
        } catch (Exception e) {
            FirebaseHelper.logException(new Exception("Deeplink error", e));
        }
    }

    /**
     * The presence of extra_reward_action marks a launch from the reward popup.
     */
    protected boolean hasRewardExtra() {
        Intent intent = getIntent();
        if (intent == null) {
            return false;
        }
        return intent.hasExtra("extra_reward_action");
    }

    /**
     * Drives the progress bar during the splash and does nothing until the animation's start sets
     * splashStartTime. Progress is elapsed time divided by splashMillis, capped at 1. With the
     * 8000 ms splash, 2000 ms gives 0.25, shown as 25%.
     */
    private void onSplashAnimationUpdate(long splashMillis, ValueAnimator animation) {
        if (splashFinishing) {
            // while finishing, the progress follows the animation itself
            setProgressPercent((int) Math.ceil(splashProgressAnimation.getProgress() * 100.0F));
            return;
        }

        if (splashStartTime <= 0L) {
            return;
        }

        long now = System.currentTimeMillis();
        elapsedSinceSplashStart = now - splashStartTime;

        if (now - lastFunnyTextTime > FUNNY_TEXT_INTERVAL_MILLIS) {
            lastFunnyTextTime = now;
            showRandomFunnyText();
        }

        float progressPercent = (float) elapsedSinceSplashStart / splashMillis;
        if (progressPercent > 1.0F) {
            progressPercent = 1.0F;
        }

        splashProgressAnimation.setProgress(progressPercent);
        setProgressPercent((int) (progressPercent * 100.0F));
    }

    /**
     * Reads the stored deferred deep link and ignores a missing or empty value. Parse and handling
     * errors are printed and do not propagate.
     */
    private void processDeferredDeeplink(SharedPreferences prefs) {
        if (prefs == null) {
            return;
        }

        String referrer = prefs.getString("deeplink", null);
        if (StringUtils.isEmpty(referrer)) {
            return;
        }

        Log.d(TAG, "Deep link retrieved: " + referrer);
        try {
            handleGoogleInstallDeeplink(Uri.parse(referrer));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which turns
     * the result to false.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        boolean installed;
        try {
            PackageManager packageManager = context.getPackageManager();
            installed = true;
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * REQUIRED and UNKNOWN statuses mark the user as a GDPR user. The privacy options requirement
     * decides whether resetting consent is enabled. The form is loaded only while no other path
     * has started the app.
     */
    private void onConsentInfoUpdated() {
        consentChecked = true;
        if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED
                || consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.UNKNOWN) {
            GDPRHelper.setGdprUser(this, true);
        }
        boolean resetConsentEnabled =
                consentInformation.getPrivacyOptionsRequirementStatus()
                        == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
        GDPRHelper.setResetConsentEnabled(this, resetConsentEnabled);

        if (!consentFlowDone) {
            loadConsentForm();
        }
    }

    /**
     * Does nothing until setupHomeScreen has bound rewardBadge. With the chests split off, the
     * reward group is hidden. With the daily reward split on, the group and badge are hidden, and
     * the highlight runs only when a reward exists and both set keyboard and set wallpaper were
     * clicked. Otherwise the group shows and the badge follows hasReward.
     */
    private void updateRewardBadge() {
        if (rewardBadge == null) {
            return;
        }
        if (!Split02Chests.getInstance().enabled) {
            rewardGroup.setVisibility(View.GONE);
            return;
        }
        boolean hasReward = RewardSettings.hasReward(this);
        if (Split08.getInstance().dailyRewardEnabled) {
            rewardGroup.setVisibility(View.GONE);
            rewardBadge.setVisibility(View.GONE);
            if (hasReward && ThemeSettings.isClickSetKeyboard(this) && ThemeSettings.isClickSetWallpaper(this)) {
                startDailyRewardAnimation();
            } else {
                stopDailyRewardAnimation();
            }
        } else {
            rewardGroup.setVisibility(View.VISIBLE);
            rewardBadge.setVisibility(!hasReward ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Only accepted taps move lastTapTime. With taps at 10000, 11500 and 12100 ms, the second is
     * ignored (1500 ms < 2000 ms). The third is accepted, because it comes 2100 ms after the
     * first.
     */
    private boolean isDebounced() {
        long now = System.currentTimeMillis();
        long sinceLast = now - lastTapTime;
        if (TimeUnit.SECONDS.toMillis(DEBOUNCE_TIME_SECONDS) > sinceLast) {
            return true;
        }
        lastTapTime = now;
        return false;
    }

    /**
     * A failed consent request still loads the form. The form's dismissal callback continues
     * startup, so an error does not block the app.
     */
    private void onConsentInfoFailed(FormError error) {
        Log.w(TAG, String.format("%s: %s", error.getErrorCode(), error.getMessage()));
        if (!consentFlowDone) {
            loadConsentForm();
        }
    }

    /**
     * Reads strings through a context built with the locale from Lingver, so labels follow the
     * in-app language even when the activity's own resources were not recreated. For kb and cs the
     * wallpaper and theme buttons swap titles; cs also puts keyboard themes in the best theme slot
     * and hides its ad logo. A null context is reported and leaves the labels unchanged.
     */
    private void refreshLocalizedStrings() {
        Configuration overrideConfiguration = new Configuration(getResources().getConfiguration());
        overrideConfiguration.setLocale(Lingver.getInstance().getLocale());
        Context localizedContext = createConfigurationContext(overrideConfiguration);

        if (localizedContext == null) {
            FirebaseHelper.log(TAG, "refreshStringsForCurrentLanguage > language > "
                    + Lingver.getInstance().getLocale().getLanguage());
            FirebaseHelper.logException(new IllegalStateException("localizedContext is null"));
            return;
        }

        if (onboardingPage == 0) {
            onboardingTitle.setText(localizedContext.getText(R.string.onboarding_page_1_title).toString());
            onboardingNextText.setText(localizedContext.getText(R.string.next).toString());
        }

        switch (ThemeSettings.getDeeplinkType(this)) {
            case "kb":
                setLiveWallpaperButton.setText(localizedContext.getText(R.string.wallpaper_themes).toString());
                setKeyboardThemeButton.setText(localizedContext.getText(R.string.best_live_wallpapers).toString());
                break;
            case "cs":
                setLiveWallpaperButton.setText(localizedContext.getText(R.string.wallpaper_themes).toString());
                setKeyboardThemeButton.setText(localizedContext.getText(R.string.best_live_wallpapers).toString());
                bestThemeText.setText(localizedContext.getText(R.string.keyboard_themes).toString());
                bestThemeAdLogo.setVisibility(View.GONE);
                csaSettingsButton.setText(localizedContext.getText(R.string.best_app_text).toString());
                break;
            default:
                setLiveWallpaperButton.setText(localizedContext.getText(R.string.best_live_wallpapers).toString());
                setKeyboardThemeButton.setText(localizedContext.getText(R.string.keyboard_themes).toString());
                moreThemesButton.setText(localizedContext.getText(R.string.more).toString());
                csaSettingsButton.setText(localizedContext.getText(R.string.call_screen_animations).toString());
                bestThemeText.setText(localizedContext.getText(R.string.best_app_text).toString());
                break;
        }
    }

    /**
     * True if either keyboard package is installed.
     */
    public static boolean isWaveKeyboardInstalled(Context context) {
        return isPackageInstalled(context, Constants.KEYBOARD_PACKAGE_NAME)
                || isPackageInstalled(context, Constants.KEYBOARD_PACKAGE_NAME_GENERIC);
    }

    private void onConsentTimeout() {
        // This proceeds only if no consent info answer came within 5,000 ms and no other path has
        // started the app. Because consentFlowDone is set here, a late answer only records the
        // GDPR flags and does not show the form.
        if (!consentChecked && !consentFlowDone) {
            consentFlowDone = true;
            hideStaticLoading();
            startSplashAnimation();
            initAfterConsent();
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses this activity instance when it is at the top. onNewIntent
     * then receives the new intent, which carries no extras, instead of a second Main being
     * created.
     */
    private void relaunchMain() {
        Intent intent = new Intent(this, Main.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Launches the keyboard app. For type local it adds this app's package as theme_name and a
     * random rid from 0 to 999. Any failure, including the lack of a launchable package, ends in
     * the catch, which logs it and starts nothing.
     */
    public static void jumpToWaveKeyboard(Context context, String intentType) {
        try {
            Intent intent = getWaveKeyboardLaunchIntent(context);
            intent.putExtra("intent_type", intentType);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (intentType.equals("local")) {
                intent.putExtra("theme_name", ThemeUtils.getAppPackageName());
                intent.putExtra("rid", String.valueOf(new Random().nextInt(1000)));
            }
            context.startActivity(intent);
        } catch (Exception e) {
            FirebaseHelper.logException(e);
            Log.e(TAG, "jumpWaveKeyboard", e);
        }
    }

    private void setFunnyProgressValue(int funnyText) {
        funnyProgressText.setText(funnyText);
    }

    /**
     * Reports the install-referrer deep link once, and only in the first session. Clearing the
     * pending fields stops the second of its two callers, initStartupServices and
     * handleGoogleInstallDeeplink, from sending it again.
     */
    private void sendAdsDeeplinkEvent() {
        if (SessionStats.isFirstSession(this) && StringUtils.isNotEmpty(pendingDeeplinkType)) {
            FirebaseAnalytics instance = FirebaseAnalytics.getInstance(this);
            Bundle bundleAds = new Bundle();
            bundleAds.putString("type", pendingDeeplinkType);
            bundleAds.putString("shortName", pendingDeeplinkShortName);
            instance.logEvent("ads_deeplink", bundleAds);
            pendingDeeplinkType = null;
            pendingDeeplinkShortName = null;
        }
    }

    /**
     * Opens the live wallpaper app on the given screen; for detail it also passes the short name
     * and a random rid from 0 to 999. Failures, including the app not being installed, are only
     * logged.
     */
    public static void jumpToWaveLiveWallpaper(Context context, String appScreen, String shortName) {
        try {
            Intent launchIntent = context.getPackageManager()
                    .getLaunchIntentForPackage(Constants.LIVE_WALLPAPER_PACKAGE_NAME);
            launchIntent.putExtra("appScreen", appScreen);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (appScreen.equals("detail")) {
                launchIntent.putExtra("shortName", shortName);
                launchIntent.putExtra("rid", String.valueOf(new Random().nextInt(1000)));
            }
            context.startActivity(launchIntent);
        } catch (Exception e) {
            Log.e(TAG, "jumpWAVELW", e);
        }
    }

    private void setProgressText(int percent) {
        progressText.setText(percent + "%");
    }

    /**
     * The event records the click, the reminder case and the main feature. Analytics errors are
     * logged instead of thrown.
     */
    private void sendNotificationEvent(String eventName, String typeName) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("action", "click");
            bundle.putString("case", typeName);
            bundle.putString("type", ThemeSettings.getMainFeature(getApplicationContext()));
            getFirebaseAnalytics(getApplicationContext()).logEvent(eventName, bundle);
        } catch (Exception e) {
            Log.e(TAG, "sendFirebaseEvent", e);
            FirebaseHelper.logException(e);
        }
    }

    private static void showOverlayPermissionHint(Context context) {
        PermissionHelper.showOverlayPermissionHint(context);
    }

    /**
     * Shows the home native ad once remote config and Mobile Ads are both ready. Otherwise it
     * returns, and a later caller such as onStart, onResume or the startup thread tries again.
     */
    private void displayAd() {
        if (!remoteConfigReady) {
            Log.d(TAG, "displayAd cancelled; remote config setup not complete");
            return;
        }
        if (!mobileAdsReady) {
            Log.d(TAG, "displayAd cancelled; mobile ads setup not complete");
            return;
        }

        // Once the session's native ad clicks reach the limit, a ready native clears the slot instead
        // of being shown.
        if (ThemeSettings.hasReachedNativeAdClickLimit(this) && mainViewModel.isNativeReady()) {
            if (adDisposable != null) {
                adDisposable.dispose();
            }
            if (nativeAdContainer != null) {
                nativeAdContainer.removeAllViews();
                nativeAdContainer.setVisibility(View.INVISIBLE);
            }
            return;
        }

        // Until one ad has been shown, each call logs where the ad would come from: the buffered
        // native, the backup loader, or neither.
        if (!adDisplayed) {
            boolean isFirstSession = SessionStats.isFirstSession(this);
            if (mainViewModel.isNativeReady()) {
                FirebaseAnalytics.getInstance(this).logEvent(isFirstSession
                        ? "firsts_home_display_native_from_buffer"
                        : "others_home_display_native_from_buffer", new Bundle());
                SessionStats.logFirstSessionEvent(this, "firstsess_native_from_buffer");
            } else if (mainViewModel.getBackupNativeLoader().isLoaded()) {
                FirebaseAnalytics.getInstance(this).logEvent(isFirstSession
                        ? "firsts_home_display_native_from_backup"
                        : "others_home_display_native_from_backup", new Bundle());
                SessionStats.logFirstSessionEvent(this, "firstsess_native_from_backup");
            } else {
                FirebaseAnalytics.getInstance(this).logEvent(isFirstSession
                        ? "firsts_home_display_ad_error_none_avail"
                        : "others_home_display_ad_error_none_avail", new Bundle());
                SessionStats.logFirstSessionEvent(this, "firstsess_error_no_ad_avail");
            }
        }

        // The backup native is used when it is available and the buffer is not loading or the
        // backup is preferred; its result is then cleared after use. It is also used when the
        // buffered native is ready and fresh, and is then only marked as shown. Otherwise the
        // buffered native is awaited. Example: backup loaded, buffer still loading, backup not
        // preferred, buffered native ready and fresh, so the backup is shown and kept.
        boolean backupNativeAvailable = OnboardingConfigHelper.isOnboardingNativeEnabled()
                && mainViewModel.getBackupNativeLoader().isLoaded();
        boolean useBackupNative = false;
        boolean markBackupShown = true;
        if (backupNativeAvailable && !mainViewModel.isBufferLoading()
                || backupNativeAvailable && mainViewModel.isBackupPreferred()) {
            useBackupNative = true;
            markBackupShown = false;
        } else if (mainViewModel.isNativeReady() && mainViewModel.isBufferFresh() && backupNativeAvailable) {
            useBackupNative = true;
        } else {
            markBackupShown = false;
        }

        // Only the buffered path starts the interstitial countdown after display; the backup path
        // passes false.
        if (useBackupNative) {
            final boolean markShown = markBackupShown;
            adDisposable = mainViewModel.getBackupNativeLoader().getResult()
                    .firstElement()
                    .map(result -> updateNativeAdState(markShown, result))
                    .toObservable()
                    .subscribe(result -> onNativeAdResult(result), error -> logNativeAdFailure(error));
        } else {
            adDisposable = mainViewModel.getBufferedNative()
                    .subscribe(nativeAdResult -> onAdmobNativeAdResult(nativeAdResult),
                            error -> logAdmobNativeFailure(error));
        }
    }

    private void sendTestDeeplinkEvent() {
        try {
            getFirebaseAnalytics(this).logEvent("test_deeplink", new Bundle());
        } catch (Exception e) {
            Log.e(TAG, "sendTestDeeplinkFirebaseEvent", e);
            FirebaseHelper.logException(e);
        }
    }

    /**
     * Called through Observable.defer, so each subscription checks the overlay permission again at
     * that moment.
     */
    private ObservableSource getPermissionObservable() {
        return Observable.just(PermissionHelper.canDrawOverlays(this));
    }

    /**
     * onConsentFormDismissed continues startup once the form is closed or turns out not to be
     * needed.
     */
    private void loadConsentForm() {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, this::onConsentFormDismissed);
    }

    /**
     * Reads the user id on an io thread and compares it, on the main thread, with the remote list
     * of team ids.
     */
    private void checkDevTeamUser() {
        disposables.add(Observable.fromCallable(Utils::getUserId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(uid -> reportDevTeamUser(uid), error -> logDevTeamCheckError(error)));
    }

    /**
     * The emitted value is ignored; Main is brought to the front again with a fresh intent.
     */
    private void onPermissionGranted(Boolean result) {
        relaunchMain();
    }

    /**
     * The flag is set even when onboarding natives are disabled, so a later call never loads them.
     */
    private void loadOnboardingAdsOnce() {
        if (onboardingAdsStarted.getAndSet(true)) {
            return;
        }
        if (OnboardingConfigHelper.isOnboardingNativeEnabled()) {
            mainViewModel.loadOnboardingAds();
        }
    }

    /**
     * Writes the bundled wallpaper drawable as a quality-100 JPEG, named after the theme's short
     * name, to the app's external files directory. It then offers the file through an
     * ACTION_ATTACH_DATA chooser, shared by FileProvider under the authority package.provider with
     * a read grant. A write failure is only logged, and the chooser still opens.
     */
    public static void setAsWallpaper(Context context) {
        File file = new File(context.getExternalFilesDir(null), ThemeUtils.getShortName() + ".jpg");
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.wallpaper_thumb);
        try (OutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            stream.flush();
        } catch (IOException e) {
            Log.w("ExternalStorage", "Error writing " + file, e);
        }
        Uri uriForFile = FileProvider.getUriForFile(context,
                context.getApplicationContext().getPackageName() + ".provider", file);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_ATTACH_DATA);
        intent.setDataAndType(uriForFile, "image/jpeg");
        intent.putExtra("mimeType", "image/jpeg");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, "Select service");
        chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    private static void logPermissionError(Throwable error) {
        Log.e(TAG, "askForDrawPermissionIfNeeded", error);
    }

    /**
     * Starts the home native load at most once per activity instance.
     */
    private void loadHomeAdsOnce() {
        if (homeAdsStarted.getAndSet(true)) {
            return;
        }
        mainViewModel.getNativeLoader().load();
    }

    /**
     * Skips the setup when MainViewModel reports ads already set up; startApp and
     * onMobileAdsInitialized both call it.
     */
    private void initAdsIfNeeded() {
        if (mainViewModel.isAdsLoaded()) {
            return;
        }
        mainViewModel.initAds();
    }

    private static void onPermissionComplete() {
    }

    private void applySplitVariantE() {
    }

    /**
     * Mobile Ads initialization continues in the background. Analytics is enabled before
     * sendAdsDeeplinkEvent so that event can be logged, and startApp runs last.
     */
    private void initStartupServices() {
        initMobileAds();
        initAnalyticsAndCrashlytics();
        sendAdsDeeplinkEvent();
        startApp();
    }

    /**
     * Sets the final frame; finishSplashLoading posts this to the main thread.
     */
    private void completeSplashProgress() {
        splashProgressAnimation.setProgress(1.0F);
    }

    private void applySplitVariantD() {
    }

    private void applyHomeSplitDefaults() {
    }

    /**
     * Runs inside map on the io thread. A non-empty list is cached, and only then does a dialog
     * caller reopen the screen. For an empty list with showDialog true it returns false, so an
     * empty server answer does not trigger another fetch.
     */
    private Boolean cacheBestLiveWallpapers(boolean showDialog, List wallpapers) {
        boolean hasWallpapers = wallpapers != null && wallpapers.size() > 0;
        if (hasWallpapers) {
            AppContentHelper.getInstance().saveBestLiveWallpapers(this, wallpapers);
        }
        return hasWallpapers && showDialog;
    }

    /**
     * Loads the startup app-open ad unless the launch came from a notification, carries the skip
     * extra, or comes from the reward popup. isRewardSplitEnabled always returns false, so every
     * reward launch is excluded. Before remote config is ready the ad loads unconditionally;
     * afterwards it loads only in start-and-fill mode.
     */
    private void startStartupAds() {
        // notification, skip and reward launches don't show the startup ad
        if (!hasNotificationExtras() && !hasSkipStartupAdExtra() && (!hasRewardExtra() || isRewardSplitEnabled())) {
            if (remoteConfigReady) {
                if (OnboardingConfigHelper.isStartAndFill()) {
                    mainViewModel.loadStartupAppOpen();
                }
            } else {
                mainViewModel.loadStartupAppOpen();
            }
        }
    }

    /**
     * Reads the IAB TCF values that the consent form stores in default preferences. When GDPR
     * applies (value 1) and the purpose string has more than 6 characters, consent needs both the
     * first and the seventh flag to be 1: 1111111 gives consent, 1111110 does not. The result goes
     * to the Vungle privacy setting and, with Singular enabled, limits data sharing when consent
     * is missing. Outside GDPR, Singular sharing is left unlimited.
     */
    private void applyConsentSettings() {
        boolean singularEnabled = Utility.isSingularEnabled(this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String purposeConsents = prefs.getString("IABTCF_PurposeConsents", "");
        int gdprApplies = prefs.getInt("IABTCF_gdprApplies", -1);

        if (gdprApplies == 1 && purposeConsents.length() > 6) {
            boolean storageConsent = String.valueOf(purposeConsents.charAt(0)).equals("1");
            boolean adsConsent = String.valueOf(purposeConsents.charAt(6)).equals("1");
            boolean consent = storageConsent && adsConsent;

            VunglePrivacySettings.setGDPRStatus(consent, "v1.0.0");

            if (singularEnabled) {
                Singular.limitDataSharing(!consent);
            }
        } else if (singularEnabled) {
            Singular.limitDataSharing(false);
        }
    }

    /**
     * Dismisses the loading dialog, then reopens the best live wallpaper flow only when the fetch
     * was user-triggered and returned items.
     */
    private void onBestLiveWallpapersFetched(Boolean showDialog) {
        loadingDialog.dismiss();
        if (showDialog) {
            startSetBestLiveWallpaper();
        }
    }

    /**
     * Uses the same launch filter as startStartupAds, but loads the startup interstitial.
     */
    private void startOnboardingAds() {
        // notification, skip and reward launches don't show the onboarding ad
        if (!hasNotificationExtras() && !hasSkipStartupAdExtra() && (!hasRewardExtra() || isRewardSplitEnabled())) {
            if (remoteConfigReady) {
                if (OnboardingConfigHelper.isStartAndFill()) {
                    mainViewModel.loadInterstitial();
                }
            } else {
                mainViewModel.loadInterstitial();
            }
        }
    }

    private void initPlaceholder() {
    }

    /**
     * A failed fetch dismisses the dialog and shows a toast; nothing retries.
     */
    private void onBestLiveWallpapersError(Throwable throwable) {
        loadingDialog.dismiss();
        Toast.makeText(this, "Fetching wallpapers failed", Toast.LENGTH_LONG).show();
        throwable.printStackTrace();
    }

    private void logProfiling() {
        Log.d(TAG, "logProfiling - elapsedLoading " + (loadingEndTime - loadingStartTime) / 1000.0F + " s");
    }

    /**
     * Reads the deferred deep link preferences file used by Google Analytics. The current value is
     * processed now, and later writes arrive through the listener. The listener is kept in a field
     * because SharedPreferences holds listeners only weakly.
     */
    private void setupDeferredDeeplink() {
        deeplinkPrefs = getSharedPreferences("google.analytics.deferred.deeplink.prefs", Context.MODE_PRIVATE);
        processDeferredDeeplink(deeplinkPrefs);
        deeplinkPrefsListener = (sharedPreferences, key) -> onDeeplinkPrefChanged(sharedPreferences, key);
        deeplinkPrefs.registerOnSharedPreferenceChangeListener(deeplinkPrefsListener);
    }

    /**
     * Same rule as cacheBestLiveWallpapers, for the more themes list.
     */
    private Boolean cacheMoreThemes(boolean showDialog, List themeResponses) {
        boolean hasThemes = themeResponses != null && themeResponses.size() > 0;
        if (hasThemes) {
            AppContentHelper.getInstance().saveMoreThemes(this, themeResponses);
        }
        return hasThemes && showDialog;
    }

    private void openCallScreensCarousel() {
        startActivity(new Intent(this, CallscreensCarouselActivity.class));
    }

    /**
     * Must run before startSplashAnimation, which a consent path may call straight from
     * initConsent.
     */
    private void bindSplashViews() {
        splashAnimation = findViewById(R.id.main_splash_anim);
        splashProgressAnimation = findViewById(R.id.main_splash_progress);
        funnyProgressText = findViewById(R.id.main_splash_progress_funny);
        progressText = findViewById(R.id.main_splash_progress_text);
    }

    private void onMoreThemesFetched(Boolean showDialog) {
        loadingDialog.dismiss();
        if (showDialog) {
            startMoreThemes();
        }
    }

    /**
     * Requires network. With cached keyboards the detail screen is requested. Otherwise the list
     * is fetched behind a loading dialog, and onKeyboardsFetched calls this method again once
     * items arrive.
     */
    private void startSetKeyboard() {
        if (!Utility.isNetworkAvailable(this)) {
            Toast.makeText(this, "Please enable your internet connection to continue", Toast.LENGTH_LONG).show();
            return;
        }
        List<?> keyboards = AppContentHelper.getInstance().getKeyboards(this);
        if (keyboards != null && !keyboards.isEmpty()) {
            mainViewModel.resetPendingAction();
            lastButtonLabel = "set_keyboard";
            sendButtonEvent("button_click", "set_keyboard", ThemeUtils.getShortName());
            Bundle bundle = new Bundle();
            bundle.putString("label", "set_keyboard");
            getFirebaseAnalytics(this).logEvent("buttonClick", bundle);
            mainViewModel.openKeyboardDetail(this);
            return;
        }
        fetchKeyboards(true);
    }

    /**
     * First sessions record install_version_code 934 as a user property. Fetches are allowed at
     * most every 3600 seconds, and defaults come from remote_config_defaults. fetchAndActivate is
     * timed by a trace that onRemoteConfigFetched stops.
     */
    private void processBootstrapRemoteConfig() {
        if (SessionStats.isFirstSession(this)) {
            FirebaseAnalytics.getInstance(this).setUserProperty("install_version_code", String.valueOf(934));
        }
        long cacheExpiration = TimeUnit.MINUTES.toSeconds(60L);
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        firebaseRemoteConfig.setConfigSettingsAsync(new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(cacheExpiration)
                .build());
        firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        remoteConfigStartTime = System.currentTimeMillis();
        String traceName = SessionStats.isFirstSession(getApplication())
                ? TRACE_FIRSTSESS_FIREBASE_REMOTE_CONFIG : TRACE_FIREBASE_REMOTE_CONFIG;
        Trace remoteConfigTrace = FirebasePerformance.getInstance().newTrace(traceName);
        remoteConfigTrace.start();
        firebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(t -> onRemoteConfigFetched(remoteConfigTrace, t));
    }

    private void onMoreThemesError(Throwable throwable) {
        loadingDialog.dismiss();
        Toast.makeText(this, "Fetching premium themes failed", Toast.LENGTH_LONG).show();
        throwable.printStackTrace();
    }

    /**
     * Uses the store URL of the keyboard app named by the deep link when one is stored, otherwise
     * the default keyboard store URL. A referrer naming this app and theme is appended.
     */
    public static void openKeyboardDownloadPage(Context context) {
        String defaultUrl = Constants.KEYBOARD_STORE_URL;
        String keyboardApp = ThemeSettings.getKeyboardApp(context);
        openUrl(context,
                (StringUtils.isNotEmpty(keyboardApp) ? Constants.KEYBOARD_STORE_URL_PREFIX + keyboardApp : defaultUrl)
                        + "&referrer=utm_source%3D" + ThemeUtils.getAppPackageName()
                        + "%26utm_medium%3Dkbt_dialog%26utm_term%3Ddownload%252Bwave%252Bkeyboard%26shortName%3D"
                        + ThemeUtils.getShortName());
    }

    /**
     * Turns analytics collection on when GDPRHelper reports it off, and always enables Crashlytics
     * collection.
     */
    private void initAnalyticsAndCrashlytics() {
        if (!GDPRHelper.isAnalyticsCollectionEnabled(this)) {
            FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true);
            GDPRHelper.enableAnalyticsCollection(this);
        }
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        analyticsInitialized = true;
    }

    /**
     * Same rule as cacheBestLiveWallpapers, for the keyboards list.
     */
    private Boolean cacheKeyboards(boolean showDialog, List keyboards) {
        boolean hasKeyboards = keyboards != null && keyboards.size() > 0;
        if (hasKeyboards) {
            AppContentHelper.getInstance().saveKeyboards(this, keyboards);
        }
        return hasKeyboards && showDialog;
    }

    /**
     * Uses the paired live wallpaper short name from the stored config, or an empty one. If the
     * live wallpaper app is installed, its detail screen opens. Otherwise its store page opens
     * with a referrer, but only if some app can handle the link.
     */
    public static void openPairedLiveWallpaper(Context context) {
        ConfigResponse response = ConfigResponse.load(context);
        String shortname;
        if (response != null && !response.isEmpty() && response.hasPairedLW()) {
            shortname = response.pairedLW.shortname;
        } else {
            shortname = "";
        }
        if (isPackageInstalled(context, Constants.LIVE_WALLPAPER_PACKAGE_NAME)) {
            jumpToWaveLiveWallpaper(context, "detail", shortname);
            return;
        }
        Uri uri = Uri.parse(Constants.LIVE_WALLPAPER_STORE_URL + "&referrer=utm_source%3D"
                + ThemeUtils.getAppPackageName() + "%26utm_medium%3Dkbt_setLWButton%26shortName%3D" + shortname);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    /**
     * Binds the home views and hides the test panel and the debug text. The drawer button is
     * throttled to one event per second, and the button labels are set for the stored deeplink
     * type.
     */
    private void initViews() {
        findViewById(R.id.main_testing_cp).setVisibility(View.GONE);
        debugSplitVariantText = findViewById(R.id.main_debug_split_variant);
        debugSplitVariantText.setVisibility(View.GONE);
        toolbar = findViewById(R.id.toolbar);
        loadingOverlay = findViewById(R.id.main_loading_overlay);
        staticLoadingView = findViewById(R.id.layout_static_loading);
        setKeyboardButton = findViewById(R.id.set_keyboard);
        setWallpaperButton = findViewById(R.id.set_wallpaper);
        setLiveWallpaperButton = findViewById(R.id.set_best_live_wallpaper);
        setKeyboardThemeButton = findViewById(R.id.set_keyboard_theme);
        moreThemesButton = findViewById(R.id.more_themes);
        moreThemesParent = findViewById(R.id.more_themes_parent);
        csaSettingsButton = findViewById(R.id.btn_csa_settings);
        callScreensButton = findViewById(R.id.main_btn_callscreens);
        dailyRewardButton = findViewById(R.id.main_btn_daily_reward);
        bestThemeParent = findViewById(R.id.best_theme_parent);
        bestThemeText = findViewById(R.id.best_theme_text);
        bestThemeAdLogo = findViewById(R.id.best_theme_ad_logo);
        slot3AdLogo = findViewById(R.id.main_slot3_ad_logo);
        mainIcon = findViewById(R.id.main_icon);
        dailyRewardHighlight = findViewById(R.id.main_btn_daily_reward_highlight);
        nativeMaxHeightView = findViewById(R.id.main_native_max_height);
        nativeAdContainer = findViewById(R.id.main_native_ad_button);
        nativeBottomContainer = findViewById(R.id.main_native_bottom);
        onboardingPager = findViewById(R.id.view_pager);
        onboardingTabs = findViewById(R.id.tabLayout);
        onboardingNextText = findViewById(R.id.onboardingNextTv);
        onboardingContainer = findViewById(R.id.onboardingSlidesContainer);
        onboardingTitle = findViewById(R.id.onboardingTitle);

        mainIcon.setOnClickListener(this::onLogoClick);

        RxView.clicks(findViewById(R.id.ic_drawer_menu))
                .throttleFirst(1000L, TimeUnit.MILLISECONDS)
                .subscribe(this::showDrawer);

        findViewById(R.id.main_native_ad).setBackgroundResource(R.color.white);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        onboardingNextText.setOnClickListener(this::onOnboardingNextClick);
        updateHomeButtonLabels(ThemeSettings.getDeeplinkType(this));
    }

    private void onKeyboardsFetched(Boolean showDialog) {
        loadingDialog.dismiss();
        if (showDialog) {
            startSetKeyboard();
        }
    }

    private void openDailyReward() {
        Utility.showDailyReward(getSupportFragmentManager());
    }

    private void showWaveNotificationsIfNeeded() {
        if (WaveNotificationsHelper.shouldShow(this)) {
            new WaveNotificationsHelper().show(this);
        }
    }

    private void onKeyboardsError(Throwable throwable) {
        loadingDialog.dismiss();
        Toast.makeText(this, "Fetching keyboards failed", Toast.LENGTH_LONG).show();
        throwable.printStackTrace();
    }

    /**
     * The count never decays with time: any seven taps, however far apart, open the panel.
     */
    private void onLogoTapped() {
        if (++logoTapCount >= LOGO_TAP_COUNT_TRIGGER) {
            logoTapCount = 0;
            openControlPanel();
        }
    }

    /**
     * When app-open ads count as interstitials, the interstitial timestamp is updated so it also
     * reflects this ad.
     */
    private void showAppOpenAd() {
        if (AdConfigHelper.isAppOpenCountedAsInterstitial()) {
            UserSettings.updateInterstitialTimestamp(this);
        }
        AdmobAppOpenLoader appOpen = MainAdsLoader.getInstance(this).getAppOpenLoader();
        appOpen.setOnAdClosedListener(() -> finishStartLoading());
        appOpen.show(this);
    }

    /**
     * Same rule as cacheBestLiveWallpapers, for the live wallpapers list.
     */
    private Boolean cacheLiveWallpapers(boolean showDialog, List wallpapers) {
        boolean hasWallpapers = wallpapers != null && wallpapers.size() > 0;
        if (hasWallpapers) {
            AppContentHelper.getInstance().saveLiveWallpapers(this, wallpapers);
        }
        return hasWallpapers && showDialog;
    }

    /**
     * Same cache-or-fetch flow as startSetKeyboard, using the cached more themes list.
     */
    private void startMoreThemes() {
        if (!Utility.isNetworkAvailable(this)) {
            Toast.makeText(this, "Please enable your internet connection to continue", Toast.LENGTH_LONG).show();
            return;
        }
        List<?> moreThemes = AppContentHelper.getInstance().getMoreThemes(this);
        if (moreThemes != null && !moreThemes.isEmpty()) {
            lastButtonLabel = "more_themes";
            sendButtonEvent("button_click", "more_themes", ThemeUtils.getShortName());
            Bundle bundle = new Bundle();
            bundle.putString("label", "more_themes");
            getFirebaseAnalytics(this).logEvent("buttonClick", bundle);
            mainViewModel.openMoreThemes();
            return;
        }
        fetchMoreThemes(true);
    }

    /**
     * Shows the reminder sheet for the paired live wallpaper, passing the target screen, the exit
     * flag and the case id through.
     */
    private void showWallpaperReminder(ForgotApplyWallpaperBSD.NextScreen screen, String caseId, boolean exit) {
        ForgotApplyWallpaperBSD.newInstance(ThemeSettings.getPairedLwShortname(this), screen, exit, caseId)
                .show(getSupportFragmentManager(), "ForgotApplyWallpaperBSD");
    }

    /**
     * With the keyboard app installed, it opens with this theme. Otherwise the install sheet opens
     * and an install_wave_dialog event is sent. A sheet that cannot be shown because state was
     * saved is reported instead of crashing.
     */
    public static void applyTheme(FragmentActivity activity) {
        if (isWaveKeyboardInstalled(activity)) {
            jumpToWaveKeyboard(activity, "local");
            return;
        }
        DialogFragment dialog = ForgotApplyKeyboardBSD.newInstance(
                ForgotApplyKeyboardBSD.NextScreen.KEYBOARD_DOWNLOAD, "", false);
        try {
            dialog.show(activity.getSupportFragmentManager(), "ForgotApplyKeyboardBSD");
        } catch (IllegalStateException e) {
            FirebaseHelper.logException(e);
            Log.e(TAG, "applyTheme", e);
        }
        sendButtonEvent("install_wave_dialog", "open", ThemeUtils.getShortName());
    }

    private void onLiveWallpapersFetched(Boolean showDialog) {
        loadingDialog.dismiss();
        if (showDialog) {
            startSetWallpaper();
        }
    }

    /**
     * Applies consent choices before remote config, Mobile Ads and analytics start. It is reached
     * from the consent form, the immediate canRequestAds check, the geolocation path and the
     * timeout. startApp ignores repeat calls through appStarted.
     */
    private void initAfterConsent() {
        applyConsentSettings();
        processBootstrapRemoteConfig();
        initStartupServices();
    }

    private void showKeyboardReminder(ForgotApplyKeyboardBSD.NextScreen screen, String caseId, boolean exit) {
        DialogFragment dialog = ForgotApplyKeyboardBSD.newInstance(screen, caseId, exit);
        try {
            dialog.show(getSupportFragmentManager(), "ForgotApplyKeyboardBSD");
        } catch (IllegalStateException e) {
            FirebaseHelper.logException(e);
            Log.e(TAG, "showApplyThemeReminder", e);
        }
    }

    /**
     * The theme paired with this app: the keyboard app opens with it, or the install sheet shows.
     */
    public static void applyThemeWithDefaults(FragmentActivity activity, String shortname, String previewVideo) {
        if (isWaveKeyboardInstalled(activity)) {
            jumpToWaveKeyboard(activity, "local");
            return;
        }
        showApplyKeyboardDialog(activity, shortname);
    }

    public static void applyThemeOrInstall(FragmentActivity activity, String entryUuid, String themeShortname) {
        applyThemeOrInstall(activity, entryUuid, themeShortname, false);
    }

    private void onLiveWallpapersError(Throwable throwable) {
        loadingDialog.dismiss();
        Toast.makeText(this, "Fetching wallpapers failed", Toast.LENGTH_LONG).show();
        throwable.printStackTrace();
    }

    /**
     * Logs the click with the premium app's short name and asks MainViewModel for the premium app
     * action.
     */
    private void startFreePremiumKeyboard() {
        lastButtonLabel = "best_theme";
        sendButtonEvent("button_click", "free_premium_keyboard",
                Utility.getShortnameFromPackage(ThemeUtils.getPremiumAppPackage(this)));
        Bundle bundle = new Bundle();
        bundle.putString("label", "free_premium_keyboard");
        getFirebaseAnalytics(this).logEvent("buttonClick", bundle);
        mainViewModel.openPremiumApp();
    }

    private static void showApplyKeyboardDialog(FragmentActivity activity, String shortName) {
        DialogFragment dialog = ForgotApplyKeyboardBSD.newInstance(
                ForgotApplyKeyboardBSD.NextScreen.KEYBOARD_DOWNLOAD, "", false, true, shortName);
        try {
            dialog.show(activity.getSupportFragmentManager(), "ForgotApplyKeyboardBSD");
        } catch (IllegalStateException e) {
            FirebaseHelper.logException(e);
            Log.e(TAG, "applyTheme", e);
        }
        sendButtonEvent("install_wave_dialog", "open", shortName);
    }

    /**
     * Builds theme_name from ConfigManager.THEME_WAVE_PACKAGE_SUFFIX and the entry uuid. Without a
     * launchable keyboard app, the install sheet opens. If the launch itself fails, the apply
     * sheet opens with the uuid as short name.
     */
    public static void applyThemeOrInstall(FragmentActivity activity, String entryUuid, String themeShortname,
                                           boolean showUnlockMessage) {
        Intent intent = getWaveKeyboardLaunchIntent(activity);
        if (intent == null) {
            showInstallWaveDialog(activity, entryUuid, themeShortname, showUnlockMessage);
            return;
        }

        try {
            intent.putExtra("intent_type", "local");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("theme_name", ConfigManager.THEME_WAVE_PACKAGE_SUFFIX + "." + entryUuid);
            intent.putExtra("rid", String.valueOf(new Random().nextInt(1000)));
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            showApplyKeyboardDialog(activity, entryUuid);
        }
    }

    /**
     * A null response is ignored. A result is stored with its continent and country codes, and
     * onGdprConsentGranted may then start the app for users outside the EU.
     */
    private void onGeolocationResponse(GeoLocationResponse response) {
        if (response != null) {
            GDPRHelper.setGeolocalizationFinished(this, true);
            GDPRHelper.setContinentCode(this, response.getContinentCode());
            GDPRHelper.setCountryCode(this, response.getCountryCode());
            onGdprConsentGranted();
        }
    }

    private void onRemoteConfigReady() {
        remoteConfigReady = true;
        checkDevTeamUser();
        // The remote config value download_kb_inapp decides whether themes are taken from local
        // disk.
        Config.THEMES_FROM_LOCAL_DISK.set(FirebaseRemoteConfig.getInstance().getBoolean("download_kb_inapp"));
        Log.d(TAG, "split_variant " + FirebaseRemoteConfig.getInstance().getString(SPLIT_VARIANT_KEY));
        // Whichever of remote config and ads init finishes second starts the home and onboarding
        // ads. The AtomicBooleans in loadHomeAdsOnce and loadOnboardingAdsOnce keep this to one
        // start if both callbacks see the other ready.
        if (mobileAdsReady) {
            loadHomeAdsOnce();
            loadOnboardingAdsOnce();
        }
    }

    private static void showInstallWaveDialog(FragmentActivity activity, String entryUuid, String themeShortname,
                                              boolean showUnlockMessage) {
        DialogFragment dialog = ForgotApplyKeyboardBSD.newInstance(
                ForgotApplyKeyboardBSD.NextScreen.KEYBOARD_DOWNLOAD, "", false, true,
                entryUuid, themeShortname, showUnlockMessage);
        try {
            dialog.show(activity.getSupportFragmentManager(), "ForgotApplyKeyboardBSD");
        } catch (IllegalStateException e) {
            FirebaseHelper.logException(e);
            Log.e(TAG, "applyTheme", e);
        }
        sendButtonEvent("install_wave_dialog", "open", entryUuid);
    }

    /**
     * Returns true only when the overlay settings screen was opened, which callers treat as a
     * reason to keep startup pending. The ask flag is cleared before launching, so the user is
     * asked at most once. With the start-and-fill native split enabled, the check is skipped. The
     * hint is posted 700 ms after the settings screen is launched.
     */
    private boolean requestOverlayPermissionIfNeeded() {
        if (SplitNativeFullscreenStartAndFill.getInstance().enabled) {
            return false;
        }

        boolean result = false;
        if (!PermissionHelper.canDrawOverlays(this) && CallerSettings.shouldAskOverlayPermission(this)) {
            CallerSettings.setAskOverlayPermission(this, false);
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())), REQUEST_OVERLAY_PERMISSION);
            mainHandler.postDelayed(() -> showOverlayPermissionHint(Main.this), 700L);
            result = true;
        }
        return result;
    }

    /**
     * Stops the trace and reports init time in whole seconds for each session type. First sessions
     * also report whether remote config was still missing at that point.
     */
    private void onMobileAdsInitialized(long startTime, InitializationStatus initializationStatus) {
        mobileAdsReady = true;
        MBridgeSDKFactory.getMBridgeSDK().setConsentStatus(this);
        if (adsInitTrace != null) {
            adsInitTrace.stop();
        }
        int timeSeconds = (int) (System.currentTimeMillis() - startTime) / 1000;
        Bundle params = new Bundle();
        params.putInt("value", timeSeconds);
        String eventName = SessionStats.isFirstSession(this)
                ? "firstsess_mobile_ads_init_time_seconds"
                : "othersess_mobile_ads_init_time_seconds";
        FirebaseAnalytics.getInstance(this).logEvent(eventName, params);

        // reports whether ads finished initializing before remote config
        if (SessionStats.isFirstSession(this)) {
            Bundle paramsMobileAdsInitTooSlow = new Bundle();
            if (remoteConfigReady) {
                paramsMobileAdsInitTooSlow.putString("label", "false");
            } else {
                paramsMobileAdsInitTooSlow.putString("label", "true");
            }
            FirebaseAnalytics.getInstance(this)
                    .logEvent("firstsess_check_ads_before_remote_config", paramsMobileAdsInitTooSlow);
        }

        // startApp may already have set up the ads; initAdsIfNeeded skips a second setup.
        initAdsIfNeeded();

        // Loads the startup ad type chosen by shouldShowStartupAd; both loaders apply the same
        // launch filters.
        if (shouldShowStartupAd()) {
            startStartupAds();
        } else {
            startOnboardingAds();
        }

        if (remoteConfigReady) {
            loadHomeAdsOnce();
            loadOnboardingAdsOnce();
        }
    }

    /**
     * Same cache-or-fetch flow as startSetKeyboard, for the best live wallpapers list and its
     * detail screen.
     */
    private void startSetBestLiveWallpaper() {
        if (!Utility.isNetworkAvailable(this)) {
            Toast.makeText(this, "Please enable your internet connection to continue", Toast.LENGTH_LONG).show();
            return;
        }
        List<?> wallpapers = AppContentHelper.getInstance().getBestLiveWallpapers(this);
        if (wallpapers != null && !wallpapers.isEmpty()) {
            mainViewModel.resetPendingAction();
            lastButtonLabel = "set_best_live_wallpaper";
            sendButtonEvent("button_click", "set_best_live_wallpaper", ThemeUtils.getShortName());
            Log.d("event", "event: buttonClick");
            Bundle wallpapersBundle = new Bundle();
            wallpapersBundle.putString("label", "set_best_live_wallpaper");
            getFirebaseAnalytics(this).logEvent("buttonClick", wallpapersBundle);
            mainViewModel.openLiveWallpaperDetail(this);
            return;
        }
        fetchBestLiveWallpapers(true);
    }

    /**
     * When this screen returns, onActivityResult marks startup pending and, on RESULT_OK, preloads
     * the next interstitial.
     */
    private void showInterstitialAd() {
        UserSettings.updateInterstitialTimestamp(this);
        startActivityForResult(InterstitialAdActivity.createIntent(this), REQUEST_CODE_SHOW_INTERSTITIAL);
    }

    /**
     * Waits for the overlay permission through PermissionHelper.awaitPermission and relaunches
     * Main when it emits. The subscription is disposed at ON_DESTROY, so a destroyed activity is
     * never relaunched from it.
     */
    private void requestPermissionAndContinue() {
        ((ObservableSubscribeProxy<Boolean>) PermissionHelper
                .awaitPermission(Observable.defer(this::getPermissionObservable))
                .observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(
                        AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY))))
                .subscribe(result -> onPermissionGranted(result), error -> logPermissionError(error),
                        () -> onPermissionComplete());
    }

    /**
     * true keeps the backup native and marks it shown; false empties the backup loader so the same
     * ad is not reused.
     */
    private NativeAdResult updateNativeAdState(boolean isAdmobNativeShownAtStartup, NativeAdResult nativeAdResult) {
        if (isAdmobNativeShownAtStartup) {
            mainViewModel.getBackupNativeLoader().markShown();
        } else {
            mainViewModel.getBackupNativeLoader().setResult(null);
        }
        return nativeAdResult;
    }

    /**
     * Same flow as startSetKeyboard but opens the keyboard themes list; it also falls back to
     * fetching keyboards.
     */
    private void startSetKeyboardTheme() {
        if (!Utility.isNetworkAvailable(this)) {
            Toast.makeText(this, "Please enable your internet connection to continue", Toast.LENGTH_LONG).show();
            return;
        }
        List<?> keyboards = AppContentHelper.getInstance().getKeyboards(this);
        if (keyboards != null && !keyboards.isEmpty()) {
            mainViewModel.resetPendingAction();
            lastButtonLabel = "set_keyboard_theme";
            sendButtonEvent("button_click", "set_keyboard_theme", ThemeUtils.getShortName());
            Bundle bundle = new Bundle();
            bundle.putString("label", "set_keyboard_theme");
            getFirebaseAnalytics(this).logEvent("buttonClick", bundle);
            mainViewModel.openKeyboardThemes();
            return;
        }
        fetchKeyboards(true);
    }

    /**
     * Reads type and lw_shortname from the referrer, for example ?type=lw&lw_shortname=ocean. An
     * empty type stops here. Otherwise the type is stored and relabels the buttons, and an lw
     * short name is stored. The event is sent now if analytics is ready, or later by
     * initStartupServices.
     */
    private void handleGoogleInstallDeeplink(Uri referrerUri) {
        Log.d(TAG, "check Google App Install Deeplink " + referrerUri.toString());
        pendingDeeplinkType = referrerUri.getQueryParameter("type");
        pendingDeeplinkShortName = referrerUri.getQueryParameter("lw_shortname");
        if (StringUtils.isEmpty(pendingDeeplinkType)) {
            return;
        }

        ThemeSettings.setDeeplinkType(this, pendingDeeplinkType);
        updateHomeButtonLabels(pendingDeeplinkType);

        if (StringUtils.isNotEmpty(pendingDeeplinkShortName) && pendingDeeplinkType.equals("lw")) {
            ThemeSettings.setDeeplinkLwShortname(this, pendingDeeplinkShortName);
        }

        if (analyticsInitialized) {
            sendAdsDeeplinkEvent();
        }
    }

    private void onNativeAdResult(NativeAdResult nativeAdResult) {
        displayNativeAd(nativeAdResult, false);
    }

    /**
     * Outside the EU, startup does not wait for the consent answer. Once consentChecked is set,
     * or another path has started the app, this path does nothing.
     */
    private void onGdprConsentGranted() {
        if (GDPRHelper.isOutsideEu(this) && !consentChecked && !consentFlowDone) {
            consentFlowDone = true;
            hideStaticLoading();
            startSplashAnimation();
            initAfterConsent();
        }
    }

    private static void logNativeAdFailure(Throwable error) {
        Log.e(TAG, "getNativeAdResult", error);
    }

    /**
     * OK opens the keyboard store page and Exit finishes the activity. Both the dialog's
     * appearance and the OK tap are logged as Popup_Exit.
     */
    private void showExitDialog() {
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> onExitDialogOk(dialog, which);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_info_outline_black_18dp);
        builder.setTitle(R.string.exit_title);
        builder.setMessage(R.string.exit_message);
        builder.setPositiveButton(R.string.text_ok, dialogClickListener);
        builder.setNegativeButton(R.string.text_exit, (dialog, which) -> onExitDialogCancel(dialog, which));
        builder.create().show();

        try {
            Bundle bundle = new Bundle();
            bundle.putString("type", "kb");
            bundle.putString("action", "show");
            getFirebaseAnalytics(this).logEvent("Popup_Exit", bundle);
        } catch (Exception e) {
            Log.e(TAG, "sendFirebaseEvent", e);
            FirebaseHelper.logException(e);
        }
    }

    /**
     * Called from the polling thread. It sets splashFinishing so the update listener follows the
     * animation, then posts the final progress to the main thread.
     */
    void finishSplashLoading() {
        if (splashProgressAnimation == null) {
            return;
        }
        splashFinishing = true;
        mainHandler.post(() -> completeSplashProgress());
        setProgressPercent(100);
    }

    private void onAdmobNativeAdResult(NativeAdResultAdmobUnified nativeAdResult) {
        displayNativeAd(nativeAdResult, true);
    }

    private void sendWallpaperSetEvent(String shortName) {
        Bundle bundle = new Bundle();
        bundle.putString("shortName", shortName);
        bundle.putString("screen", "popup_exit");
        try {
            FirebaseAnalytics.getInstance(this).logEvent("WallpaperSet", bundle);
        } catch (Exception e) {
            Log.e(TAG, "onWallpaperSelected", e);
            FirebaseHelper.logException(e);
        }
    }

    /**
     * Runs once per activity instance, since a non-null adapter means it already ran.
     * onPageScrolled, which also fires while dragging, updates the title and button text and
     * records the page. The third page switches the button text to get started.
     */
    private void setupOnboarding() {
        if (introAdapter == null) {
            onboardingContainer.setVisibility(View.VISIBLE);
            introAdapter = new IntroViewPagerAdapter(this);
            onboardingPager.setAdapter(introAdapter);
            onboardingPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    onboardingPage = position;
                    switch (position) {
                        case 0:
                            onboardingTitle.setText(getString(R.string.onboarding_page_1_title));
                            onboardingNextText.setText(R.string.next);
                            break;
                        case 1:
                            onboardingTitle.setText(getString(R.string.onboarding_page_2_title));
                            onboardingNextText.setText(R.string.next);
                            break;
                        case 2:
                            onboardingTitle.setText(getString(R.string.onboarding_page_3_title));
                            onboardingNextText.setText(R.string.onboarding_get_started);
                            break;
                    }
                }
            });
            new TabLayoutMediator(onboardingTabs, onboardingPager, (tab, position) -> configureTab(tab, position)).attach();
        }
    }

    private void onStartupDataRequested() {
    }

    private static void logAdmobNativeFailure(Throwable error) {
        Log.e(TAG, "getNativeAdResult", error);
    }

    /**
     * The interstitial is dropped once the session's interstitial clicks reach the limit. A
     * pending reward is consumed here and passed on as extra_reward_action.
     */
    private void startBestLiveWallpaperDetail(boolean showInterstitial) {
        if (shouldSkipInterstitial()) {
            showInterstitial = false;
        }
        Profiler.getInstance().start();
        Intent intent = new Intent(this, WallpaperActivity.class);
        intent.putExtra("extra_show_interstitial", showInterstitial);
        intent.putExtra("extra_show_best_wallpapers", true);
        if (rewardActionPending) {
            rewardsViewModel.consumeReward();
            intent.putExtra("extra_reward_action", true);
            rewardActionPending = false;
        }
        startActivity(intent);
    }

    /**
     * Also used by exitApp; enableMainButtons in onResume turns them back on.
     */
    void disableMainButtons() {
        setKeyboardButton.setEnabled(false);
        setWallpaperButton.setEnabled(false);
        setLiveWallpaperButton.setEnabled(false);
        setKeyboardThemeButton.setEnabled(false);
        moreThemesButton.setEnabled(false);
        bestThemeParent.setEnabled(false);
        callScreenContainer.setEnabled(false);
    }

    /**
     * A form error is only logged; startup continues either way.
     */
    private void onConsentFormDismissed(FormError error) {
        if (error != null) {
            Log.w(TAG, String.format("%s: %s", error.getErrorCode(), error.getMessage()));
        }
        hideStaticLoading();
        startSplashAnimation();
        initAfterConsent();
    }

    private void openCallScreenThemes() {
        startActivity(new Intent(this, CallscreensCarouselActivity.class));
    }

    /**
     * Always false, so reward launches skip startup ads and isRewardFlowEnabled equals
     * hasRewardExtra.
     */
    private boolean isRewardSplitEnabled() {
        return false;
    }

    /**
     * For example, with a maximum of 3 and 3 interstitial clicks this session, screens open
     * without an interstitial.
     */
    private boolean shouldSkipInterstitial() {
        return ThemeSettings.getInterstitialAdsClicksThisSession(this) >= AdConfigHelper.getMaxInterstitialClicks();
    }

    /**
     * Routes a home tap after the 2-second debounce. The stored deeplink type changes what some
     * buttons do, matching the labels from updateHomeButtonLabels. For kb and cs the live
     * wallpaper and theme buttons swap roles, and set_wallpaper opens keyboards for kb and call
     * screens for cs. For cs, best_theme opens keyboards instead of the premium app. The chosen
     * label is logged as home_button_click.
     */
    private void onHomeButtonClick(View v) {
        if (isDebounced()) {
            return;
        }

        String deeplinkType = ThemeSettings.getDeeplinkType(this);
        Bundle bundle = new Bundle();
        switch (v.getId()) {
            case R.id.best_theme_parent:
                if (!deeplinkType.equals("cs")) {
                    bundle.putString("label", HOME_BUTTON_LABEL_PREMIUM_APP);
                    startFreePremiumKeyboard();
                    break;
                }
                if (OnboardingConfigHelper.shouldOpenKeyboards()) {
                    bundle.putString("label", HOME_BUTTON_LABEL_KEYBOARDS);
                    startSetKeyboard();
                    break;
                }
                bundle.putString("label", HOME_BUTTON_LABEL_KEYBOARD_THEMES);
                startSetKeyboardTheme();
                break;
            case R.id.main_btn_callscreens:
                bundle.putString("label", HOME_BUTTON_LABEL_CALL_SCREENS);
                openCallScreensCarousel();
                break;
            case R.id.main_btn_daily_reward:
                bundle.putString("label", HOME_BUTTON_LABEL_DAILY_REWARDS);
                openDailyReward();
                break;
            case R.id.more_themes:
                bundle.putString("label", "more_themes");
                startMoreThemes();
                break;
            case R.id.set_best_live_wallpaper:
                if (!deeplinkType.equals("cs") && !deeplinkType.equals("kb")) {
                    bundle.putString("label", HOME_BUTTON_LABEL_BEST_LIVE_WALLPAPERS);
                    startSetBestLiveWallpaper();
                    break;
                }
                bundle.putString("label", HOME_BUTTON_LABEL_LIVE_WALLPAPERS);
                startSetWallpaper();
                break;
            case R.id.set_keyboard:
                bundle.putString("label", HOME_BUTTON_LABEL_KEYBOARDS);
                startSetKeyboard();
                break;
            case R.id.set_keyboard_theme:
                if (!deeplinkType.equals("cs") && !deeplinkType.equals("kb")) {
                    if (OnboardingConfigHelper.shouldOpenKeyboards()) {
                        bundle.putString("label", HOME_BUTTON_LABEL_KEYBOARDS);
                        startSetKeyboard();
                        break;
                    }
                    bundle.putString("label", HOME_BUTTON_LABEL_KEYBOARD_THEMES);
                    startSetKeyboardTheme();
                    break;
                }
                bundle.putString("label", HOME_BUTTON_LABEL_BEST_LIVE_WALLPAPERS);
                startSetBestLiveWallpaper();
                break;
            case R.id.set_wallpaper:
                if (!deeplinkType.equals("cs")) {
                    if (!deeplinkType.equals("kb")) {
                        bundle.putString("label", HOME_BUTTON_LABEL_LIVE_WALLPAPERS);
                        startSetWallpaper();
                        break;
                    }
                    if (OnboardingConfigHelper.shouldOpenKeyboards()) {
                        bundle.putString("label", HOME_BUTTON_LABEL_KEYBOARDS);
                        startSetKeyboard();
                        break;
                    }
                    bundle.putString("label", HOME_BUTTON_LABEL_KEYBOARD_THEMES);
                    startSetKeyboardTheme();
                    break;
                }
                // The call screen route logs its own csa_settings event and leaves the
                // home_button_click label empty.
                sendButtonEvent("button_click", "csa_settings", ThemeUtils.getShortName());
                Bundle csaBundle = new Bundle();
                csaBundle.putString("label", "csa_settings");
                getFirebaseAnalytics(this).logEvent("buttonClick", csaBundle);
                openCallScreenThemes();
                break;
            default:
                break;
        }

        FirebaseAnalytics.getInstance(this).logEvent("home_button_click", bundle);
    }

    private void openControlPanel() {
        startActivity(new Intent(this, MainControlPanel.class));
    }

    private boolean isRewardFlowEnabled() {
        return hasRewardExtra() && !isRewardSplitEnabled();
    }

    /**
     * Ignored before the splash has finished. A successful result marks adDisplayed even when it
     * has expired, but only an unexpired AdMob unified native is shown. An error result changes
     * nothing.
     */
    private void displayNativeAd(NativeAdResult nativeAdResult, boolean startInterstitialTimer) {
        if (!splashFinished) {
            return;
        }

        Log.d(TAG, "displayAd");

        if (nativeAdResult != null && !nativeAdResult.isError()) {
            adDisplayed = true;
            if (!nativeAdResult.isExpired() && nativeAdResult.isAdmobUnified()) {
                displayAdmobNative(((NativeAdResultAdmobUnified) nativeAdResult).nativeAd, startInterstitialTimer);
            }
            return;
        }

        Log.d(TAG, "displayNative - error. Skipping.");
    }

    /**
     * Maps MainViewModel actions to screens. The interstitial and native fullscreen variants both
     * open with showInterstitial set to true.
     */
    private void onUserAction(MainViewModel.UserAction action) {
        Log.d(TAG, "nextActionObserver - next " + action);
        if (action == null) {
            Log.d(TAG, "nextActionObserver - next screen is null. Skipping.");
            return;
        }

        switch (action) {
            case KEYBOARD_DETAIL:
                openCustomization(false, false);
                break;
            case KEYBOARD_DETAIL_AND_APPLY:
                openCustomization(false, true);
                break;
            case WALLPAPER_DETAIL:
                openWallpaperActivity(false);
                break;
            case BEST_LIVE_WALLPAPER_DETAIL:
                startBestLiveWallpaperDetail(false);
                break;
            case KEYBOARD_THEMES:
                openKeyboardThemes(false);
                break;
            case MORE_THEMES:
                openMoreThemes(false);
                break;
            case PREMIUM_APP:
                if (SplitPremiumAppScreen.getInstance().enabled) {
                    new PremiumAppDetailBSD().show(getSupportFragmentManager(), "PremiumAppDetailBSD");
                    break;
                }
                openPremiumApp(this);
                sendButtonEvent("button_click", "free_premium_keyboard",
                        Utility.getShortnameFromPackage(ThemeUtils.getPremiumAppPackage(this)));
                Bundle bundle = new Bundle();
                bundle.putString("label", "free_premium_keyboard");
                getFirebaseAnalytics(this).logEvent("buttonClick", bundle);
                break;
            case SETTINGS:
                startActivity(new Intent(this, ThemeSettingsActivity.class));
                break;
            case HELP:
                startActivity(new Intent(this, HelpActivity.class));
                break;
            case KEYBOARD_DETAIL_INTERSTITIAL:
            case KEYBOARD_DETAIL_NATIVE_FS:
                openCustomization(true, false);
                break;
            case WALLPAPER_DETAIL_INTERSTITIAL:
            case WALLPAPER_DETAIL_NATIVE_FS:
                openWallpaperActivity(true);
                break;
            case BEST_LIVE_WALLPAPER_DETAIL_INTERSTITIAL:
                startBestLiveWallpaperDetail(true);
                break;
            case KEYBOARD_THEMES_INTERSTITIAL:
                openKeyboardThemes(true);
                break;
            case MORE_THEMES_INTERSTITIAL:
            case MORE_THEMES_NATIVE_FS:
                openMoreThemes(true);
                break;
            default:
                break;
        }
    }

    /**
     * The interstitial flag is turned off once the session's click limit is reached; applyKeyboard
     * is passed on to the customization screen.
     */
    private void openCustomization(boolean showInterstitial, boolean applyKeyboard) {
        if (shouldSkipInterstitial()) {
            showInterstitial = false;
        }
        Profiler.getInstance().start();
        Intent intent = new Intent(this, CustomizationActivity.class);
        intent.putExtra("extra_show_interstitial", showInterstitial);
        intent.putExtra("extra_apply_keyboard", applyKeyboard);
        startActivity(intent);
    }

    /**
     * Cancels any earlier countdown and starts a new one of the configured length with 100 ms
     * ticks. When it ends, the interstitial is loaded only if adImpressions, counted when the
     * countdown started, meets the configured minimum.
     */
    private void startInterstitialCountdown(final int adImpressions) {
        long countDown = AdConfigHelper.getInterstitialCountdownMillis();
        if (interstitialTimer != null) {
            interstitialTimer.cancel();
        }
        interstitialTimer = new CountDownTimer(countDown, 100L) {
            @Override
            public void onFinish() {
                if (adImpressions >= AdConfigHelper.getMinImpressionsForInterstitial()) {
                    MainAdsLoader.getInstance(Main.this).getInterstitialLoader().load();
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {
            }
        }.start();
    }

    /**
     * Replaces the container's content with the new native view. A buffered-native display also
     * starts the interstitial countdown with the loader's current impression count.
     */
    private void displayAdmobNative(NativeAd nativeAd, boolean startInterstitialTimer) {
        Log.d(TAG, "displayAdmobNative");
        AdmobNativePresenter presenter = new AdmobNativePresenter(this);
        nativeMaxHeightView.setVisibility(View.GONE);
        View nativeAdView = presenter.createAdView(nativeAd, R.layout.admob_native_home_plus_icon, true);
        nativeAdContainer.removeAllViews();
        nativeAdContainer.addView(nativeAdView);
        nativeAdContainer.setVisibility(View.VISIBLE);
        if (startInterstitialTimer) {
            startInterstitialCountdown(MainAdsLoader.getInstance(this).getInterstitialLoader().getImpressionCount());
        }
    }

    /**
     * Logs install state changes; no state alters the app's behaviour.
     */
    private static void onModuleInstallStateChanged(SplitInstallSessionState state) {
        Log.d(TAG, "moduleInstallListener - state.sessionId() " + state.sessionId()
                + " state.moduleNames() " + String.join(",", state.moduleNames())
                + " state.status() " + state.status());

        switch (state.status()) {
            case SplitInstallSessionStatus.UNKNOWN:
                Log.d(TAG, "moduleInstallListener - Status UNKNOWN");
                break;
            case SplitInstallSessionStatus.REQUIRES_USER_CONFIRMATION:
                Log.d(TAG, "moduleInstallListener - Status REQUIRES_USER_CONFIRMATION");
                break;
            case SplitInstallSessionStatus.INSTALLED:
                Log.d(TAG, "moduleInstallListener - Status INSTALLED");
                break;
            case SplitInstallSessionStatus.FAILED:
                Log.d(TAG, "moduleInstallListener - Install failed with error " + state.errorCode());
                break;
        }
    }

    /**
     * Uses the same interstitial limit as openCustomization and opens the themes list in keyboard
     * carousel mode.
     */
    private void openKeyboardThemes(boolean showInterstitial) {
        if (shouldSkipInterstitial()) {
            showInterstitial = false;
        }
        Intent intent = new Intent(this, MoreThemesActivity.class);
        intent.putExtra("extra_show_interstitial", showInterstitial);
        intent.putExtra("extra_use_kb_Carousel_content", true);
        startActivity(intent);
    }

    private void enableMainButtons() {
        setKeyboardButton.setEnabled(true);
        setWallpaperButton.setEnabled(true);
        setLiveWallpaperButton.setEnabled(true);
        setKeyboardThemeButton.setEnabled(true);
        moreThemesButton.setEnabled(true);
        bestThemeParent.setEnabled(true);
        callScreenContainer.setEnabled(true);
    }

    /**
     * Saves the CDN addresses, publishes the config, and saves the paired call screen when one is
     * present. onStartupAdsLoaded runs only when the loading screen is already gone. A silent best
     * live wallpapers fetch follows, reading the paired wallpaper from the stored config.
     */
    private void onConfigAvailable(ConfigResponse configResponse) {
        Log.d(TAG, "onAvailableRequest " + configResponse);
        AppSettings.setCdn(this, configResponse.getCdn());
        AppSettings.setResCdn(this, configResponse.getResCdn());
        AppSettings.setResCdnKeyboard(this, configResponse.resCdnKeyboard);
        configSubject.onNext(configResponse);
        try {
            View loadingScreen = findViewById(R.id.loadingScreen);
            if (loadingScreen == null || loadingScreen.getVisibility() != View.VISIBLE) {
                onStartupAdsLoaded();
            }
        } catch (Exception e) {
            Log.e(TAG, "onAvailableRequest", e);
        }
        if (configResponse.hasPairedCSA()) {
            CallerSettings.savePairedCallScreen(this);
        }
        fetchBestLiveWallpapers(false);
    }

    private void openLanguageScreen() {
        startActivityForResult(new Intent(this, LanguageActivity.class), REQUEST_CODE_CHANGE_LANGUAGE);
    }

    /**
     * The logo animation loops without end. The progress animation plays once and starts at 0.1.
     * Its update listener ties progress to an 8-second clock through onSplashAnimationUpdate, and
     * its start listener starts that clock and shows the first funny line.
     */
    private void startSplashAnimation() {
        splashAnimation.setRepeatCount(ValueAnimator.INFINITE);
        splashAnimation.setRepeatMode(ValueAnimator.RESTART);
        splashAnimation.setVisibility(View.VISIBLE);
        splashAnimation.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationRepeat(Animator animation) {
                super.onAnimationRepeat(animation);
                if (!logoAnimRepeated) {
                    logoAnimRepeated = true;
                }
            }
        });
        splashAnimation.playAnimation();

        splashProgressAnimation.setRepeatCount(0);
        splashProgressAnimation.setVisibility(View.VISIBLE);
        splashProgressAnimation.setProgress(0.1F);
        long splashMillis = TimeUnit.SECONDS.toMillis(8L);
        splashProgressAnimation.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                showRandomFunnyText();
                splashStartTime = System.currentTimeMillis();
                lastFunnyTextTime = splashStartTime;
            }
        });
        splashProgressAnimation.addAnimatorUpdateListener(animation -> onSplashAnimationUpdate(splashMillis, animation));
        splashProgressAnimation.playAnimation();
    }

    /**
     * Fills the keyboard, live wallpaper and more themes caches without dialogs, so later button
     * taps usually find data ready.
     */
    private void fetchAllStartupData() {
        fetchKeyboards(false);
        fetchLiveWallpapers(false);
        fetchMoreThemes(false);
        mainViewModel.sendStartupEvents();
        onStartupDataRequested();
    }

    /**
     * Keeps only reward states that onRewardUiState has not yet handled.
     */
    private static boolean isRewardStateUnhandled(RewardsViewModel.UiState state) {
        return !state.consumed;
    }

    /**
     * Uses the same interstitial limit as openCustomization.
     */
    private void openMoreThemes(boolean showInterstitial) {
        if (shouldSkipInterstitial()) {
            showInterstitial = false;
        }
        Intent intent = new Intent(this, MoreThemesActivity.class);
        intent.putExtra("extra_show_interstitial", showInterstitial);
        startActivity(intent);
    }

    /**
     * Cancelling makes the repeater set its cancelled flag before onAnimationEnd, so the set is
     * not restarted. The highlight is then parked at -1000 px.
     */
    private void stopDailyRewardAnimation() {
        if (dailyRewardAnimator == null) {
            return;
        }
        dailyRewardAnimator.cancel();
        dailyRewardAnimator.removeAllListeners();
        if (dailyRewardHighlight != null) {
            dailyRewardHighlight.setTranslationX(-1000.0F);
        }
    }

    /**
     * Sends the paired live wallpaper uuid as the request body, or an empty string when there is
     * none.
     */
    private void fetchBestLiveWallpapers(boolean forceShowDialog) {
        if (forceShowDialog) {
            loadingDialog.show(getString(R.string.fetch_wallpapers_loading_dialog_message));
        }
        String fileType = ThemeUtils.getContentType();
        ConfigResponse response = ConfigResponse.load(this);
        String pairedLWuuid = response != null && !response.isEmpty() && response.hasPairedLW()
                ? "" + response.pairedLW.uuid : "";
        WallpapersListRequest body = new WallpapersListRequest(pairedLWuuid);
        disposables.add(
                WThemeApi.getInstance().getBestWallpapers(fileType, "unity", body)
                        .map(themeResponses -> cacheBestLiveWallpapers(forceShowDialog, themeResponses))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(showDialog -> onBestLiveWallpapersFetched(showDialog),
                                error -> onBestLiveWallpapersError(error)));
    }

    /**
     * Handles an updated state once by marking it consumed, then refreshes the badge.
     */
    private void onRewardUiState(RewardsViewModel.UiState state) {
        if (state.updated) {
            state.consumed = true;
            updateRewardBadge();
        }
    }

    public static void openPackageOrStore(Context context, String packageName) {
        // Short names get the com.privolor.keyboard.theme. prefix, so "neon" becomes
        // "com.privolor.keyboard.theme.neon".
        if (!StringUtils.isFullPackageName(packageName)) {
            packageName = "com.privolor.keyboard.theme." + packageName;
        }
        if (isPackageInstalled(context, packageName)) {
            try {
                context.startActivity(context.getPackageManager().getLaunchIntentForPackage(packageName));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                // market: links need a store app. Without one, ActivityNotFoundException falls
                // back to the web store page.
                Uri storeUri = Uri.parse("market://details?id=" + packageName + "&referrer=utm_source%3D"
                        + ThemeUtils.getAppPackageName() + "%26utm_medium%3Dkbt_carousel_nonpaired");
                context.startActivity(new Intent(Intent.ACTION_VIEW, storeUri));
            } catch (ActivityNotFoundException e) {
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Skipped when bindSplashViews has not run yet.
     */
    private void hideSplashAnimations() {
        if (splashAnimation == null) {
            return;
        }
        splashAnimation.setVisibility(View.GONE);
        splashAnimation.pauseAnimation();
        splashProgressAnimation.setVisibility(View.GONE);
        splashProgressAnimation.pauseAnimation();
    }

    private void fetchMoreThemes(boolean forceShowDialog) {
        if (forceShowDialog) {
            loadingDialog.show(getString(R.string.fetch_more_themes_loading_dialog_message));
        }
        String themeType = ThemeUtils.getContentType();
        disposables.add(
                WThemeApi.getInstance().getMoreThemes(themeType, 0)
                        .map(themeResponses -> cacheMoreThemes(forceShowDialog, themeResponses))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(showDialog -> onMoreThemesFetched(showDialog),
                                error -> onMoreThemesError(error)));
    }

    private static void logRewardStateError(Throwable error) {
        Log.e(TAG, "getUiStateStream", error);
    }

    /**
     * NEW_TASK lets callers pass a non-activity context. The intent starts only if some app
     * resolves it.
     */
    public static void openUrl(Context context, String url) {
        Log.d(TAG, "openURL " + url);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(url));
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (browserIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(browserIntent);
        }
    }

    private void onHomeResumed() {
    }

    private void fetchKeyboards(boolean forceShowDialog) {
        if (forceShowDialog) {
            loadingDialog.show(getString(R.string.fetch_themes_loading_dialog_message));
        }
        String themeType = ThemeUtils.getContentType();
        disposables.add(
                WThemeApi.getInstance().getKeyboards(themeType, 0)
                        .map(themeResponses -> cacheKeyboards(forceShowDialog, themeResponses))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(showDialog -> onKeyboardsFetched(showDialog),
                                error -> onKeyboardsError(error)));
    }

    /**
     * dev_team_user_ids holds a JSON array of ids. On the first match, the Crashlytics user id is
     * set and the loop stops.
     */
    private static void reportDevTeamUser(String uid) {
        String jsonIds = FirebaseRemoteConfig.getInstance().getString("dev_team_user_ids");
        String[] ids = new Gson().fromJson(jsonIds, String[].class);
        for (String id : ids) {
            if (id.equals(uid)) {
                FirebaseCrashlytics.getInstance().setUserId(uid);
                break;
            }
        }
    }

    /**
     * Uses the same interstitial limit as openCustomization. A pending reward is consumed and
     * forwarded as extra_reward_action.
     */
    private void openWallpaperActivity(boolean showInterstitial) {
        if (shouldSkipInterstitial()) {
            showInterstitial = false;
        }
        Profiler.getInstance().start();
        Intent intent = new Intent(this, WallpaperActivity.class);
        intent.putExtra("extra_show_interstitial", showInterstitial);
        if (rewardActionPending) {
            rewardsViewModel.consumeReward();
            intent.putExtra("extra_reward_action", true);
            rewardActionPending = false;
        }
        startActivity(intent);
    }

    /**
     * Starts the consent flow, which has four ways to continue startup. If consent already allows
     * ads and no answer has come yet, startup continues at once. Otherwise the consent answer and
     * form, a geolocation result outside the EU, or the 5-second timeout continue it.
     * consentFlowDone marks that one path has run.
     */
    private void initConsent() {
        loadingStartTime = System.currentTimeMillis();
        if (gdprHelper == null) {
            gdprHelper = new GDPRHelper(this);
        }
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(this, params,
                () -> onConsentInfoUpdated(),
                error -> onConsentInfoFailed(error));

        if (consentInformation.canRequestAds() && !consentChecked) {
            consentFlowDone = true;
            hideStaticLoading();
            startSplashAnimation();
            initAfterConsent();
        }

        fetchGeolocation();
        // continue startup if the consent check doesn't answer in time
        new Handler(Looper.getMainLooper()).postDelayed(() -> onConsentTimeout(), 5000L);
    }

    private void fetchLiveWallpapers(boolean forceShowDialog) {
        if (forceShowDialog) {
            loadingDialog.show(getString(R.string.fetch_wallpapers_loading_dialog_message));
        }
        String fileType = ThemeUtils.getContentType();
        // Ratio matching is sent as 1 when enabled and 0 otherwise.
        int ratioMatchParam = AppSettings.isRatioMatchEnabled(this) ? 1 : 0;
        disposables.add(
                WThemeApi.getInstance().getWallpapers(fileType, 0, "unity", ratioMatchParam)
                        .map(themeResponses -> cacheLiveWallpapers(forceShowDialog, themeResponses))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(showDialog -> onLiveWallpapersFetched(showDialog),
                                error -> onLiveWallpapersError(error)));
    }

    private static void logDevTeamCheckError(Throwable error) {
        error.printStackTrace();
    }

    /**
     * Opens the premium app's store URL with a referrer naming this app.
     */
    public static void openPremiumApp(Context context) {
        String packageName = ThemeUtils.getAppPackageName();
        openUrl(context, ThemeUtils.getPremiumAppStoreUrl(context) + "&referrer=utm_source%3D" + packageName
                + "%26utm_medium%3Dkbt_premium%26utm_term%3Dfree%252Bpremium%252Bkeyboard");
    }

    /**
     * Only cs and kb change labels; any other type keeps the layout's texts.
     * refreshLocalizedStrings applies the same mapping with localized strings.
     */
    private void updateHomeButtonLabels(String type) {
        switch (type) {
            case "cs":
                setLiveWallpaperButton.setText(getString(R.string.wallpaper_themes));
                setKeyboardThemeButton.setText(getString(R.string.best_live_wallpapers));
                bestThemeText.setText(getString(R.string.keyboard_themes));
                bestThemeAdLogo.setVisibility(View.GONE);
                csaSettingsButton.setText(getString(R.string.best_app_text));
                break;
            case "kb":
                setLiveWallpaperButton.setText(getString(R.string.wallpaper_themes));
                setKeyboardThemeButton.setText(getString(R.string.best_live_wallpapers));
                break;
            default:
                break;
        }
    }

    public void onStartupAdsLoaded() {
    }

    /**
     * Hides the loading overlay, the splash animations and, if present, the loading screen.
     */
    public void hideStartLoading() {
        Log.d(TAG, "hideStartLoading ");
        loadingOverlay.setVisibility(View.GONE);
        hideSplashAnimations();
        View loadingScreen = findViewById(R.id.loadingScreen);
        if (loadingScreen != null) {
            loadingScreen.setVisibility(View.GONE);
        }
    }

    /**
     * Called when a consent path starts the splash.
     */
    public void hideStaticLoading() {
        staticLoadingView.setVisibility(View.GONE);
    }

    /**
     * Runs on the Timer thread. It posts only once, because the rating_notification preference is
     * set afterwards, and only while the main keyboard package is installed. On Android 12 and
     * later a PendingIntent must declare mutability, hence FLAG_IMMUTABLE.
     */
    public void showRatingNotification() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getString("rating_notification", "").equals("")
                && isPackageInstalled(this, Constants.KEYBOARD_PACKAGE_NAME)) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Android 8 (O) and later drop a notification without a channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(new NotificationChannel(RATING_CHANNEL_ID,
                        getString(R.string.noti_rate_title), NotificationManager.IMPORTANCE_DEFAULT));
            }
            NotificationCompat.Builder notiBuilder =
                    new NotificationCompat.Builder(this, RATING_CHANNEL_ID)
                            .setSmallIcon(R.drawable.ic_stat_default)
                            .setColor(getResources().getColor(R.color.w_color))
                            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon))
                            .setAutoCancel(true)
                            .setContentTitle(getString(R.string.noti_rate_title))
                            .setContentText(getString(R.string.noti_rate_second_half));
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("market://details?id=" + ThemeUtils.getAppPackageName()));
            notiBuilder.setContentIntent(PendingIntent.getActivity(this, 0, i,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                            : PendingIntent.FLAG_UPDATE_CURRENT));
            // Uses the fixed notification id 12345, so a second post would replace the first.
            notificationManager.notify(12345, notiBuilder.build());
            prefs.edit().putString("rating_notification", "1").apply();
        }
    }

    /**
     * Shown from onCreate. hideStartLoading and hideStaticLoading hide the two parts separately.
     */
    public void showLoadingOverlay() {
        loadingOverlay.setVisibility(View.VISIBLE);
        staticLoadingView.setVisibility(View.VISIBLE);
    }

    public void startSetWallpaper() {
        startSetWallpaperFlow(false);
    }

    /**
     * Can run from startApp, onResume or an ad's close callback. Split10 variants D and E hide the
     * native max-height view and leave the bottom native invisible, while B and C remove the
     * bottom native. The method then binds buttons, picks the daily reward or more themes slot,
     * chooses the layout and handles intent extras.
     */
    public void setupHomeScreen() {
        Split10 split10 = Split10.getInstance();
        if (!split10.variantB && !split10.variantC) {
            if (split10.variantE) {
                nativeMaxHeightView.setVisibility(View.GONE);
                nativeBottomContainer.setVisibility(View.INVISIBLE);
                applySplitVariantE();
            } else if (split10.variantD) {
                nativeMaxHeightView.setVisibility(View.GONE);
                nativeBottomContainer.setVisibility(View.INVISIBLE);
                applySplitVariantD();
            }
        } else {
            nativeBottomContainer.setVisibility(View.GONE);
        }

        applyHomeSplitDefaults();
        LocalNotificationsHelper.scheduleReminders(this);

        ConfigResponse configResponse = ConfigResponse.load(this);
        if (!configResponse.isEmpty() && configResponse.hasPairedLW()) {
            hasLiveWallpaper = true;
        }
        ComboThemePickerBSD.bindOpenButton(this, findViewById(R.id.main_btn_combo), configResponse);

        Bundle bundle = new Bundle();
        bundle.putString("Screen", "main_screen");
        getFirebaseAnalytics(this).logEvent("Show_Screen", bundle);

        Log.d(TAG, "haslive: " + hasLiveWallpaper);
        rewardBadge = findViewById(R.id.main_reward_badge);
        rewardGroup = findViewById(R.id.main_reward_group);
        rewardGroup.setOnClickListener(this::onDailyRewardClick);
        Button rateThemeButton = findViewById(R.id.rate_theme);

        // With SplitHome custom buttons on, the shared home listener is not attached here.
        if (!SplitHome.getInstance().customButtons) {
            setKeyboardButton.setOnClickListener(homeButtonClickListener);
            setWallpaperButton.setOnClickListener(homeButtonClickListener);
            moreThemesButton.setOnClickListener(homeButtonClickListener);
            bestThemeParent.setOnClickListener(homeButtonClickListener);
            dailyRewardButton.setOnClickListener(homeButtonClickListener);
            callScreensButton.setOnClickListener(homeButtonClickListener);
            setLiveWallpaperButton.setOnClickListener(homeButtonClickListener);
            setKeyboardThemeButton.setOnClickListener(homeButtonClickListener);
        }

        rateThemeButton.setOnClickListener(this::onRateThemeClick);

        if (Split08.getInstance().dailyRewardEnabled) {
            moreThemesButton.setVisibility(View.GONE);
            slot3AdLogo.setVisibility(View.GONE);
            dailyRewardButton.setVisibility(View.VISIBLE);
        } else {
            moreThemesButton.setVisibility(View.VISIBLE);
            slot3AdLogo.setVisibility(View.VISIBLE);
            dailyRewardButton.setVisibility(View.GONE);
        }

        callScreenContainer.setVisibility(View.VISIBLE);
        if (OnboardingConfigHelper.isMoreThemesHomeLayout()) {
            setKeyboardButton.setVisibility(View.GONE);
            setLiveWallpaperButton.setVisibility(View.GONE);
            setKeyboardThemeButton.setVisibility(View.VISIBLE);
            moreThemesParent.setVisibility(View.VISIBLE);
            callScreensButton.setVisibility(View.GONE);
            slot3AdLogo.setVisibility(View.GONE);
            refreshLocalizedStrings();
        } else {
            setKeyboardButton.setVisibility(View.GONE);
            setLiveWallpaperButton.setVisibility(View.VISIBLE);
            setKeyboardThemeButton.setVisibility(View.VISIBLE);
            moreThemesParent.setVisibility(View.GONE);
            callScreensButton.setVisibility(View.VISIBLE);
        }

        ThemeSettings.setMainScreenSeen(this, true);
        processIntentExtras();
        updateRewardBadge();

        // The language screen takes precedence: it opens first, and onboarding is set up 200 ms
        // later underneath it if due. Otherwise onboarding starts directly and is marked as shown.
        if (OnboardingConfigHelper.shouldShowLanguageScreen(this)) {
            SessionStats.markLanguageScreenShown(this);
            openLanguageScreen();
            if (OnboardingConfigHelper.shouldShowOnboarding(this)) {
                mainHandler.postDelayed(this::setupOnboarding, 200L);
            }
            return;
        }

        if (OnboardingConfigHelper.shouldShowOnboarding(this)) {
            setupOnboarding();
            SessionStats.markOnboardingShown(this);
        }
    }

    /**
     * skipInterstitial true requests the wallpaper detail without an interstitial. Otherwise the
     * same cache-or-fetch flow as startSetKeyboard applies.
     */
    public void startSetWallpaperFlow(boolean skipInterstitial) {
        if (!Utility.isNetworkAvailable(this)) {
            Toast.makeText(this, "Please enable your internet connection to continue", Toast.LENGTH_LONG).show();
            return;
        }
        List<?> wallpapers = AppContentHelper.getInstance().getLiveWallpapers(this);
        if (wallpapers != null && !wallpapers.isEmpty()) {
            mainViewModel.resetPendingAction();
            lastButtonLabel = "set_wallpaper";
            sendButtonEvent("button_click", "set_wallpaper", ThemeUtils.getShortName());
            Log.d("event", "event: buttonClick");
            Bundle wallpapersBundle = new Bundle();
            wallpapersBundle.putString("label", "set_wallpaper");
            getFirebaseAnalytics(this).logEvent("buttonClick", wallpapersBundle);
            getFirebaseAnalytics(this).logEvent("set_wallpaper", new Bundle());
            // Skipping opens the wallpaper screen without offering an interstitial first.
            if (skipInterstitial) {
                mainViewModel.openWallpaperDetail(this, false);
            } else {
                mainViewModel.openWallpaperDetail(this);
            }
            return;
        }
        fetchLiveWallpapers(true);
    }

    /**
     * Live wallpaper results record the slot on RESULT_OK and send WallpaperSet for any result;
     * the success toast waits for onResume. A returning interstitial marks startup pending, so
     * onResume finishes the home setup.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (REQUEST_LIVE_WALLPAPER_DEFAULT == requestCode || REQUEST_LIVE_WALLPAPER_ALTERNATE == requestCode) {
            if (requestCode == REQUEST_LIVE_WALLPAPER_DEFAULT && resultCode == RESULT_OK) {
                WallpaperPlaybackManager.putString(this, "wallpaper_set", "default");
            } else if (requestCode == REQUEST_LIVE_WALLPAPER_ALTERNATE && resultCode == RESULT_OK) {
                WallpaperPlaybackManager.putString(this, "wallpaper_set", "alternate");
            }
            sendWallpaperSetEvent(WallpaperPlaybackManager.getString(this, "wallpaper_shortname"));
            if (RESULT_OK == resultCode) {
                wallpaperSetSuccess = true;
            }
        }

        if (REQUEST_CODE_SHOW_INTERSTITIAL == requestCode) {
            startupPending = true;
            if (RESULT_OK == resultCode) {
                mainViewModel.loadInterstitial();
            }
        }

        if (REQUEST_CODE_CHANGE_LANGUAGE == requestCode) {
            languageChanged = true;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Back is ignored during the splash. While onboarding shows, it steps the pager back and does
     * nothing on the first page. With the exit popup split on, ordered checks choose a reminder:
     * cases 1, 2, 3 and 5 when live wallpaper is the main feature, and 8, 9, 6 and 7 otherwise. A
     * missing paired wallpaper exits instead of showing a wallpaper sheet. Without the split, the
     * app exits if the keyboard app is installed and shows the exit dialog otherwise.
     */
    @Override
    public void onBackPressed() {
        if (!splashFinished) {
            Log.d(TAG, "onBackPressed - Splash Loading not finished yet. Skipping.");
            return;
        }

        if (onboardingContainer.getVisibility() == View.VISIBLE) {
            if (onboardingPager.getCurrentItem() != 0) {
                onboardingPager.setCurrentItem(onboardingPager.getCurrentItem() - 1);
            }
            return;
        }

        boolean waveKeyboardInstalled = isWaveKeyboardInstalled(this);
        boolean isMainFeatureLw = ThemeSettings.isLwMainFeature(this);
        boolean isSetKeyboardClicked = ThemeSettings.isClickSetKeyboard(this);
        boolean isGetKeyboardClicked = ThemeSettings.isClickGetKeyboard(this);
        boolean isSetWallpaperClicked = ThemeSettings.isClickSetWallpaper(this);
        // Applying counts as done if any keyboard was applied or apply wallpaper was clicked.
        boolean isApplyWallpaperClicked = ThemeSettings.getAppliedKeyboardsCount(this) > 0
                || ThemeSettings.isClickApplyWallpaper(this);

        Log.d(TAG, "onBackPressed -"
                + "\n isWaveKeyboardInstalled " + waveKeyboardInstalled
                + "\n isMainFeatureLw " + isMainFeatureLw
                + "\n isSetKeyboardClicked " + isSetKeyboardClicked
                + "\n isGetKeyboardClicked " + isGetKeyboardClicked
                + "\n isSetWallpaperClicked " + isSetWallpaperClicked
                + "\n isApplyWallpaperClicked " + isApplyWallpaperClicked
                + "\n");

        if (SplitPopupExit.getInstance().enabled) {
            AppAttrib pairedLW = ConfigResponse.load(this).pairedLW;
            if (isMainFeatureLw) {
                if (!isSetWallpaperClicked) {
                    if (pairedLW == null) {
                        exitApp();
                        return;
                    }
                    showWallpaperReminder(ForgotApplyWallpaperBSD.NextScreen.WALLPAPER_DETAIL, "1", true);
                } else if (isSetWallpaperClicked && !isApplyWallpaperClicked) {
                    if (pairedLW == null) {
                        exitApp();
                        return;
                    }
                    showWallpaperReminder(ForgotApplyWallpaperBSD.NextScreen.WALLPAPER_APPLY, "2", true);
                } else if (isSetWallpaperClicked && isApplyWallpaperClicked && !isSetKeyboardClicked) {
                    showKeyboardReminder(ForgotApplyKeyboardBSD.NextScreen.KEYBOARD_DETAIL, "3", true);
                } else if (isSetWallpaperClicked && isApplyWallpaperClicked && isSetKeyboardClicked
                        && !waveKeyboardInstalled) {
                    showKeyboardReminder(ForgotApplyKeyboardBSD.NextScreen.KEYBOARD_DOWNLOAD, "5", true);
                } else {
                    exitApp();
                }
            } else if (!isSetWallpaperClicked) {
                if (pairedLW == null) {
                    exitApp();
                    return;
                }
                // For example, when live wallpaper is not the main feature and set wallpaper was
                // never clicked, case 8 opens the wallpaper detail sheet.
                showWallpaperReminder(ForgotApplyWallpaperBSD.NextScreen.WALLPAPER_DETAIL, "8", true);
            } else if (isSetWallpaperClicked && !isApplyWallpaperClicked) {
                if (pairedLW == null) {
                    exitApp();
                    return;
                }
                showWallpaperReminder(ForgotApplyWallpaperBSD.NextScreen.WALLPAPER_APPLY, "9", true);
            } else if (!isSetKeyboardClicked) {
                showKeyboardReminder(ForgotApplyKeyboardBSD.NextScreen.KEYBOARD_DETAIL, "6", true);
            } else if (isSetKeyboardClicked && !isGetKeyboardClicked && !OnboardingConfigHelper.shouldOpenKeyboards()
                    && !waveKeyboardInstalled) {
                showKeyboardReminder(ForgotApplyKeyboardBSD.NextScreen.KEYBOARD_DOWNLOAD, "7", true);
            } else if (isSetKeyboardClicked && !isGetKeyboardClicked && OnboardingConfigHelper.shouldOpenKeyboards()) {
                showKeyboardReminder(ForgotApplyKeyboardBSD.NextScreen.KEYBOARD_DOWNLOAD, "7", true);
            } else {
                exitApp();
            }
        } else {
            if (waveKeyboardInstalled) {
                exitApp();
            } else {
                showExitDialog();
            }
        }
    }

    /**
     * The order of steps matters. The subjects exist before the Facebook deferred link callback
     * can use them, and the per-session ad counters are reset before any ad loads. The splash
     * views are bound before initConsent, which may start the splash at once. loadingDialog exists
     * before fetchAllStartupData, whose handlers dismiss it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeSettings.setCurrVisibleScreen(this, "home");
        ThemeSettings.setCurrInterstPlace(this, "startup");

        appLinkSubject = PublishSubject.create();
        configSubject = BehaviorSubject.create();

        loadingDialog = new LoadingDialog(this);

        if (Utility.isFacebookEnabled(this)) {
            AppLinkData.fetchDeferredAppLinkData(this, appLinkData -> processDeepLink(appLinkData));
        }

        InstalledAppRepository.getInstance().setContext(this);
        InstalledAppRepository.getInstance().fetchInstalledApps("app onCreate()");
        WallpapersRepository.get().setContext(this);
        WallpapersRepository.get().fetchInstalledApps("app onCreate()");

        SessionStats.onSessionStart(this);
        // Session counters for ad clicks and impressions start from zero each time the activity is
        // created.
        ThemeSettings.setAdClicksThisSession(this, 0);
        ThemeSettings.setAdImpressionsThisSession(this, 0);
        ThemeSettings.setInterstImpressionsThisSession(this, 0);
        ThemeSettings.setNativeAdsClicksThisSession(this, 0);
        ThemeSettings.setInterstitialAdsClicks(this, 0);

        SoftKeyboardManager.getInstance().reset();
        SoftKeyboardManager.getInstance().init(this);

        setContentView(R.layout.activity_main);

        restoredFromState = savedInstanceState != null;

        setWallpaperLabel = getString(R.string.set_wallpaper);

        callScreenContainer = findViewById(R.id.animatedCallScreen);
        callScreenContainer.setOnClickListener(csaClickListener);

        csaButton = findViewById(R.id.btn_csa);
        csaButton.setOnClickListener(csaClickListener);
        csaButton.setVisibility(View.GONE);

        eventQueue = new ConcurrentLinkedQueue<>();

        try {
            appVersionCode = Integer.toString(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Schedules the rating notification for 600000 ms, ten minutes, after creation.
        timer.schedule(timerTask, 600000L);
        mainViewModel = ViewModelProviders.of(this).get(MainViewModel.class);
        mainViewModel.getLoadingState().observe(this, loadingObserver);
        mainViewModel.getActionLiveData().observe(this, userActionObserver);
        mainViewModel.init();

        rewardsViewModel = ViewModelProviders.of(this).get(RewardsViewModel.class);

        callScreenDownloadHelper = new CallScreenDownloadHelper(this);

        ConfigManager.get().onAvailableRequest(this, configResponse -> onConfigAvailable(configResponse));

        initPlaceholder();

        // When the one-day cooldown has expired, it is reset, starting a new day-long period.
        oneDayCooldown = new TimeCooldownUtil(this, "one_day_after", TimeUnit.DAYS.toMillis(1L));
        if (oneDayCooldown.isExpired()) {
            oneDayCooldown.reset();
        }

        startupFullscreenAd = NativeFullscreenAd.startupInstance;

        AppState.getInstance().activityState = AppState.ActivityState.Created;

        initViews();
        // after initViews: a stored deeplink relabels the home buttons
        setupDeferredDeeplink();
        showWaveNotificationsIfNeeded();
        showLoadingOverlay();

        ViewGroup parent = findViewById(R.id.main_parent);
        // Inflates the home layout chosen by the SplitHome split into main_parent.
        parent.addView(LayoutInflater.from(this).inflate(SplitHome.getInstance().layoutId, parent, false));

        showLoadingScreen();
        bindSplashViews();
        initConsent();

        splitInstallManager = SplitInstallManagerFactory.create(this);
        splitInstallManager.registerListener(splitInstallListener);

        mainViewModel.onConsentStarted();
        // A stored test color keeps sending test_deeplink on launches while the returned count
        // stays at 3 or below.
        String color = ThemeSettings.getColor(this);
        if (StringUtils.isNotEmpty(color) && !"nocolor".equals(color)
                && ThemeSettings.incrementTestDeeplinkCount(this) <= 3) {
            sendTestDeeplinkEvent();
        }

        fetchAllStartupData();
        FirebaseAnalytics.getInstance(this).logEvent("show_home_screen", new Bundle());
    }

    /**
     * Disposing the CompositeDisposable also disposes anything added to it later, so fetch results
     * no longer reach this activity.
     */
    @Override
    protected void onDestroy() {
        AppState.getInstance().activityState = AppState.ActivityState.Destroyed;
        splitInstallManager.unregisterListener(splitInstallListener);
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        // The rating notification is scheduled again by the next onCreate.
        timer.cancel();
        super.onDestroy();
    }

    /**
     * GlobalEventBus delivers ExitAppEvent only while the activity is registered, between onStart
     * and onStop.
     */
    @Subscribe
    public void onExitAppEvent(ExitAppEvent event) {
        exitApp();
    }

    /**
     * setIntent makes the extra checks, such as hasRewardExtra, read the newest intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * Cancelling the countdown keeps a paused screen from loading an interstitial when it ends.
     */
    @Override
    protected void onPause() {
        AppState.getInstance().activityState = AppState.ActivityState.Paused;
        if (interstitialTimer != null) {
            interstitialTimer.cancel();
        }
        super.onPause();
    }

    /**
     * Refreshes labels and deep links on every resume. A startup ad deferred while paused is shown
     * now, in the same order as in startApp, and pending setup is finished with the same overlay
     * and reward checks. An overlay request or a reward launch keeps startupPending set, so a
     * later resume finishes the setup.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        AppState.getInstance().activityState = AppState.ActivityState.Resumed;
        if (splashFinished) {
            ThemeSettings.setCurrVisibleScreen(this, "home");
        }
        onHomeResumed();
        checkAppLinkData();
        DailyReceiver.schedule(this);
        refreshLocalizedStrings();

        // After the language screen returns, the home ad appears when onboarding is not due, and
        // onboarding is marked as shown.
        if (languageChanged) {
            if (!OnboardingConfigHelper.shouldShowOnboarding(this)) {
                displayAd();
            }
            SessionStats.markOnboardingShown(this);
        }

        if (interstitialPending) {
            interstitialPending = false;
            if (startupFullscreenAd.isLoaded()) {
                startupFullscreenAd.show();
            } else if (mainViewModel.isInterstitialLoaded()) {
                showInterstitialAd();
            } else if (mainViewModel.isAppOpenLoaded()) {
                showAppOpenAd();
            } else {
                startupPending = true;
            }
        }

        if (startupPending) {
            if (requestOverlayPermissionIfNeeded()) {
                requestPermissionAndContinue();
                startupPending = true;
                return;
            }
            if (hasRewardExtra()) {
                processRewardPopupIntent();
                startupPending = true;
                return;
            }
            startupPending = false;
            hideStartLoading();
            setupHomeScreen();
        }

        enableMainButtons();
        updateRewardBadge();

        if (wallpaperSetSuccess) {
            wallpaperSetSuccess = false;
            Toast.makeText(this, R.string.wallpaper_set_success, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The reward state subscription is disposed automatically at the matching stop. The home ad is
     * refreshed when no onboarding or language screen is due, or once an ad has already been
     * shown.
     */
    @Override
    public void onStart() {
        super.onStart();
        GlobalEventBus.register(this);
        if (deeplinkPrefs != null) {
            deeplinkPrefs.registerOnSharedPreferenceChangeListener(deeplinkPrefsListener);
        }
        rewardsViewModel.getUiState()
                .filter(state -> isRewardStateUnhandled(state))
                .observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(state -> onRewardUiState(state), error -> logRewardStateError(error));
        if (!OnboardingConfigHelper.shouldShowOnboarding(this) && !OnboardingConfigHelper.shouldShowLanguageScreen(this)
                || adDisplayed) {
            displayAd();
        }
        if (startupPending) {
            hideStartLoading();
        }
    }

    /**
     * Unregisters what onStart registered and releases the call screen download helper.
     */
    @Override
    public void onStop() {
        GlobalEventBus.unregister(this);
        if (deeplinkPrefs != null) {
            deeplinkPrefs.unregisterOnSharedPreferenceChangeListener(deeplinkPrefsListener);
        }
        if (callScreenDownloadHelper != null) {
            callScreenDownloadHelper.release();
        }
        super.onStop();
    }

    /**
     * Shown from onCreate and hidden by hideStartLoading.
     */
    public void showLoadingScreen() {
        findViewById(R.id.loadingScreen).setVisibility(View.VISIBLE);
    }

    /**
     * Runs once. Offline it goes straight to the home screen. Otherwise a background thread polls
     * every 500 ms; the wait ends early only after 4 seconds, when the ad is no longer awaited or
     * waiting is skipped for notification, reward, skip-extra or restored launches. With a 10000
     * ms timeout, secondsPoll is 10 and the loop makes at most 20 passes. With a timeout under 4
     * seconds it always runs to the end and logs wait_ads_timeout.
     */
    public void startApp() {
        if (appStarted) {
            return;
        }
        appStarted = true;
        appStartTime = System.currentTimeMillis();

        if (!Utility.isNetworkAvailable(this)) {
            splashFinished = true;
            ThemeSettings.setCurrVisibleScreen(this, "home");
            hideStartLoading();
            setupHomeScreen();
            return;
        }

        initAdsIfNeeded();

        int secondsPoll = (int) TimeUnit.MILLISECONDS.toSeconds(OnboardingConfigHelper.getWaitAdsTimeoutMillis());
        waitAdsStartTime = System.currentTimeMillis();
        new Thread(new Runnable() {
            @Override
            public void run() {
                splashProgress = 0.0F;

                boolean notificationRequestReceived = hasNotificationExtras();
                boolean rewardRequestReceived = hasRewardExtra();
                boolean rewardFlowEnabled = isRewardFlowEnabled();
                boolean skipStartupAd = hasSkipStartupAdExtra();

                // polls every half second until the ads are ready or the timeout is reached
                while (splashProgress < secondsPoll) {
                    boolean adLoaded = shouldShowStartupAd()
                            ? mainViewModel.isAppOpenLoaded() : mainViewModel.isInterstitialLoaded();
                    boolean adFinished = shouldShowStartupAd()
                            ? mainViewModel.isAppOpenFinished() : mainViewModel.isInterstitialFinished();
                    boolean startAndFill = OnboardingConfigHelper.isStartAndFill();
                    boolean noBufferedNative = !mainViewModel.isNativeReady();
                    boolean skipWaiting = notificationRequestReceived || rewardFlowEnabled || skipStartupAd
                            || restoredFromState;
                    // With start-and-fill, waiting goes on while the startup ad is not loaded and
                    // either it has not finished or no buffered native has arrived. Without
                    // start-and-fill, waiting goes on only while no buffered native has arrived.
                    boolean keepWaiting = startAndFill
                            ? !adLoaded && (!adFinished || noBufferedNative)
                            : noBufferedNative;

                    // Setting splashProgress to secondsPoll ends the loop after this pass's
                    // increment.
                    if (splashProgress >= 4.0F && (!keepWaiting || skipWaiting)) {
                        firstAdLoadedTime = System.currentTimeMillis();
                        splashProgress = secondsPoll;
                    }

                    splashProgress += 0.5F;
                    SystemClock.sleep(500L);
                }

                if (firstAdLoadedTime > 0L) {
                    int successfulWaitAdsTimeSeconds = (int) (firstAdLoadedTime - waitAdsStartTime) / 1000;
                    Bundle bundle = new Bundle();
                    bundle.putInt("value", successfulWaitAdsTimeSeconds);
                    FirebaseAnalytics.getInstance(Main.this).logEvent("wait_ads_success_time_seconds", bundle);
                } else {
                    FirebaseAnalytics.getInstance(Main.this).logEvent("wait_ads_timeout", new Bundle());
                }

                // The 400 ms pause keeps the 100% state visible before the screen changes.
                finishSplashLoading();
                SystemClock.sleep(400L);
                loadingEndTime = System.currentTimeMillis();
                logProfiling();
                splashFinished = true;

                // The rest runs on the main thread. It bails out if the activity is destroyed,
                // preloads the next interstitial and the optional app-open-on-resume ad, and
                // defers to onResume when paused. Otherwise it tries the fullscreen native, the
                // interstitial and the app-open ad in that order; each ad shown marks startup
                // pending, so onResume completes the home setup.
                mainHandler.post(() -> {
                    if (isDestroyed()) {
                        Log.d(TAG, "startApp - Activity destroyed. Skipping.");
                        return;
                    }

                    if (!mainViewModel.isAdsLoaded()) {
                        mainViewModel.initAds();
                    }

                    mainViewModel.loadInterstitial();
                    if (StringUtils.isNotEmpty(getString(R.string.admob_app_open_onresume))
                            && AdConfigHelper.isAppOpenOnResumeEnabled()) {
                        mainViewModel.loadAppOpenOnResume();
                    }

                    if (AppState.getInstance().activityState.isPaused()) {
                        Log.d(TAG, "startApp - Activity paused. Skipping.");
                        interstitialPending = true;
                        return;
                    }

                    if (startupFullscreenAd.isLoaded()) {
                        Log.d(TAG, "startupFullscreenNative.isLoaded");
                        if (startupFullscreenAd.show()) {
                            startupPending = true;
                            return;
                        }
                    } else {
                        Log.d(TAG, "startupFullscreenNative not loaded");
                    }

                    UserSettings.setEnabled(Main.this, true);

                    if (mainViewModel.isInterstitialLoaded()) {
                        startupPending = true;
                        showInterstitialAd();
                        return;
                    }

                    if (mainViewModel.isAppOpenLoaded()) {
                        startupPending = true;
                        showAppOpenAd();
                        return;
                    }

                    if (!OnboardingConfigHelper.shouldShowLanguageScreen(Main.this)
                            && !OnboardingConfigHelper.shouldShowOnboarding(Main.this)) {
                        displayAd();
                    }

                    if (requestOverlayPermissionIfNeeded()) {
                        requestPermissionAndContinue();
                        startupPending = true;
                        return;
                    }

                    if (rewardRequestReceived) {
                        processRewardPopupIntent();
                        startupPending = true;
                        return;
                    }

                    hideStartLoading();
                    setupHomeScreen();
                });
            }
        }).start();
    }

    /**
     * Restarts the set whenever it ends, turning the two-step sweep into an endless loop. cancel()
     * calls onAnimationCancel before onAnimationEnd, so the cancelled flag stops that final
     * restart.
     */
    private static class AnimatorSetRepeater extends AnimatorListenerAdapter {
        boolean cancelled = false;
        private AnimatorSet animatorSet;

        public AnimatorSetRepeater(AnimatorSet animatorSet) {
            this.animatorSet = animatorSet;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            cancelled = true;
            animatorSet.removeListener(this);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (!cancelled) {
                animatorSet.start();
            }
        }
    }

    /**
     * Posted on GlobalEventBus to make Main finish; onExitAppEvent handles it.
     */
    public static class ExitAppEvent {
    }
}
