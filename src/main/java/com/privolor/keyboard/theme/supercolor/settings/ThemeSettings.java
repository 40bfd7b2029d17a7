/*
 * Keeps app-wide state as static get and set pairs over SharedPreferences. Most keys live in the
 * Context's default preferences; the current reward, the reward item list and the Unity wallpaper
 * shortname are kept through MultiprocessPreferences instead. Values are booleans, int counters,
 * floats or strings under fixed keys, and a few keys join a prefix with a shortname to get one
 * entry per package. Counters advance through read-then-write increment helpers that return the
 * new value. Reward items are stored as Gson JSON, read back as a list, and given unlock dates and
 * states by computeRewardItemStates.
 */
package com.privolor.keyboard.theme.supercolor.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.ads.AdConfigHelper;
import com.privolor.keyboard.theme.supercolor.callscreen.MultiprocessPreferences;
import com.privolor.keyboard.theme.supercolor.reward.RewardItem;
import com.privolor.keyboard.theme.utils.FirebaseHelper;
import com.privolor.keyboard.theme.utils.StringUtils;
import com.privolor.livewallpaper.data.AppAttrib;
import com.privolor.livewallpaper.data.WallpaperDiskManager;
import com.privolor.livewallpaper.reward.RewardSettings;
import com.privolor.livewallpaper.util.Utility;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ThemeSettings {

    private static final String PREF_KEY_HAS_SENT_FIREBASE_HIGH_LTV_EVENT = "pref_key_has_sent_firebase_high_ltv_event_once";
    /**
     * Prefix joined with a package shortname, so "abc" gives the key
     * "pref_key_has_sent_firebase_high_ltv_event_once_abc". Even an empty shortname gives a key
     * distinct from the single flag above, which lacks the trailing underscore.
     */
    private static final String PREF_KEY_HAS_SENT_FIREBASE_HIGH_LTV_EVENT_NAME = "pref_key_has_sent_firebase_high_ltv_event_once_";
    private static final String PREF_KEY_FIREBASE_ACCUMULATED_HIGH_LTV = "pref_key_firebase_accumulated_high_ltv";
    private static final String PREF_KEY_SHOW_NOTIFICATIONS_PHONE_STATE_RATIONALE = "pref_key_show_notifications_phone_state_rationale";
    private static final String PREF_KEY_SHOW_NOTIFICATIONS_PERMISSION_RATIONALE = "pref_key_show_notifications_permission_rationale";
    private static final String PREF_KEY_IS_CLICK_POPUP_EXIT_APPLY_LW = "key_pref_click_popup_exit_apply_lw";
    private static final String PREF_KEY_IS_CLICK_SET_KEYBOARD = "key_pref_click_set_keyboard";
    private static final String PREF_KEY_IS_CLICK_SET_WALLPAPER = "key_pref_click_set_wallpaper";
    private static final String PREF_KEY_IS_CLICK_GET_KEYBOARD = "key_pref_click_get_keyboard";
    private static final String PREF_KEY_IS_CLICK_APPLY_WALLPAPER = "key_pref_click_apply_wallpaper";
    private static final String PREF_KEY_IS_USER_DOWNLOADED_LW = "key_pref_user_downloaded_lw";
    private static final String PREF_KEY_INSTALL_COUNT_JOB_TOTAL_RUNS = "key_pref_install_count_job_total_runs";
    private static final String PREF_KEY_ACTIVATE_CS_DISPLAYED = "activate_cs_displayed";
    private static final String PREF_KEY_ACTIVATE_KB_DISPLAYED = "activate__kb_displayed";
    private static final String PREF_KEY_RATE_US_DIALOG_SEEN = "key_pref_rate_us_dialog_seen";
    private static final String PREF_KEY_MAIN_SCREEN_SEEN = "key_pref_main_screen_seen";
    private static final String PREF_KEY_DAILY_REWARDS_SEEN = "key_pref_daily_rewards_seen";
    private static final String PREF_KEY_NOTIF_REMIND_WALLPAPER_SHOWN = "key_pref_notif_remind_wallpaper_shown";
    private static final String PREF_KEY_VFX_TOUCH_HINT_COMPLETE = "pref_key_vfx_touch_hint_complete";
    /**
     * The deeplink values, the current screen and the interstitial place are plain strings, with
     * "" as the value when none is stored.
     */
    private static final String PREF_KEY_DEEPLINK_LW_SHORTNAME = "pref_key_deeplink_lw_shortname";
    private static final String PREF_KEY_DEEPLINK_TYPE = "pref_key_deeplink_type";
    private static final String PREF_KEY_TEST_DEEPLINK_COUNT = "key_pref_test_deeplink_count";
    private static final String PREF_KEY_CURR_VISIBLE_SCREEN = "pref_key_curr_visible_screen";
    private static final String PREF_KEY_CURR_INTERST_PLACE = "pref_key_curr_interst_place";
    private static final String PREF_KEY_INSTALL_REFERRER_READ = "key_pref_install_referrer_read";
    /**
     * The three unlock prefixes take a shortname appended, giving one boolean per item and kind,
     * such as "unlocked_kb_abc".
     */
    private static final String PREF_KEY_UNLOCKED_LW = "unlocked_lw_";
    private static final String PREF_KEY_UNLOCKED_KB = "unlocked_kb_";
    private static final String PREF_KEY_UNLOCKED_CS = "unlocked_cs_";
    /**
     * Holds the installed-app count recorded by saveFirstTimeTotalInstalledApps; 0 means none has
     * been recorded yet.
     */
    private static final String PREF_KEY_PREV_INSTALL_COUNT = "key_pref_prev_install_count";
    private static final String PREF_KEY_INTERSTITIAL_CLICK_COUNT = "key_pref_interstitial_click_count";
    /**
     * The five counters whose keys end in "this_session" are stored like any other preference and
     * keep their value until a caller writes a new one through their public setters.
     */
    private static final String PREF_KEY_INTERSTITIAL_ADS_CLICKS_THIS_SESSION = "key_pref_interstitial_ads_clicks_this_session";
    private static final String PREF_KEY_INTERST_IMPRESSIONS_THIS_SESSION = "key_pref_interst_impressions_this_session";
    private static final String PREF_KEY_NATIVE_AD_CLICK_COUNT = "key_pref_native_ad_click_count";
    private static final String PREF_KEY_NATIVE_ADS_CLICKS_THIS_SESSION = "key_pref_native_ads_clicks_this_session";
    private static final String PREF_KEY_ADS_CLICKS_THIS_SESSION = "key_pref_ads_clicks_this_session";
    private static final String PREF_KEY_ADS_IMPRESSIONS_THIS_SESSION = "key_pref_ads_impressions_this_session";
    private static final String PREF_KEY_REWARDS_SCREEN_ENABLED = "key_pref_rewards_screen_enabled";
    /**
     * This key and the next are read and written through MultiprocessPreferences, not through the
     * default preferences used by most other keys.
     */
    private static final String PREF_KEY_CURRENT_REWARD = "key_pref_current_reward";
    private static final String PREF_KEY_REWARD_ITEMS = "key_pref_reward_items";
    private static final String PREF_KEY_ACCUMULATED_AD_REVENUE = "pref_key_accumulated_ad_revenue";
    private static final String PREF_KEY_UNITY_WALLPAPER_SHORTNAME = "pref_key_unity_wallpaper_shortname";
    /**
     * The pending action and target keys are written by this class but have no getter in it.
     */
    private static final String PREF_KEY_PENDING_ACTION = "pref_key_pending_action";
    private static final String PREF_KEY_PENDING_TARGET = "pref_key_pending_target";
    /**
     * Counter advanced by markApplyStarted and read by getAppliedKeyboardsCount.
     */
    private static final String PREF_KEY_APPLIED_KEYBOARDS_COUNT = "key_pref_applied_keyboards_count";

    public static boolean isHasSentHighLtvEvent(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(PREF_KEY_HAS_SENT_FIREBASE_HIGH_LTV_EVENT, false);
    }

    public static void setHasSentHighLtvEvent(Context context, boolean val) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREF_KEY_HAS_SENT_FIREBASE_HIGH_LTV_EVENT, val)
                .apply();
    }

    /**
     * Looks up one package's flag; a shortname never marked reads false.
     */
    public static boolean isHasSentHighLtvEventFor(Context context, String packageShortname) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(PREF_KEY_HAS_SENT_FIREBASE_HIGH_LTV_EVENT_NAME + packageShortname, false);
    }

    /**
     * Marks one package's event as sent, or clears it with false; the flags of other packages and
     * the single flag above are not touched.
     */
    public static void setHasSentHighLtvEventFor(Context context, String packageShortname, boolean val) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREF_KEY_HAS_SENT_FIREBASE_HIGH_LTV_EVENT_NAME + packageShortname, val)
                .apply();
    }

    /**
     * Defaults to 0 when no total has been stored.
     */
    public static float getFirebaseAccumulatedHighLtv(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getFloat(PREF_KEY_FIREBASE_ACCUMULATED_HIGH_LTV, 0);
    }

    /**
     * Replaces the stored total rather than adding to it, so accumulating means reading, adding
     * and writing the sum back.
     */
    public static void setFirebaseAccumulatedHighLtv(Context context, float value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putFloat(PREF_KEY_FIREBASE_ACCUMULATED_HIGH_LTV, value)
                .apply();
    }


    /**
     * Both rationale flags default to false until a setter stores a value, and either can be
     * cleared by passing false.
     */
    public static boolean isShowNotificationsPhoneStateRationale(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(PREF_KEY_SHOW_NOTIFICATIONS_PHONE_STATE_RATIONALE, false);
    }

    public static void setShowNotificationsPhoneStateRationale(Context context, boolean val) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREF_KEY_SHOW_NOTIFICATIONS_PHONE_STATE_RATIONALE, val)
                .apply();
    }


    public static boolean isShowNotificationsPermissionRationale(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(PREF_KEY_SHOW_NOTIFICATIONS_PERMISSION_RATIONALE, false);
    }

    public static void setShowNotificationsPermissionRationale(Context context, boolean val) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREF_KEY_SHOW_NOTIFICATIONS_PERMISSION_RATIONALE, val)
                .apply();
    }


    /**
     * The click flags from here through setClickApplyWallpaper are one-way: each setter only
     * writes true, and no method in this class clears them.
     */
    public static boolean isClickPopupExitApplyLw(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(PREF_KEY_IS_CLICK_POPUP_EXIT_APPLY_LW, false);
    }

    public static void setClickPopupExitApplyLw(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREF_KEY_IS_CLICK_POPUP_EXIT_APPLY_LW, true)
                .apply();
    }

    public static boolean isClickSetKeyboard(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(PREF_KEY_IS_CLICK_SET_KEYBOARD, false);
    }

    public static void setClickSetKeyboard(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREF_KEY_IS_CLICK_SET_KEYBOARD, true)
                .apply();
    }

    public static boolean isClickSetWallpaper(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(PREF_KEY_IS_CLICK_SET_WALLPAPER, false);
    }

    public static void setClickSetWallpaper(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREF_KEY_IS_CLICK_SET_WALLPAPER, true)
                .apply();
    }

    public static boolean isClickGetKeyboard(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(PREF_KEY_IS_CLICK_GET_KEYBOARD, false);
    }

    public static void setClickGetKeyboard(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREF_KEY_IS_CLICK_GET_KEYBOARD, true)
                .apply();
    }

    public static boolean isClickApplyWallpaper(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(PREF_KEY_IS_CLICK_APPLY_WALLPAPER, false);
    }

    public static void setClickApplyWallpaper(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREF_KEY_IS_CLICK_APPLY_WALLPAPER, true)
                .apply();
    }

    /**
     * Unlike the click flags, this setter takes a value, so the flag can be cleared by passing
     * false.
     */
    public static boolean isUserDownloadedLw(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(PREF_KEY_IS_USER_DOWNLOADED_LW, false);
    }

    public static void setUserDownloadedLw(Context context, boolean userDownloadedLw) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREF_KEY_IS_USER_DOWNLOADED_LW, userDownloadedLw)
                .apply();
    }

    /**
     * This counter has no increment helper; the setter replaces the stored value outright.
     */
    public static int getInstallCountJobTotalRuns(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getInt(PREF_KEY_INSTALL_COUNT_JOB_TOTAL_RUNS, 0);
    }

    public static void setInstallCountJobTotalRuns(Context context, int val) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(PREF_KEY_INSTALL_COUNT_JOB_TOTAL_RUNS, val)
                .apply();
    }

    /**
     * The two activate flags are one-way like the click flags: their setters only write true.
     */
    public static boolean isActivateCsDisplayed(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(PREF_KEY_ACTIVATE_CS_DISPLAYED, false);
    }

    public static void setActivateCsDisplayed(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREF_KEY_ACTIVATE_CS_DISPLAYED, true)
                .apply();
    }

    public static boolean isActivateKbDisplayed(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(PREF_KEY_ACTIVATE_KB_DISPLAYED, false);
    }

    public static void setActivateKbDisplayed(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREF_KEY_ACTIVATE_KB_DISPLAYED, true)
                .apply();
    }

    public static boolean isRateUsDialogSeen(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(PREF_KEY_RATE_US_DIALOG_SEEN, false);
    }

    /**
     * Takes a value, so the seen state can be reset by passing false.
     */
    public static void setRateUsDialogSeen(Context context, boolean val) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREF_KEY_RATE_US_DIALOG_SEEN, val)
                .apply();
    }

    /**
     * Compares case-sensitively against "lw"; with nothing stored, getMainFeature gives "" and the
     * result is false.
     */
    public static boolean isLwMainFeature(Context context) {
        String strFeature = getMainFeature(context);
        return "lw".equals(strFeature);
    }

    public static String getMainFeature(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getString("mainfeature", "");
    }

    /**
     * Because empty values are skipped, a stored main feature cannot be cleared through this
     * class, and getMainFeature returns "" only while none has ever been stored.
     */
    public static void setMainFeature(Context context, String val) {
        // Don't store empty values.
        if (StringUtils.isEmpty(val)) {
            return;
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("mainfeature", val)
                .apply();
    }

    /**
     * Tests null and "" directly instead of calling StringUtils.isEmpty; a skipped value leaves
     * any earlier one in place.
     */
    public static void setKeyboardApp(Context context, String val) {
        // Don't store empty values.
        if (val==null || "".equals(val)) {
            return;
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("keyboardapp", val)
                .apply();
    }

    public static String getKeyboardApp(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getString("keyboardapp", "");
    }

    /**
     * Returns "" until setFirstButton stores a non-empty value.
     */
    public static String getFirstButton(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getString("firstbutton", "");
    }

    public static void setFirstButton(Context context, String val) {
        // Don't store empty values.
        if (StringUtils.isEmpty(val)) {
            return;
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("firstbutton", val)
                .apply();
    }

    public static boolean isMainScreenSeen(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(PREF_KEY_MAIN_SCREEN_SEEN, false);
    }

    public static void setMainScreenSeen(Context context, boolean val) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREF_KEY_MAIN_SCREEN_SEEN, val)
                .apply();
    }

    public static void setDailyRewardsSeen(Context context, boolean val) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREF_KEY_DAILY_REWARDS_SEEN, val)
                .apply();
    }

    public static boolean isNotifRemindWallpaperShown(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(PREF_KEY_NOTIF_REMIND_WALLPAPER_SHOWN, false);
    }

    /**
     * One-way flag: the setter only writes true.
     */
    public static void setNotifRemindWallpaperShown(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREF_KEY_NOTIF_REMIND_WALLPAPER_SHOWN, true)
                .apply();
    }

    /**
     * Returns "nocolor", not "", when no color has been stored, so callers testing for absence
     * must compare with that value.
     */
    public static String getColor(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getString("color", "nocolor");
    }

    public static void setColor(Context context, String val) {
        // Don't store empty values.
        if (StringUtils.isEmpty(val)) {
            return;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously and returns only when the write is done. The apply used by
        // most setters here updates memory at once and writes to disk in the background.
        settings.edit().putString("color", val).commit();
    }

    public static boolean isVfxTouchHintComplete(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(PREF_KEY_VFX_TOUCH_HINT_COMPLETE, false);
    }

    public static void setVfxTouchHintComplete(Context context, boolean val) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREF_KEY_VFX_TOUCH_HINT_COMPLETE, val)
                .apply();
    }

    public static void setDeeplinkLwShortname(Context context, String val) {
        // A null context is quietly ignored here, as it is in setDeeplinkType,
        // setCurrVisibleScreen and setCurrInterstPlace. A null val goes to putString, which
        // removes the key, so the matching getter then returns "".
        if (context==null) return;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        settings.edit().putString(PREF_KEY_DEEPLINK_LW_SHORTNAME, val).apply();
    }

    /**
     * The getters have no context check and return "" when the key is absent.
     */
    public static String getDeeplinkLwShortname(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getString(PREF_KEY_DEEPLINK_LW_SHORTNAME, "");
    }

    public static void setDeeplinkType(Context context, String val) {
        if (context==null) return;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        settings.edit().putString(PREF_KEY_DEEPLINK_TYPE, val).apply();
    }

    public static String getDeeplinkType(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getString(PREF_KEY_DEEPLINK_TYPE, "");
    }

    /**
     * The first call returns 1 and each later call returns one more than the last. commit writes
     * the new count to disk before it is returned.
     */
    public static int incrementTestDeeplinkCount(Context context) {
        int val = PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(PREF_KEY_TEST_DEEPLINK_COUNT, 0) + 1;
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(PREF_KEY_TEST_DEEPLINK_COUNT, val)
                .commit();
        return val;
    }

    /**
     * Returns whatever string was last stored, or "" when none is.
     */
    public static String getCurrVisibleScreen(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getString(PREF_KEY_CURR_VISIBLE_SCREEN, "");
    }

    public static void setCurrVisibleScreen(Context context, String val) {
        if (context==null) return;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        settings.edit().putString(PREF_KEY_CURR_VISIBLE_SCREEN, val).apply();
    }

    public static String getCurrInterstPlace(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getString(PREF_KEY_CURR_INTERST_PLACE, "");
    }

    public static void setCurrInterstPlace(Context context, String val) {
        if (context==null) return;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        settings.edit().putString(PREF_KEY_CURR_INTERST_PLACE, val).apply();
    }

    public static boolean isInstallReferrerRead(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(PREF_KEY_INSTALL_REFERRER_READ, false);
    }

    /**
     * One-way flag: the setter only writes true, so the referrer is marked read for good as far as
     * this class goes.
     */
    public static void setInstallReferrerRead(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREF_KEY_INSTALL_REFERRER_READ, true)
                .apply();
    }

    /**
     * Checks for resources under package "com.privolor.livewallpaper." plus the paired shortname. For
     * example, "abc" checks "com.privolor.livewallpaper.abc" with name "abc". Without a shortname it
     * returns false without touching disk.
     */
    public static boolean hasWallpaperResources(Context context) {
        String shortname = getPairedLwShortname(context);
        if (StringUtils.isEmpty(shortname)) {
            return false;
        }
        else {
            return WallpaperDiskManager.appDirectoryExists(context,
                    "com.privolor.livewallpaper." + shortname, shortname);
        }
    }

    /**
     * The key is the prefix plus the shortname, so "abc" reads "unlocked_lw_abc". A null shortname
     * is joined as the text "null", following Java string concatenation.
     */
    public static boolean isUnlockedLw(Context context, String shortname) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(PREF_KEY_UNLOCKED_LW + shortname, false);
    }

    /**
     * Unlocks are one-way: this setter and the kb and cs ones only write true, and nothing in this
     * class sets them back to false.
     */
    public static void setUnlockedLw(Context context, String shortname) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREF_KEY_UNLOCKED_LW + shortname, true)
                .apply();
    }

    public static boolean isUnlockedKb(Context context, String shortname) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(PREF_KEY_UNLOCKED_KB + shortname, false);
    }

    public static void setUnlockedKb(Context context, String shortname) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREF_KEY_UNLOCKED_KB + shortname, true)
                .apply();
    }

    public static boolean isUnlockedCs(Context context, String shortname) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(PREF_KEY_UNLOCKED_CS + shortname, false);
    }

    public static void setUnlockedCs(Context context, String shortname) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREF_KEY_UNLOCKED_CS + shortname, true)
                .apply();
    }

    /**
     * Records the installed-app count only once. For example, with 0 stored and 120 apps reported,
     * 120 is stored and every later call stops at the first check. A reported count of 0 or less
     * is not stored, so the next call tries again. Storing 0 through setPrevInstallCount also
     * permits a fresh count. Any exception is logged and swallowed.
     */
    public static void saveFirstTimeTotalInstalledApps(Context context) {
        try {
            if (getPrevInstallCount(context)!=0) {
                // Item must be zero to re-write
                return;
            }

            int totalInstalledApps = Utility.getInstalledAppsCount(context);
            if (totalInstalledApps>0) {
                setPrevInstallCount(context, totalInstalledApps);
            }
        }
        catch (Exception ex) {
            Log.e("ThemeSettings", "saveFirstTimeTotalInstalledApps", ex);
        }
    }

    public static int getPrevInstallCount(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getInt(PREF_KEY_PREV_INSTALL_COUNT, 0);
    }

    public static void setPrevInstallCount(Context context, int val) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(PREF_KEY_PREV_INSTALL_COUNT, val)
                .apply();
    }

    /**
     * Lifetime total. Its setter is private, so outside this class the count can only grow, one at
     * a time, through incrementInterstitialClickCount.
     */
    public static int getInterstitialClickCount(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getInt(PREF_KEY_INTERSTITIAL_CLICK_COUNT, 0);
    }

    private static void setInterstitialClickCount(Context context, int val) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(PREF_KEY_INTERSTITIAL_CLICK_COUNT, val)
                .apply();
    }

    /**
     * Reads, adds one and writes back: with 4 stored it writes and returns 5. apply updates the
     * in-memory preferences at once, so a following call on the same thread reads 5.
     */
    public static int incrementInterstitialClickCount(Context context) {
        int val = getInterstitialClickCount(context) + 1;
        setInterstitialClickCount(context, val);
        return val;
    }

    public static int getInterstitialAdsClicksThisSession(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getInt(PREF_KEY_INTERSTITIAL_ADS_CLICKS_THIS_SESSION, 0);
    }

    /**
     * Public, so callers can reset this count, for example to 0. It writes the same key that
     * getInterstitialAdsClicksThisSession reads, though its name drops "ThisSession".
     */
    public static void setInterstitialAdsClicks(Context context, int val) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(PREF_KEY_INTERSTITIAL_ADS_CLICKS_THIS_SESSION, val)
                .apply();
    }

    /**
     * Same read, add one and write steps, returning the new per-session count.
     */
    public static int incrementInterstitialAdsClicks(Context context) {
        int val = getInterstitialAdsClicksThisSession(context) + 1;
        setInterstitialAdsClicks(context, val);
        return val;
    }

    public static int getInterstImpressionsThisSession(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getInt(PREF_KEY_INTERST_IMPRESSIONS_THIS_SESSION, 0);
    }

    public static void setInterstImpressionsThisSession(Context context, int val) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(PREF_KEY_INTERST_IMPRESSIONS_THIS_SESSION, val)
                .apply();
    }

    /**
     * Same increment steps as the click counters; with nothing stored, the first call returns 1.
     */
    public static int incrementInterstImpressionsThisSession(Context context) {
        int val = getInterstImpressionsThisSession(context) + 1;
        setInterstImpressionsThisSession(context, val);
        return val;
    }

    /**
     * Lifetime total whose setter is private, so it can only grow through
     * incrementNativeAdClickCount.
     */
    public static int getNativeAdClickCount(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getInt(PREF_KEY_NATIVE_AD_CLICK_COUNT, 0);
    }

    private static void setNativeAdClickCount(Context context, int val) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(PREF_KEY_NATIVE_AD_CLICK_COUNT, val)
                .apply();
    }

    public static int incrementNativeAdClickCount(Context context) {
        int val = getNativeAdClickCount(context) + 1;
        setNativeAdClickCount(context, val);
        return val;
    }

    public static int getNativeAdsClicksThisSession(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getInt(PREF_KEY_NATIVE_ADS_CLICKS_THIS_SESSION, 0);
    }

    public static void setNativeAdsClicksThisSession(Context context, int val) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(PREF_KEY_NATIVE_ADS_CLICKS_THIS_SESSION, val)
                .apply();
    }

    /**
     * Advances the per-session native count that hasReachedNativeAdClickLimit compares against the
     * configured limit.
     */
    public static int incrementNativeAdsClicks(Context context) {
        int val = getNativeAdsClicksThisSession(context) + 1;
        setNativeAdsClicksThisSession(context, val);
        return val;
    }

    /**
     * Returns true once this session's native clicks reach the limit from AdConfigHelper. With a
     * limit of 3, counts 0 to 2 give false and 3 or more give true. A limit of 0 makes it true
     * before any click.
     */
    public static boolean hasReachedNativeAdClickLimit(Context context) {
        int clicksThisSession = getNativeAdsClicksThisSession(context);
        int adsClickLimit = AdConfigHelper.getNativeAdsClickLimit();
        return (clicksThisSession >= adsClickLimit);
    }

    public static int getAdClicksThisSession(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getInt(PREF_KEY_ADS_CLICKS_THIS_SESSION, 0);
    }

    public static void setAdClicksThisSession(Context context, int val) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(PREF_KEY_ADS_CLICKS_THIS_SESSION, val)
                .apply();
    }

    /**
     * Advances the per-session count kept under its own key, separate from the interstitial and
     * native per-session counts.
     */
    public static int incrementAdClicksThisSession(Context context) {
        int val = getAdClicksThisSession(context) + 1;
        setAdClicksThisSession(context, val);
        return val;
    }

    public static int getAdImpressionsThisSession(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getInt(PREF_KEY_ADS_IMPRESSIONS_THIS_SESSION, 0);
    }

    public static void setAdImpressionsThisSession(Context context, int val) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(PREF_KEY_ADS_IMPRESSIONS_THIS_SESSION, val)
                .apply();
    }

    /**
     * Advances the per-session impression count; with 7 stored it writes and returns 8.
     */
    public static int incrementAdImpressionsThisSession(Context context) {
        int val = getAdImpressionsThisSession(context) + 1;
        setAdImpressionsThisSession(context, val);
        return val;
    }

    /**
     * Counts each keyboard theme apply that is started.
     */
    public static void markApplyStarted(Context context) {
        // getAppliedKeyboardsCount is read inside the same edit chain, so a stored 2 becomes 3.
        // Nothing is returned, so callers read the new count with the getter.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(PREF_KEY_APPLIED_KEYBOARDS_COUNT, getAppliedKeyboardsCount(context) + 1)
                .apply();
    }

    public static int getAppliedKeyboardsCount(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getInt(PREF_KEY_APPLIED_KEYBOARDS_COUNT, 0);
    }

    /**
     * Defaults to false. enableRewardsScreen only writes true, and this class has no way to
     * disable the screen again.
     */
    public static boolean isRewardsScreenEnabled(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(PREF_KEY_REWARDS_SCREEN_ENABLED, false);
    }

    public static void enableRewardsScreen(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREF_KEY_REWARDS_SCREEN_ENABLED, true)
                .apply();
    }

    /**
     * Mutates the given items in place and returns the same list, so the argument and the result
     * refer to the same objects. The list must not be null, since its size is read at once. An
     * empty list comes back untouched. The raw List return type leaves the element type to the
     * caller.
     */
    public static List computeRewardItemStates(Context context, List<RewardItem> rewardItems) {
        // Computes the unlock date and unlocked state of each reward item.

        long now = System.currentTimeMillis();
        // Item 0 is ready 20 minutes after the time given by RewardSettings:
        long firstRewardDate = RewardSettings.getFirstLaunchTime(context) +
                TimeUnit.MINUTES.toMillis(20);
        // Item x+1 is ready 1 day after item x was claimed
        long msInteredayDelay = TimeUnit.HOURS.toMillis(24);

        // For example, a first launch time of T gives item 0 an unlock date of T + 1,200,000 ms. A
        // stored non-zero date is kept as it is, so the 20 minutes only apply to an item that has
        // no date yet.
        if (rewardItems.size()>0) {
            RewardItem rewItem0 = rewardItems.get(0);
            if (rewItem0.unlockDate==0L) {
                // Fill in the date when it is missing.
                rewItem0.unlockDate=firstRewardDate;
            }
            // It uses >=, so item 0 unlocks at the exact millisecond.
            boolean isTimeReached = now >= rewItem0.unlockDate;
            // Item 0 is unlocked when its time is reached or it has been seen; for example, seen
            // true with the date still ahead gives unlocked true. Both sides of | are always
            // evaluated.
            rewItem0.unlocked = isTimeReached | rewItem0.seen;
        }

        // Item x+1 is unlocked once item x is claimed and the current system time
        // is past its unlock date
        if (rewardItems.size()>1) {
            for (int i=1; i<rewardItems.size(); ++i) {
                RewardItem prevRewItem=rewardItems.get(i-1);
                RewardItem rewItem=rewardItems.get(i);
                // The date comes from claimDate, but unlocking below also needs the claimed flag.
                // With item 0 claimed at C, item 1 gets C + 86,400,000 ms.
                if (prevRewItem.claimDate>0 && rewItem.unlockDate<=0L) {
                    // Fill in the date when it is missing.
                    rewItem.unlockDate=prevRewItem.claimDate+msInteredayDelay;
                }
                // With no unlock date, the flag is not touched here, so the item keeps the
                // unlocked value it was loaded with unless the seen branch below sets it.
                if (rewItem.unlockDate>0L) {
                    // Strict > here, unlike item 0: at exactly the unlock date the item stays
                    // locked, and one millisecond later it unlocks if the previous item is
                    // claimed.
                    boolean isTimeReached = now > rewItem.unlockDate;
                    rewItem.unlocked = isTimeReached & prevRewItem.claimed;
                }
                if (rewItem.seen) {
                    // If seen ever, never lock it
                    rewItem.unlocked =true;
                    // This stamp takes a fresh clock reading rather than the now captured at the
                    // start of the method.
                    if (rewItem.unlockDate<=0L) {
                        // If no unlock date is set, set it now.
                        rewItem.unlockDate=System.currentTimeMillis();
                    }
                }
            }
        }
        return rewardItems;
    }

    /**
     * With nothing stored, the default "{}" parses into a new AppAttrib with default field values,
     * not AppAttrib.EMPTY. EMPTY is returned only when parsing throws, and the error is logged.
     */
    public static AppAttrib getCurrentReward(Context context) {
        String rewJson = MultiprocessPreferences.getDefaultSharedPreferences(context)
                .getString(PREF_KEY_CURRENT_REWARD, "{}");
        Gson gson = new Gson();
        AppAttrib obj = AppAttrib.EMPTY;
        try {
            obj = gson.fromJson(rewJson, AppAttrib.class);
        }
        catch (Exception ex) {
            Log.e("ThemeSettings", "readCurrentReward", ex);
        }
        return obj;
    }

    /**
     * Serializes the whole object with Gson into the MultiprocessPreferences store that
     * getCurrentReward reads.
     */
    public static void setCurrentReward(Context context, AppAttrib obj) {
        Gson gson = new Gson();
        String rewJson = gson.toJson(obj);
        MultiprocessPreferences.getDefaultSharedPreferences(context).edit()
                .putString(PREF_KEY_CURRENT_REWARD, rewJson)
                .apply();
        }

    /**
     * The TypeToken makes Gson build RewardItem objects; a raw list type would give generic maps.
     * With nothing stored, "[]" gives an empty list. On a parse failure the exception and the raw
     * JSON are logged through FirebaseHelper, and an empty ArrayList is returned.
     */
    public static List readRewardItems(Context context) {
        String jsonList = MultiprocessPreferences.getDefaultSharedPreferences(context)
                .getString(PREF_KEY_REWARD_ITEMS, "[]");
        List list = null;
        try {
            Gson g = new Gson();
            Type rewardItemList = new TypeToken<ArrayList<RewardItem>>(){}.getType();
            list = g.fromJson(jsonList, rewardItemList);
        }
        catch (Exception ex) {
            FirebaseHelper.logException(ex);
            FirebaseHelper.log("readRewardItems", jsonList);
            list = new ArrayList<RewardItem>();
        }
        return list;
    }

    /**
     * Writes the list as JSON under the key that readRewardItems reads, so RewardItem fields
     * round-trip through Gson between the two.
     */
    public static void saveRewardItems(Context context, List list) {
        Gson gson = new Gson();
        String json = gson.toJson(list);
        MultiprocessPreferences.getDefaultSharedPreferences(context).edit()
                .putString(PREF_KEY_REWARD_ITEMS, json)
                .apply();
    }

    /**
     * Defaults to 0. Like the high-LTV total, it is a float that the setter replaces rather than
     * adds to.
     */
    public static float getAccumulatedAdRevenue(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getFloat(PREF_KEY_ACCUMULATED_AD_REVENUE, 0);
    }

    public static void setAccumulatedAdRevenue(Context context, float val) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putFloat(PREF_KEY_ACCUMULATED_AD_REVENUE, val)
                .apply();
    }

    /**
     * Only a getter exists in this class; it reads from MultiprocessPreferences and returns ""
     * when the key is absent.
     */
    public static String getUnityWallpaperShortname(Context context) {
        return MultiprocessPreferences.getDefaultSharedPreferences(context)
                .getString(PREF_KEY_UNITY_WALLPAPER_SHORTNAME, "");
    }


// region ---------- Backend mods ------------------------------------------------------------


    public static String getPairedLwShortname(Context context) {
        // Shortname for the paired lw is taken from the pairedlw string resource.
        // If that is empty or "none", it falls back to the pairedLW field of the
        // config response.
        String matchingLockscreen = context.getString(R.string.pairedlw);

        // For example, a resource of "none" with a config shortname "abc" returns "abc". If the
        // config gives no name, the resource text itself, "" or "none", is returned, so callers
        // can receive "none".
        if (StringUtils.isEmpty(matchingLockscreen)
                || "none".equals(matchingLockscreen)) {
            ConfigResponse config = ConfigResponse.load(context);
            // Each level is checked before use, so a missing config, a missing pairedLW or an
            // empty shortname all leave the resource value in place.
            if (config!=null) {
                if (config.pairedLW != null) {
                    if (StringUtils.isNotEmpty(config.pairedLW.shortname)) {
                        matchingLockscreen = config.pairedLW.shortname;
                    }
                }
            }
        }
        return matchingLockscreen;
    }

    /**
     * Unlike getPairedLwShortname, this ignores the pairedlw string resource and reads only the
     * config. It returns AppAttrib.EMPTY unless the config has a pairedLW with a non-empty
     * shortname, and then returns that config object itself.
     */
    public static AppAttrib getPairedLw(Context context) {
        AppAttrib obj=AppAttrib.EMPTY;

        ConfigResponse config = ConfigResponse.load(context);
        if (config != null) {
            if (config.pairedLW != null) {
                if (StringUtils.isNotEmpty(config.pairedLW.shortname)) {
                    obj = config.pairedLW;
                }
            }
        }
        return obj;
    }

    /**
     * The action and its target that a launch left for the home screen to carry out; "" for none.
     */
    public static void setPendingAction(Context context, String val) {
        // The value is stored as given, with no empty check. A null removes the key, following
        // putString.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_KEY_PENDING_ACTION, val).apply();
    }

    /**
     * Written separately from setPendingAction, so storing an action together with its target
     * takes two separate apply calls.
     */
    public static void setPendingTarget(Context context, String val) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_KEY_PENDING_TARGET, val).apply();
    }

// endregion ---------- Backend mods ------------------------------------------------------------
}
