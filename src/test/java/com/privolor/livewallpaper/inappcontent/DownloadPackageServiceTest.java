/*
 * Runs the package download service under Robolectric against a ContentServer started over the
 * stubs/content folder, once for a package the server has and once for one it lacks, and also
 * checks DownloadQueue storage on its own. Each download test first registers a
 * DownloadStateHandler whose callback turns every status Bundle into a string. It then calls a
 * static start method, and runService builds the service from the recorded start intent and pumps
 * the main looper until the awaited status appears. The assertions cover the order of the
 * statuses, the request state saved in DownloadQueue, and what WallpapersRepository and
 * AppManagerWallpapers find afterwards.
 */
package com.privolor.livewallpaper.inappcontent;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.privolor.keyboard.theme.supercolor.settings.AppSettings;
import com.privolor.livewallpaper.data.AppManagerWallpapers;
import com.privolor.livewallpaper.data.LiveWallpaper;
import com.privolor.livewallpaper.data.WallpaperDiskManager;
import com.privolor.livewallpaper.data.WallpapersRepository;
import com.privolor.server.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Wallpaper packages downloaded from the content server stand-in, as the wallpaper preview asks
 * for them, and read back by the app's wallpaper data layer.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadPackageServiceTest {
    private Context app;
    private ContentServer server;
    /**
     * Absolute path of the downloadedThemes/ folder from WallpaperDiskManager.getAppsDir; both
     * downloads target it, and the error test checks that its package leaves nothing there.
     */
    private String themesDir;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = ContentServer.start(new File("stubs/content"));
        server.pointAppAt(app);
        // The field is static, so it outlives each test while Robolectric creates a new
        // application per test; it is reset before any queue access.
        DownloadQueue.sharedPreferences = null;
        themesDir = WallpaperDiskManager.getAppsDir(app, "downloadedThemes/").getAbsolutePath();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void downloadsAndUnpacksAPackageThatLiveWallpaperReads() throws Exception {
        String pkg = "com.privolor.livewallpaper.aurora";
        List<String> statuses = new ArrayList<>();
        // Registered before the download starts, since the test expects download_started to be the
        // first recorded status.
        new DownloadPackageService.DownloadStateHandler(app, pkg, b -> statuses.add(status(b)));

        // Given a base folder URL, unlike the error test, which passes a complete zip URL to
        // doStartDownloadWithFullUrl.
        DownloadPackageService.doStartDownload(app, pkg, AppSettings.getBaseUrl() + "res/", themesDir, null);
        // Returns at zip_success or after 200 rounds, whichever comes first; a timeout raises
        // nothing, so the assertions below are what fail.
        runService(statuses, "zip_success");

        assertEquals("download_started", statuses.get(0));
        assertTrue(statuses.contains("download_progress 100"));
        assertEquals("zip_success", statuses.get(statuses.size() - 1));
        // read(app) loads the queue as saved for the application, so the service must have written
        // the success state.
        assertEquals(DownloadQueue.DownloadRequest.State.success, DownloadQueue.read(app).get(pkg).getState());

        WallpapersRepository.get().setContext(app);
        // Rescans installed wallpapers with the test application set first, so the lookup below
        // can see the newly unpacked package.
        WallpapersRepository.get().fetchInstalledApps("test");
        LiveWallpaper wallpaper = AppManagerWallpapers.getInstance(app).getAppByPackageName(pkg);
        // These values are what the aurora package in stubs/content is expected to hold: a movie
        // file, a previewLW.png preview, minimum app version 1 and no camera type.
        assertEquals("aurora", wallpaper.shortName);
        assertTrue(wallpaper.getMovieFile().isFile());
        assertEquals("previewLW.png", wallpaper.getPreviewImageFile().getName());
        assertEquals("1", wallpaper.readMinAppVersion());
        assertFalse(wallpaper.isTypeCamera());
    }

    @Test
    public void aPackageTheServerLacksEndsInAnErrorAndLeavesNothing() throws Exception {
        String pkg = "com.privolor.livewallpaper.missing";
        List<String> statuses = new ArrayList<>();
        new DownloadPackageService.DownloadStateHandler(app, pkg, b -> statuses.add(status(b)));

        DownloadPackageService.doStartDownloadWithFullUrl(app, pkg,
                AppSettings.getResourcesBaseUrl(app) + pkg + ".zip", themesDir, null);
        runService(statuses, "download_error");

        assertEquals(DownloadQueue.DownloadRequest.State.error, DownloadQueue.read(app).get(pkg).getState());
        // No folder named after the failed package may remain in themesDir.
        assertFalse(new File(themesDir, pkg).exists());
        WallpapersRepository.get().setContext(app);
        WallpapersRepository.get().fetchInstalledApps("test");
        assertNull(AppManagerWallpapers.getInstance(app).getAppByPackageName(pkg));
    }

    @Test
    public void queueMatchesWholePackageNames() {
        DownloadQueue queue = new DownloadQueue();
        DownloadQueue.DownloadRequest rainbow = queue.getRequest("com.privolor.livewallpaper.rainbow", "base");
        // "rain" is a prefix of "rainbow", so lookup and removal must compare whole names, not
        // their starts.
        DownloadQueue.DownloadRequest rain = queue.getRequest("com.privolor.livewallpaper.rain", "base");
        // Written so that read(app) below returns a queue loaded from storage.
        queue.write(app);

        DownloadQueue stored = DownloadQueue.read(app);
        assertEquals("com.privolor.livewallpaper.rain", stored.get(rain.packageName).packageName);
        stored.removeRequest("com.privolor.livewallpaper.rain");
        assertNull(stored.get("com.privolor.livewallpaper.rain"));
        // Removing rain must leave rainbow in place.
        assertEquals(rainbow.packageName, stored.get(rainbow.packageName).packageName);
    }

    private static String status(Bundle bundle) {
        String status = bundle.getString("package_status");
        // Only download_progress gets its number appended, so a 100 percent update becomes
        // "download_progress 100"; a Bundle without package_status throws a NullPointerException
        // here and fails the test.
        return status.equals("download_progress") ? status + " " + bundle.getInt("package_progress") : status;
    }

    /**
     * Runs the service the app started, as Android would, until the given status arrives.
     */
    private void runService(List<String> statuses, String last) throws InterruptedException {
        // Under Robolectric, starting a service only records its intent, so the intent is taken
        // from the shadow application and run by hand.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(DownloadPackageService.class, intent).create().startCommand(0, 1);
        // Each round sleeps 20 ms so background work can advance, then runs main-looper tasks due
        // within 20 ms so that posted status updates reach the list.
        for (int i = 0; i < 200 && !statuses.contains(last); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }
}
