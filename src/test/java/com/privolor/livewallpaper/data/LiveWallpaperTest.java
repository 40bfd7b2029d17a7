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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
        LiveWallpaper rain = wallpaper("com.privolor.livewallpaper.rain");
        LiveWallpaper rainbow = wallpaper("com.privolor.livewallpaper.rainbow");
        WallpaperPlaybackManager.putString(app, "wallpaper_shortname", "rain");
        assertFalse(rain.isSelected(app));

        WallpaperPlaybackManager.putString(app, "wallpaper_set", "alternate");
        assertTrue(rain.isSelected(app));
        assertFalse(rainbow.isSelected(app));

        WallpaperPlaybackManager.putString(app, "wallpaper_set", "default");
        WallpaperPlaybackManager.putString(app, "wallpaper_shortname", "rainbow");
        assertFalse(rain.isSelected(app));
        assertTrue(rainbow.isSelected(app));

        MultiprocessPreferences.getDefaultSharedPreferences(app).edit()
                .putString("pref_key_unity_wallpaper_shortname", "rain").commit();
        assertTrue(rain.isSelected(app));
    }

    @Test
    public void withoutAPreviewFileThePlaceholderShows() throws InterruptedException {
        Robolectric.setupContentProvider(PicassoProvider.class);
        LiveWallpaper rain = wallpaper("com.privolor.livewallpaper.rain");
        ImageView view = new ImageView(app);
        List<Boolean> loaded = new ArrayList<>();
        rain.loadPreviewInto(view, loaded::add);
        for (int i = 0; i < 100 && loaded.isEmpty(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        assertEquals(Collections.singletonList(true), loaded);
        assertNotNull(view.getDrawable());
    }

    private LiveWallpaper wallpaper(String packageName) {
        LiveWallpaper wallpaper = new LiveWallpaper();
        wallpaper.init(new File(app.getFilesDir(), "downloadedThemes/" + packageName));
        return wallpaper;
    }
}
