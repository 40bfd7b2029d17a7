package com.privolor.livewallpaper.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.ads.AdSize;
import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.customization.ForgotApplyKeyboardBSD;
import com.privolor.keyboard.theme.supercolor.helper.stats.SessionStats;
import com.privolor.keyboard.theme.supercolor.reward.chests.RewardChestsDialog;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.keyboard.theme.supercolor.wallpaper.ForgotApplyWallpaperBSD;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Helpers shared by the screens: network, the optional tracking SDKs, package names, windows and
 * files.
 */
public class Utility {
    private static final String TAG = "Utility";

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * The Facebook SDK is set up (WaveApp) and used only when this build enables it.
     */
    public static boolean isFacebookEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.facebook_enabled);
    }

    /**
     * Singular is set up (WaveApp) and used only when this build enables it.
     */
    public static boolean isSingularEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.singular_enabled);
    }

    /**
     * The last part of a package name: "com.privolor.livewallpaper.rain" gives "rain".
     */
    public static String getShortnameFromPackage(String packageName) {
        return packageName.substring(packageName.lastIndexOf('.') + 1);
    }

    public static int getInstalledAppsCount(Context context) {
        return context.getPackageManager().getInstalledApplications(0).size();
    }

    /**
     * A banner as wide as the screen: adaptive (its height fitted to the width) or the standard
     * 50 dp high one.
     */
    public static AdSize getAdSize(Activity activity, boolean adaptive) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int widthDp = (int) (metrics.widthPixels / metrics.density);
        return adaptive ? AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, widthDp)
                : new AdSize(widthDp, AdSize.BANNER.getHeight());
    }

    /**
     * Lays the content out under transparent system bars.
     */
    public static void setupFullscreenWindow(Window window) {
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    /**
     * Hides the status and navigation bars; a swipe from the edge shows them for a while.
     */
    public static void hideSystemBars(Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.systemBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * Writes the text as the whole content of the file; a failure is logged.
     */
    public static void saveToFile(String path, String text) {
        try (Writer writer = new FileWriter(path)) {
            writer.write(text);
        } catch (IOException e) {
            Log.e(TAG, "saveToFile " + path, e);
        }
    }

    /**
     * The first wallpaper set of this process: the theme's keyboard is offered while it has never
     * been set.
     */
    public static void handleFirstWallpaperSet(Activity activity, FragmentManager fragmentManager) {
        if (!ThemeSettings.isClickSetKeyboard(activity)) {
            ForgotApplyKeyboardBSD.newInstance(ForgotApplyKeyboardBSD.NextScreen.KEYBOARD_DETAIL, "wallpaper_set", false)
                    .show(fragmentManager, "ForgotApplyKeyboardBSD");
        }
    }

    /**
     * Each wallpaper set counts, by its name, in the first sessions' analytics.
     */
    public static void handleWallpaperSet(Activity activity, FragmentManager fragmentManager, String shortName) {
        SessionStats.logFirstSessionEvent(activity, "Wallpaper_Set_" + shortName);
    }

    /**
     * Opens the daily chests.
     */
    public static void showDailyReward(FragmentManager fragmentManager) {
        new RewardChestsDialog().show(fragmentManager, "RewardChestsDialog");
    }

    /**
     * After a keyboard theme was applied and its preview closed: while the paired live wallpaper is
     * not applied, its reminder sheet offers the next step (set it, or apply it once set).
     */
    public static void onKeyboardPreviewClosed(Context context, FragmentManager fragmentManager, String shortname) {
        if (!ConfigResponse.load(context).hasPairedLW() || ThemeSettings.isClickApplyWallpaper(context)
                || fragmentManager.isStateSaved()) {
            return;
        }
        ForgotApplyWallpaperBSD.newInstance(ThemeSettings.getPairedLwShortname(context), ThemeSettings.isClickSetWallpaper(context)
                        ? ForgotApplyWallpaperBSD.NextScreen.WALLPAPER_APPLY : ForgotApplyWallpaperBSD.NextScreen.WALLPAPER_DETAIL,
                false, "kb_" + shortname).show(fragmentManager, "ForgotApplyWallpaperBSD");
    }

    /**
     * Tells that the call screen is set and when it shows.
     */
    public static void showCallscreenAppliedDialog(Context context, FragmentManager fragmentManager, String shortname) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.callscreen_applied_title)
                .setMessage(context.getString(R.string.callscreen_applied_text, shortname))
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * After the first apply of a session: asks once for a rating in the store.
     */
    public static void showSessionDialog(Context context, FragmentManager fragmentManager) {
        if (ThemeSettings.isRateUsDialogSeen(context)) {
            return;
        }
        ThemeSettings.setRateUsDialogSeen(context, true);
        new AlertDialog.Builder(context)
                .setTitle(R.string.rateapp)
                .setMessage(R.string.ifyoulike)
                .setPositiveButton(R.string.text_ok, (dialog, which) -> context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + context.getPackageName()))))
                .setNegativeButton(R.string.nothanks, null)
                .show();
    }
}
