/*
 * Drives the call-screen service under Robolectric with phone-state broadcasts and checks the
 * overlay windows it adds and removes. setUp turns the call screen on, selects "glow" and copies a
 * video into the path CallScreenDownloadHelper gives for that name, so a ringing call has
 * something to play. phoneState sends the broadcast and idles the main looper. overlays reads the
 * views held by the shadowed window manager, so each assertion sees the effect of the broadcast
 * just before it.
 */
package com.privolor.keyboard.theme.supercolor.callscreen;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.privolor.keyboard.theme.supercolor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PhoneCallServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        CallerSettings.setCallscreenEnabled(app, true);
        CallerSettings.setCurrentCallscreen(app, "glow");
        File video = CallScreenDownloadHelper.getVideoFile(app, "glow");
        // Files.copy does not create missing parent directories, so they are made first.
        video.getParentFile().mkdirs();
        // Without REPLACE_EXISTING, Files.copy fails if the target already exists; the source path
        // is relative to the test run's working directory.
        Files.copy(new File("stubs/content/videos/preview.mp4").toPath(), video.toPath());
    }

    private List<View> overlays() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    private void phoneState(String state) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "555 0100"));
        // The receiver runs on the main looper, so the overlay is only added or removed once the
        // looper is idled.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void ringingShowsTheAppliedCallScreenUntilTheCallIsTaken() {
        // This must come before the ringing broadcast; the second test shows that nothing is shown
        // without it.
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<PhoneCallService> service = Robolectric.buildService(PhoneCallService.class).create();

        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        assertEquals(1, overlays().size());
        View overlay = overlays().get(0);
        assertEquals("555 0100", ((TextView) overlay.findViewById(R.id.caller)).getText().toString());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        // The overlay must be added as an application-overlay window, which is the window type the
        // draw-over-apps permission allows.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);

        // Going off-hook means the call was answered, and the overlay must be gone.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertTrue(overlays().isEmpty());
        // Destroying the service ends the test with the service torn down.
        service.destroy();
    }

    @Test
    public void nothingIsShownWithoutTheOverlayPermissionOrWithTheCallScreenOff() {
        // No setCanDrawOverlays call is made here, so the overlay permission reads as not granted.
        ServiceController<PhoneCallService> service = Robolectric.buildService(PhoneCallService.class).create();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        assertTrue(overlays().isEmpty());

        ShadowSettings.setCanDrawOverlays(true);
        // The permission is granted this time but the feature is off, which must also keep the
        // screen empty.
        CallerSettings.setCallscreenEnabled(app, false);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        assertTrue(overlays().isEmpty());
        service.destroy();
    }
}
