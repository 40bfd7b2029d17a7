package com.privolor.keyboard.data;

import android.content.Context;
import android.util.Log;

import com.privolor.keyboard.theme.supercolor.helper.RetrofitClient;
import com.privolor.keyboard.theme.supercolor.settings.AppSettings;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import retrofit2.http.GET;

/**
 * Fetches the server config.
 */
public class ConfigManager {
    /**
     * Package prefix of the keyboard themes that the server hands out.
     */
    public static final String THEME_WAVE_PACKAGE_SUFFIX = "com.privolor.keyboard.theme";
    private static final String TAG = "ConfigManager";
    private static final ConfigManager INSTANCE = new ConfigManager();

    interface ConfigApi {
        @GET("config")
        Observable<ConfigResponse> getConfig();
    }

    public static ConfigManager get() {
        return INSTANCE;
    }

    /**
     * Fetches the config, keeps it for ConfigResponse.load and hands it on on the main thread. A
     * failed fetch is only logged, and the kept config stays.
     */
    public void onAvailableRequest(Context context, Consumer<ConfigResponse> onAvailable) {
        Context appContext = context.getApplicationContext();
        RetrofitClient.createApi(ConfigApi.class, AppSettings.getBaseUrl())
                .getConfig()
                .doOnNext(config -> config.save(appContext))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onAvailable, error -> Log.e(TAG, "onAvailableRequest", error));
    }
}
