/*
 * Runs as a sticky started service that registers a phone state receiver in onCreate and
 * unregisters it in onDestroy. Each broadcast either shows the overlay (RINGING) or removes it
 * (any other state). The overlay field is the shared state: showCallscreen adds a view only when
 * none is present and hideCallscreen clears it, so repeated RINGING broadcasts never stack views.
 * The overlay plays the selected call screen's video muted and looping, labelled with the caller's
 * number or a fallback text.
 */
package com.privolor.keyboard.theme.supercolor.callscreen;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.VideoView;

import com.privolor.keyboard.theme.supercolor.R;

import java.io.File;

/**
 * Shows the chosen call screen while a call rings: it follows the phone state broadcasts and, on
 * RINGING, lays the call screen's video over the upper part of the screen (the dialer's own
 * controls stay visible and usable below it); any other state takes it away.
 */
public class PhoneCallService extends Service {
    private final BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The incoming number extra may be absent; showCallscreen then labels the overlay with
            // the incoming call string.
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))) {
                showCallscreen(intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
            } else {
                hideCallscreen();
            }
        }
    };
    private View overlay;

    /**
     * Starting a service that is already running only calls onStartCommand again, so repeated
     * calls register no second receiver.
     */
    public static void start(Context context) {
        context.startService(new Intent(context, PhoneCallService.class));
    }

    /**
     * The phone state can be followed from now on: an applied call screen starts being shown.
     */
    public static void onPhoneStateGranted(Context context) {
        if (CallerSettings.isCallscreenEnabled(context)) {
            start(context);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        // From Android 13, a receiver registered at runtime must state whether it is exported.
        // RECEIVER_EXPORTED lets the system's phone state broadcast reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(phoneStateReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(phoneStateReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then registers the receiver again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(phoneStateReceiver);
        // Removing the overlay here keeps its view from staying on screen after the service stops.
        hideCallscreen();
        super.onDestroy();
    }

    private void showCallscreen(String number) {
        File video = CallScreenDownloadHelper.getVideoFile(this, CallerSettings.getSelectedCallscreen(this));
        // The checks run on every ring. Turning the call screen off or losing the overlay
        // permission takes effect at the next call without restarting the service. A video not yet
        // on disk shows nothing.
        if (overlay != null || !CallerSettings.isCallscreenEnabled(this) || !PermissionHelper.canDrawOverlays(this)
                || !video.isFile()) {
            return;
        }
        overlay = LayoutInflater.from(this).inflate(R.layout.view_callscreen_overlay, null);
        ((TextView) overlay.findViewById(R.id.caller)).setText(number != null ? number : getString(R.string.incoming_call));
        VideoView videoView = overlay.findViewById(R.id.video);
        videoView.setOnPreparedListener(player -> {
            player.setLooping(true);
            // Both channel volumes set to 0 mute the video, and looping keeps it playing for as
            // long as the phone rings.
            player.setVolume(0f, 0f);
        });
        videoView.setVideoPath(video.getPath());
        videoView.start();

        // The height is two thirds of the display, for example 1600 of 2400 pixels, and
        // Gravity.TOP pins it to the upper edge. Android 8 and later need
        // TYPE_APPLICATION_OVERLAY; older versions use TYPE_PHONE.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, getResources().getDisplayMetrics().heightPixels * 2 / 3,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;
        ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(overlay, params);
    }

    private void hideCallscreen() {
        if (overlay != null) {
            ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(overlay);
            // Clearing the field lets the next RINGING add a fresh overlay.
            overlay = null;
        }
    }
}
