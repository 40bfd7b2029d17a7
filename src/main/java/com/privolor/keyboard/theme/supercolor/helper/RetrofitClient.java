package com.privolor.keyboard.theme.supercolor.helper;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Builds the Retrofit services of the app's servers: JSON through Gson, calls as plain Calls or
 * RxJava 2 streams.
 */
public class RetrofitClient {

    /**
     * The install tracker: one hit per install that came with a sub id.
     */
    public interface BinomAPI {
        @GET("track")
        Call<ResponseBody> trackSubId(@Query("subid") String subid);
    }

    public static <T> T createApi(Class<T> api, String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(api);
    }
}
