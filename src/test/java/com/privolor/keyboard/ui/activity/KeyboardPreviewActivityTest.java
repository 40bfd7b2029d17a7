/*
 * Opens the keyboard preview for a theme unpacked from the stub content server's zip and checks
 * its banner ad, the soft keyboard shown after a short delay, and how the activity responds to
 * keyboard window events posted on the global event bus. A pause, stop, restart and resume cycle
 * must destroy the shown banner and load a new one. The "window.visible" event clears the demo
 * field and focuses it, and "window.hiding" finishes the activity. The bus events are asserted
 * right after posting, so delivery is expected on the posting thread.
 */
package com.privolor.keyboard.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.android.gms.ads.AdView;
import com.privolor.keyboard.InstalledAppRepository;
import com.privolor.keyboard.model.Theme;
import com.privolor.keyboard.theme.GlobalEventBus;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.ui.KeyboardEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The preview of an applied keyboard theme: the theme's background under a demo field, the
 * keyboard shown over it, and the keyboard's window events.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardPreviewActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void showsTheKeyboardOverTheThemeAndClosesWhenItHides() throws Exception {
        // The theme is unpacked and the installed apps are refreshed before launch, so the preview
        // can resolve the package name given as the extra.
        install("ocean");
        ActivityController<KeyboardPreviewActivity> controller = Robolectric.buildActivity(KeyboardPreviewActivity.class,
                new Intent(app, KeyboardPreviewActivity.class).putExtra("packageName", "com.privolor.keyboard.theme.ocean"))
                .setup();
        KeyboardPreviewActivity activity = controller.get();
        ViewGroup banner = activity.findViewById(R.id.banner_ad_container);
        assertTrue(banner.getChildAt(0) instanceof AdView);

        // The keyboard is shown after a delay, which 200 ms of looper time covers.
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());

        // leaving and coming back destroys the banner shown and loads another
        AdView first = (AdView) banner.getChildAt(0);
        assertEquals(1, first.getChildCount());
        controller.pause().stop().restart().resume();
        ShadowLooper.idleMainLooper();
        // The old AdView losing its child marks it as destroyed; a new AdView with one child takes
        // slot 0.
        assertEquals(0, first.getChildCount());
        assertEquals(1, ((AdView) banner.getChildAt(0)).getChildCount());

        EditText demo = activity.findViewById(R.id.editTextDemo);
        demo.setText("typed");
        GlobalEventBus.getInstance().post(new KeyboardEvent("window.visible"));
        assertEquals("", demo.getText().toString());
        assertTrue(demo.hasFocus());

        GlobalEventBus.getInstance().post(new KeyboardEvent("window.hiding"));
        assertTrue(activity.isFinishing());
        // Drives the rest of the lifecycle so the activity is destroyed before the test ends.
        controller.pause().stop().destroy();
    }

    /** Unpacks the content server's package as a download does. */
    private void install(String shortname) throws Exception {
        // Files land in the themes folder under the short name, the layout the download is
        // expected to leave.
        File folder = new File(new File(app.getFilesDir(), Theme.THEMES_FOLDER), shortname);
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(
                "stubs/content/res/com.privolor.keyboard.theme." + shortname + ".zip"))) {
            // Files.copy reads from the zip stream only to the end of the current entry, so each
            // entry becomes one file; the folder is created only if the zip has an entry.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                folder.mkdirs();
                Files.copy(zip, new File(folder, entry.getName()).toPath());
            }
        }
        // Refreshes the installed apps repository so the unpacked theme becomes known to it.
        InstalledAppRepository.getInstance().fetchInstalledApps("test");
    }
}
