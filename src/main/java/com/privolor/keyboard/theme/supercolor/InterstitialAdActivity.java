/*
 * onCreate picks one of two modes from the intent extra. The interstitial mode observes the shared
 * loader's status and finishes on CLOSED or ERROR. The native mode puts the ad held by the startup
 * NativeFullscreenAd into a container and finishes on the close button. With no loaded
 * interstitial or no shown native ad, the activity finishes at once. onDestroy reports the native
 * ad as closed only when the activity is really finishing.
 */
package com.privolor.keyboard.theme.supercolor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.nativead.NativeAd;
import com.privolor.keyboard.theme.supercolor.ads.AdStatus;
import com.privolor.keyboard.theme.supercolor.ads.AdmobInterstitialLoader;
import com.privolor.keyboard.theme.supercolor.ads.AdmobNativePresenter;
import com.privolor.keyboard.theme.supercolor.ads.MainAdsLoader;
import com.privolor.keyboard.theme.supercolor.ads.NativeFullscreenAd;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;

/**
 * Shows a full-screen ad and finishes when it closes: the shared interstitial (the result is
 * RESULT_OK once it was shown and closed, otherwise RESULT_CANCELED), or with
 * EXTRA_NATIVE_FULLSCREEN the native full-screen ad, closed by its close button.
 */
public class InterstitialAdActivity extends AppCompatActivity {
    public static final String EXTRA_NATIVE_FULLSCREEN = "extra_native_fullscreen";

    /**
     * The intent carries no extra, so it opens the interstitial mode; callers add
     * EXTRA_NATIVE_FULLSCREEN for the native one.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, InterstitialAdActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The native mode returns here, so none of the interstitial setup below runs for it.
        if (getIntent().getBooleanExtra(EXTRA_NATIVE_FULLSCREEN, false)) {
            showNativeFullscreenAd();
            return;
        }
        AdmobInterstitialLoader interstitial = MainAdsLoader.getInstance(this).getInterstitialLoader();
        // With nothing to show, the activity finishes with the default result, RESULT_CANCELED.
        if (!interstitial.isLoaded()) {
            finish();
            return;
        }
        // The observer is registered before show so the closing status of this show is seen; it is
        // tied to this activity's lifecycle.
        interstitial.getStatusLiveData().observe(this, this::onInterstitialStatus);
        ThemeSettings.setCurrInterstPlace(this, "startup");
        interstitial.show(this);
    }

    private void onInterstitialStatus(AdStatus status) {
        // LOADING, READY and SHOWING are ignored; only the two end states set a result and finish.
        if (status == AdStatus.CLOSED || status == AdStatus.ERROR) {
            setResult(status == AdStatus.CLOSED ? RESULT_OK : RESULT_CANCELED);
            finish();
        }
    }

    private void showNativeFullscreenAd() {
        NativeAd nativeAd = NativeFullscreenAd.startupInstance.getShownAd();
        if (nativeAd == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_native_fullscreen_ad);
        ViewGroup container = findViewById(R.id.ad_container);
        container.addView(new AdmobNativePresenter(this).createAdView(nativeAd, R.layout.admob_native_fullscreen, true));
        findViewById(R.id.close).setOnClickListener(this::onCloseClicked);
    }

    private void onCloseClicked(View view) {
        finish();
    }

    @Override
    protected void onDestroy() {
        // isFinishing is false when the activity is destroyed for a configuration change, so a
        // rotation does not report the native ad as closed.
        if (getIntent().getBooleanExtra(EXTRA_NATIVE_FULLSCREEN, false) && isFinishing()) {
            NativeFullscreenAd.startupInstance.onClosed();
        }
        super.onDestroy();
    }
}
