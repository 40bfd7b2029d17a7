/*
 * Runs the app's HTTP clients against a local ContentServer that serves files from stubs/content,
 * and checks what each endpoint parses into: theme pages, more themes, wallpapers with their zip
 * package, best wallpapers, call screens, geolocation, the remote config and subId tracking. setUp
 * starts the server and points the app at it before every test. tearDown stops the server and
 * resets the RxJava plugins, so the io scheduler that one test replaces does not carry over to the
 * next. Most calls are read synchronously with blockingFirst.
 */
package com.privolor.keyboard.http;

import android.content.Context;
import android.os.Looper;

import com.privolor.keyboard.data.CallScreen;
import com.privolor.keyboard.data.ConfigManager;
import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.data.GeoLocationResponse;
import com.privolor.keyboard.data.ThemeAttrib;
import com.privolor.keyboard.data.WallpapersListRequest;
import com.privolor.keyboard.theme.supercolor.helper.RetrofitClient;
import com.privolor.keyboard.theme.supercolor.settings.AppSettings;
import com.privolor.livewallpaper.data.AppAttrib;
import com.privolor.server.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's server clients against the content server stand-in and its data in stubs/content.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {
    private Context app;
    private ContentServer server;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // The relative path resolves against the working directory of the test run.
        server = ContentServer.start(new File("stubs/content"));
        server.pointAppAt(app);
    }

    @After
    public void tearDown() {
        server.stop();
        RxJavaPlugins.reset();
    }

    @Test
    public void keyboardsComePageByPageForTheContentType() {
        List<ThemeAttrib> first = WThemeApi.getInstance().getKeyboards("kb", 0).blockingFirst();
        assertEquals(Arrays.asList("neon", "ocean", "sunset"), shortnames(first));
        // Expected URLs are built from server.getUrl(), so the checks hold whatever base URL the
        // server reports.
        assertEquals(server.getUrl() + "previews/kb_neon.png", first.get(0).previewImage);
        assertEquals(server.getUrl() + "videos/preview.mp4", first.get(0).previewVideo);
        assertEquals("com.privolor.keyboard.theme.neon", first.get(0).getPackageName());
        // Page index 1 holds only the fourth theme, forest, after the three themes of page 0.
        assertEquals(Arrays.asList("forest"), shortnames(WThemeApi.getInstance().getKeyboards("kb", 1).blockingFirst()));
        // forest is a "kb" theme only, so another content type has no second page
        assertTrue(WThemeApi.getInstance().getKeyboards("cs", 1).blockingFirst().isEmpty());
    }

    @Test
    public void moreThemes() {
        List<ThemeAttrib> themes = WThemeApi.getInstance().getMoreThemes("kb", 0).blockingFirst();
        assertEquals(Arrays.asList("galaxy", "candy"), shortnames(themes));
        assertEquals("com.privolor.keyboard.theme.candy", themes.get(1).getPackageName());
    }

    @Test
    public void wallpapersOfTheEngineAndTheirPackages() throws IOException {
        // Wallpapers are fetched for content type kb, page 0 and engine unity; the result keeps
        // the server's order.
        List<AppAttrib> wallpapers = WThemeApi.getInstance().getWallpapers("kb", 0, "unity", 0).blockingFirst();
        List<String> names = new ArrayList<>();
        for (AppAttrib wallpaper : wallpapers) {
            names.add(wallpaper.shortname);
        }
        assertEquals(Arrays.asList("aurora", "lava", "rain"), names);
        AppAttrib lava = wallpapers.get(1);
        assertEquals(2, lava.uuid);
        assertEquals(server.getUrl() + "previews/lw_lava.png", lava.preview_img);

        // the carousel downloads the package from the resources base URL: the server's res/ before a config
        String url = AppSettings.getResourcesBaseUrl(app) + lava.resource;
        List<String> entries = new ArrayList<>();
        // The package is read entry by entry from the response stream. try-with-resources closes
        // the zip stream first and then the response.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
             ZipInputStream zip = new ZipInputStream(response.body().byteStream())) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                entries.add(entry.getName());
            }
        }
        // Entries are compared in the order they sit in the served archive.
        assertEquals(Arrays.asList("movie.mp4", "previewLW.png", "config.json"), entries);
    }

    @Test
    public void bestWallpapersPutThePairedOneFirst() {
        // With "3" in the request, rain is moved to the front, and aurora and lava keep the order
        // getWallpapers gave them.
        List<AppAttrib> best = WThemeApi.getInstance().getBestWallpapers("kb", "unity", new WallpapersListRequest("3"))
                .blockingFirst();
        assertEquals(Arrays.asList("rain", "aurora", "lava"), Arrays.asList(best.get(0).shortname,
                best.get(1).shortname, best.get(2).shortname));
        // An empty value in the request yields only two wallpapers.
        assertEquals(2, WThemeApi.getInstance().getBestWallpapers("kb", "unity", new WallpapersListRequest(""))
                .blockingFirst().size());
    }

    @Test
    public void callScreens() {
        List<CallScreen> callScreens = WThemeApi.getInstance().getCallScreens("supercolor", 0).blockingFirst();
        assertEquals(3, callScreens.size());
        CallScreen pulse = callScreens.get(1);
        assertEquals("pulse", pulse.getShortname());
        assertEquals(server.getUrl() + "previews/cs_pulse.png", pulse.getPreview());
        assertEquals(server.getUrl() + "videos/preview.mp4", pulse.getPreviewVideo());
        // The resources URL of this call screen is the same video as its preview.
        assertEquals(server.getUrl() + "videos/preview.mp4", pulse.getResources());
    }

    @Test
    public void geolocationOfThisMachine() {
        GeoLocationResponse location = GeolocationApi.create(GeolocationApi.ProIpApi.class)
                .getGeolocation("key", "account").blockingFirst();
        // The answer comes from the server's stored geolocation response, not from a lookup of the
        // machine.
        assertEquals("NA", location.getContinentCode());
        assertEquals("US", location.getCountryCode());
    }

    @Test
    public void configIsHandedOnAndKeptAndAFailedFetchKeepsIt() {
        // Trampoline runs io work on the calling thread, so the fetch finishes inside
        // onAvailableRequest and only the delivery on the main looper is left for idle().
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        // Nothing is stored before the first fetch.
        assertTrue(ConfigResponse.load(app).isEmpty());

        List<ConfigResponse> received = new ArrayList<>();
        ConfigManager.get().onAvailableRequest(app, received::add);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        ConfigResponse config = ConfigResponse.load(app);
        assertFalse(config.isEmpty());
        // The stored config carries the server's own URL as its CDN, with res/ appended for
        // resources.
        assertEquals(server.getUrl(), config.getCdn());
        assertEquals(server.getUrl() + "res/", config.getResCdn());
        assertTrue(config.hasPairedKeyboard());
        assertEquals("supercolor", config.getShortname());
        assertEquals(server.getUrl() + "previews/kb_supercolor.png", config.getPreviewImage());
        assertTrue(config.hasPairedLW());
        assertEquals(1, config.pairedLW.uuid);
        assertEquals("aurora", config.pairedLW.shortname);
        assertTrue(config.hasPairedCSA());
        assertEquals("glow", config.pairedCSA.getShortname());

        // With the server down, the second request delivers no new config, and the one stored by
        // the first fetch can still be loaded.
        server.stop();
        ConfigManager.get().onAvailableRequest(app, received::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        assertEquals("aurora", ConfigResponse.load(app).pairedLW.shortname);
    }

    @Test
    public void trackerRecordsTheSubId() throws IOException {
        // execute() is a synchronous Retrofit call, so the server has recorded the subId before
        // the next line reads it.
        assertTrue(RetrofitClient.createApi(RetrofitClient.BinomAPI.class, AppSettings.getTrackerBaseUrl())
                .trackSubId("sub42").execute().isSuccessful());
        assertEquals(Arrays.asList("sub42"), server.getTrackedSubIds());
    }

    /**
     * Maps themes to their shortnames in list order, so the assertions compare ordered lists.
     */
    private static List<String> shortnames(List<ThemeAttrib> themes) {
        List<String> names = new ArrayList<>();
        for (ThemeAttrib theme : themes) {
            names.add(theme.shortname);
        }
        return names;
    }
}
