package com.privolor.keyboard.http;

import com.privolor.keyboard.data.CallScreen;
import com.privolor.keyboard.data.ThemeAttrib;
import com.privolor.keyboard.data.WallpapersListRequest;
import com.privolor.keyboard.theme.supercolor.helper.RetrofitClient;
import com.privolor.keyboard.theme.supercolor.settings.AppSettings;
import com.privolor.livewallpaper.data.AppAttrib;
import com.privolor.livewallpaper.data.VfxServerConfig;

import java.util.List;

import io.reactivex.Observable;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The app's content server: the catalogues of keyboard themes, live wallpapers and call screens,
 * a page at a time.
 */
public interface WThemeApi {

    @GET("keyboards")
    Observable<List<ThemeAttrib>> getKeyboards(@Query("type") String type, @Query("page") int page);

    @GET("themes/more")
    Observable<List<ThemeAttrib>> getMoreThemes(@Query("type") String type, @Query("page") int page);

    @GET("wallpapers")
    Observable<List<AppAttrib>> getWallpapers(@Query("file_type") String fileType, @Query("page") int page,
                                              @Query("engine") String engine, @Query("ratio_match") int ratioMatch);

    /**
     * The server puts the paired wallpaper named in the body first.
     */
    @POST("wallpapers/best")
    Observable<List<AppAttrib>> getBestWallpapers(@Query("file_type") String fileType, @Query("engine") String engine,
                                                  @Body WallpapersListRequest body);

    /**
     * The wallpaper effects: the overlay and the touch effects.
     */
    @GET("vfx")
    Observable<VfxServerConfig> getVfxConfig();

    @GET("callscreens")
    Observable<List<CallScreen>> getCallScreens(@Query("theme_id") String themeId, @Query("page") int page);

    /**
     * One service per base URL: a changed URL setting gets a new one.
     */
    static WThemeApi getInstance() {
        return Instance.get();
    }

    final class Instance {
        private static String baseUrl;
        private static WThemeApi api;

        private static synchronized WThemeApi get() {
            String url = AppSettings.getBaseUrl();
            if (api == null || !url.equals(baseUrl)) {
                api = RetrofitClient.createApi(WThemeApi.class, url);
                baseUrl = url;
            }
            return api;
        }
    }
}
