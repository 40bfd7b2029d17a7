package com.privolor.keyboard.theme.supercolor.callscreen;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.Toast;

import com.privolor.keyboard.theme.supercolor.R;

import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

/**
 * The permissions of the call screen (overlay, phone state) and of camera wallpapers.
 */
public class PermissionHelper {
    private static final int REQUEST_CAMERA_PERMISSION = 9799;

    public static boolean canDrawOverlays(Context context) {
        return Settings.canDrawOverlays(context);
    }

    public static boolean hasPhoneStatePermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasCameraPermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestCameraPermission(Activity activity) {
        activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
    }

    /**
     * Tells the user, over the overlay settings screen, what to switch on there.
     */
    public static void showOverlayPermissionHint(Context context) {
        Toast.makeText(context.getApplicationContext(), R.string.overlay_permission_hint, Toast.LENGTH_LONG).show();
    }

    /**
     * Asks the source every half second and emits once, when it answers true.
     */
    public static Observable<Boolean> awaitPermission(ObservableSource<Boolean> permissionSource) {
        return Observable.interval(500L, TimeUnit.MILLISECONDS)
                .concatMap(tick -> permissionSource)
                .filter(Boolean::booleanValue)
                .take(1);
    }
}
