package com.privolor.keyboard.data;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.privolor.keyboard.theme.utils.StringUtils;
import com.privolor.livewallpaper.data.AppAttrib;

/**
 * The server config: the CDN URLs and the keyboard theme, live wallpaper and call screen paired
 * with this app. The last one fetched is kept in the default SharedPreferences.
 */
public class ConfigResponse {
    private static final String PREF_KEY_CONFIG_RESPONSE = "pref_key_config_response";
    private static final ConfigResponse EMPTY = new ConfigResponse();

    private String cdn;
    private String resCdn;
    public String resCdnKeyboard;
    /**
     * The paired keyboard theme.
     */
    private String shortname;
    private String previewImage;
    private String previewVideo;
    public AppAttrib pairedLW;
    public CallScreen pairedCSA;

    /**
     * The config kept from the last fetch; an empty one when there is none.
     */
    public static ConfigResponse load(Context context) {
        String json = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_KEY_CONFIG_RESPONSE, null);
        ConfigResponse config = json == null ? null : new Gson().fromJson(json, ConfigResponse.class);
        return config != null ? config : EMPTY;
    }

    void save(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(PREF_KEY_CONFIG_RESPONSE, new Gson().toJson(this))
                .apply();
    }

    public boolean isEmpty() {
        return this == EMPTY;
    }

    public String getCdn() {
        return cdn;
    }

    public String getResCdn() {
        return resCdn;
    }

    public boolean hasPairedKeyboard() {
        return StringUtils.isNotEmpty(shortname);
    }

    public String getShortname() {
        return shortname;
    }

    public String getPreviewImage() {
        return previewImage;
    }

    public String getPreviewVideo() {
        return previewVideo;
    }

    public boolean hasPairedLW() {
        return pairedLW != null && StringUtils.isNotEmpty(pairedLW.shortname);
    }

    public boolean hasPairedCSA() {
        return pairedCSA != null && StringUtils.isNotEmpty(pairedCSA.getShortname());
    }
}
