/*
 * Declares the geolocation call and builds Retrofit services on the geolocation base URL from
 * AppSettings.
 */
package com.privolor.keyboard.http;

import com.privolor.keyboard.data.GeoLocationResponse;
import com.privolor.keyboard.theme.supercolor.helper.RetrofitClient;
import com.privolor.keyboard.theme.supercolor.settings.AppSettings;

import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The geolocation service, which tells the continent and country of the caller's address.
 */
public class GeolocationApi {

    public interface ProIpApi {
        /**
         * The key and account id go out as the api_key and account_id query parameters.
         */
        @GET("geolocation")
        Observable<GeoLocationResponse> getGeolocation(@Query("api_key") String apiKey,
                                                       @Query("account_id") String accountId);
    }

    /**
     * Generic, so any interface can be built on the geolocation base URL. Nothing is cached here,
     * unlike WThemeApi.Instance; each call asks RetrofitClient again.
     */
    public static <T> T create(Class<T> api) {
        return RetrofitClient.createApi(api, AppSettings.getGeolocationBaseUrl());
    }
}
