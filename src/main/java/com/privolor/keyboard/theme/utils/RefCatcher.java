/*
 * Receives broadcasts that carry a "referrer" extra, parses it as a URL query string and acts on
 * two keys. A non-empty subid is reported both to a tracker endpoint through Retrofit and as a
 * Firebase event. The color value is stored through ThemeSettings and, when non-empty, triggers a
 * test Firebase event. After this handling, onReceive hands the same intent to Google Analytics'
 * CampaignTrackingReceiver. processReferrer is public, so a referrer string can also be fed in
 * directly.
 */
package com.privolor.keyboard.theme.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.privolor.keyboard.theme.supercolor.helper.RetrofitClient;
import com.privolor.keyboard.theme.supercolor.settings.AppSettings;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RefCatcher extends BroadcastReceiver {

    /**
     * Splits on '&' and then '=', URL-decoding both sides as UTF-8: "subid=a%20b&color=red" gives
     * {subid="a b", color="red"}. A repeated key keeps its last value. A pair with no '=' throws,
     * and processReferrer catches that, which drops the whole referrer.
     */
    private HashMap parseQuery(String referrer) throws UnsupportedEncodingException {
        HashMap hashMap = new HashMap();
        String[] params = referrer.split("&");
        for (String param : params) {
            String[] paramKeyValue = param.split("=");
            hashMap.put(URLDecoder.decode(paramKeyValue[0], "UTF-8"),
                    URLDecoder.decode(paramKeyValue[1], "UTF-8"));
        }
        return hashMap;
    }

    private void handleReferrerExtra(Context context, Intent intent) {
        if (!intent.hasExtra("referrer")) return;
        String referrer = intent.getStringExtra("referrer");
        processReferrer(context, referrer);
    }

    private void sendReferrerSubId(String subid) {
        RetrofitClient.BinomAPI api = RetrofitClient.createApi(RetrofitClient.BinomAPI.class,
                AppSettings.getTrackerBaseUrl());
        Call<ResponseBody> call = api.trackSubId(subid);
        // The call runs asynchronously: responses are ignored and failures are only logged.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call call, Response response) { // nothing to do
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                Log.e("RefCatcher", "sendReferrerSubId - onFailure", t);
            }
        });
    }

    private void sendFirebaseEvent(Context context, String subid) {
        try {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            Bundle params = new Bundle();
            params.putString("subid", subid);
            firebaseAnalytics.logEvent("binom", params);
        } catch (Exception e) {
            Log.e("RefCatcher", "sendFirebaseEvent", e);
        }
    }

    private void sendTestReferrerEvent(Context context) {
        try {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            firebaseAnalytics.logEvent("test_referrer", new Bundle());
        } catch (Exception e) {
            Log.e("RefCatcher", "sendTestReferrerFirebaseEvent", e);
            FirebaseHelper.logException(e);
        }
    }

    /**
     * Any exception from parsing or from the sends is logged and swallowed, so a malformed
     * referrer never propagates to the broadcast caller.
     */
    public void processReferrer(Context context, String referrer) {
        try {
            HashMap query = parseQuery(referrer);
            String subid = (String) query.get("subid");
            if (StringUtils.isNotEmpty(subid)) {
                //send subid to binom
                sendReferrerSubId(subid);
                //send subid to firebase
                sendFirebaseEvent(context, subid);
            }
            String color = (String) query.get("color");
            // Called even when the key is absent, in which case null is passed.
            ThemeSettings.setColor(context, color);
            /*
            log test referrer to firebase
             */
            if (StringUtils.isNotEmpty(color)) sendTestReferrerEvent(context);
        } catch (Exception e) {
            Log.e("RefCatcher", "onReceive", e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        handleReferrerExtra(context, intent);
        // Runs after the local handling, so both handlers see the same intent.
        new CampaignTrackingReceiver().onReceive(context, intent);
    }
}
