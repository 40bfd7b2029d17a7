/*
 * Tests a live wallpaper's selection state, its preview loading and its config reading, each with
 * wallpapers initialized from folders under downloadedThemes. isSelected combines the stored short
 * name with a wallpaper_set flag, and a separate multiprocess preference key can also select a
 * wallpaper. The preview test registers Picasso's provider and polls the main looper until the
 * load callback reports. The config test writes JSON next to the wallpaper, reads it, checks
 * through /proc that no descriptor stays open on it, and then checks that a truncated file reads
 * as the shared empty config.
 */
package com.privolor.livewallpaper.data;

import android.content.Context;
import android.widget.ImageView;

import com.privolor.keyboard.theme.supercolor.callscreen.MultiprocessPreferences;
import com.privolor.livewallpaper.WallpaperPlaybackManager;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * A wallpaper counts as selected when a live wallpaper service plays it, as the wallpaper screen
 * records after the system chooser returns.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveWallpaperTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void isSelectedOnlyWhileAServicePlaysIt() {
        // Matching short name alone is not enough: until wallpaper_set is stored, rain is not
        // selected.
        LiveWallpaper rain = wallpaper("com.privolor.livewallpaper.rain");
        LiveWallpaper rainbow = wallpaper("com.privolor.livewallpaper.rainbow");
        WallpaperPlaybackManager.putString(app, "wallpaper_shortname", "rain");
        assertFalse(rain.isSelected(app));

        // "alternate" and "default" both count as played by a service, and only the wallpaper with
        // the stored short name is selected.
        WallpaperPlaybackManager.putString(app, "wallpaper_set", "alternate");
        assertTrue(rain.isSelected(app));
        assertFalse(rainbow.isSelected(app));

        WallpaperPlaybackManager.putString(app, "wallpaper_set", "default");
        WallpaperPlaybackManager.putString(app, "wallpaper_shortname", "rainbow");
        assertFalse(rain.isSelected(app));
        assertTrue(rainbow.isSelected(app));

        // The unity short name in the multiprocess preferences also selects rain, even while the
        // main short name is rainbow.
        MultiprocessPreferences.getDefaultSharedPreferences(app).edit()
                .putString("pref_key_unity_wallpaper_shortname", "rain").commit();
        assertTrue(rain.isSelected(app));
    }

    @Test
    public void withoutAPreviewFileThePlaceholderShows() throws InterruptedException {
        // Picasso takes its context from this provider, so it must be set up before any load.
        Robolectric.setupContentProvider(PicassoProvider.class);
        LiveWallpaper rain = wallpaper("com.privolor.livewallpaper.rain");
        ImageView view = new ImageView(app);
        List<Boolean> loaded = new ArrayList<>();
        rain.loadPreviewInto(view, loaded::add);
        // Polls up to 100 times, 20 ms apart, advancing the main looper 20 ms each time so the
        // callback posted by Picasso can run.
        for (int i = 0; i < 100 && loaded.isEmpty(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        // With no preview file the callback still reports success once, and the view gets the
        // placeholder drawable.
        assertEquals(Collections.singletonList(true), loaded);
        assertNotNull(view.getDrawable());
    }

    @Test
    public void theConfigIsReadAndClosedAndABrokenOneReadsAsNone() throws Exception {
        LiveWallpaper rain = wallpaper("com.privolor.livewallpaper.rain");
        File config = rain.getConfigFile();
        config.getParentFile().mkdirs();
        // A minimal config giving the type and a minimum app version as a string.
        Files.write(config.toPath(), "{\"type\":\"camera\",\"minAppVersion\":\"2\"}".getBytes());
        assertTrue(rain.isTypeCamera());
        assertEquals("2", rain.readMinAppVersion());
        // No descriptor may stay open on the config after both reads.
        assertEquals(0, openCount(config));

        // a config cut short, as an interrupted write leaves it
        Files.write(config.toPath(), "{\"type\":\"cam".getBytes());
        // A new instance reads the truncated file: the type reads as not camera and the version as
        // an empty string, with no exception.
        LiveWallpaper broken = wallpaper("com.privolor.livewallpaper.rain");
        assertFalse(broken.isTypeCamera());
        assertEquals("", broken.readMinAppVersion());
        // Both readers return their shared EMPTY constant, the same object, for unparsable input.
        assertSame(LiveWallpaperConfig.EMPTY, LiveWallpaperConfigReader.read(config));
        assertSame(SceneConfig.EMPTY, LiveWallpaperConfigReader.readSceneConfig(config));
    }

    /**
     * The file descriptors of this process open on the file (none where /proc is not there).
     */
    private static int openCount(File file) throws IOException {
        // listFiles returns null where /proc/self/fd does not exist, and the count is then 0. Each
        // descriptor link is resolved and compared with the file's canonical path; a descriptor
        // closed between listing and reading throws and is skipped.
        File[] fds = new File("/proc/self/fd").listFiles();
        int count = 0;
        for (File fd : fds == null ? new File[0] : fds) {
            try {
                count += Files.readSymbolicLink(fd.toPath()).toString().equals(file.getCanonicalPath()) ? 1 : 0;
            } catch (IOException gone) {
                // closed meanwhile
            }
        }
        return count;
    }

    /**
     * Initializes a wallpaper from downloadedThemes/<package name> in the app files dir; the
     * folder need not exist for the selection checks.
     */
    private LiveWallpaper wallpaper(String packageName) {
        LiveWallpaper wallpaper = new LiveWallpaper();
        wallpaper.init(new File(app.getFilesDir(), "downloadedThemes/" + packageName));
        return wallpaper;
    }
}
