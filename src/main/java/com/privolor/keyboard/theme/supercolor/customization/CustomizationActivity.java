package com.privolor.keyboard.theme.supercolor.customization;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.privolor.keyboard.data.ThemesLocalDataSource;
import com.privolor.keyboard.data.ThemesRemoteDataSource;
import com.privolor.keyboard.data.ThemesRepository;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.ads.AdmobInterstitialLoader;
import com.privolor.keyboard.theme.supercolor.ads.MainAdsLoader;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;

import io.reactivex.disposables.Disposable;

/**
 * The keyboard themes screen. It hosts KeyboardsCarouselFragment once the keyboard catalogue is at
 * hand (the kept list, else the server's first page), handing on extra_apply_keyboard and
 * extra_scroll_to_item; extra_show_interstitial shows an interstitial on the way in.
 */
public class CustomizationActivity extends AppCompatActivity {
    private static final String TAG = "CustomizationActivity";
    private Disposable themesDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple);
        // On recreation the fragment manager restores the carousel.
        if (savedInstanceState == null) {
            themesDisposable = new ThemesRepository(new ThemesRemoteDataSource(), new ThemesLocalDataSource(this))
                    .getThemes(false)
                    .subscribe(themes -> showCarousel(), this::onThemesError);
        }
        // Like WallpaperActivity: a loaded interstitial shows now, else one is loaded.
        if (getIntent().getBooleanExtra("extra_show_interstitial", false)) {
            AdmobInterstitialLoader interstitialLoader = MainAdsLoader.getInstance(getApplicationContext()).getInterstitialLoader();
            if (interstitialLoader.isLoaded()) {
                ThemeSettings.setCurrInterstPlace(this, "home");
                interstitialLoader.show(this);
            } else {
                MainAdsLoader.getInstance(getApplicationContext()).loadInterstitial();
            }
        }
    }

    /**
     * Without a catalogue the carousel still shows the paired theme.
     */
    private void onThemesError(Throwable throwable) {
        Log.e(TAG, "getThemes", throwable);
        showCarousel();
    }

    private void showCarousel() {
        Intent intent = getIntent();
        Bundle args = new Bundle();
        args.putBoolean("extra_apply_keyboard", intent.getBooleanExtra("extra_apply_keyboard", false));
        if (intent.hasExtra("extra_scroll_to_item")) {
            args.putSerializable("extra_scroll_to_item", intent.getSerializableExtra("extra_scroll_to_item"));
        }
        KeyboardsCarouselFragment fragment = new KeyboardsCarouselFragment();
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.activity_simple_content, fragment, "kb_carousel")
                .commitAllowingStateLoss();
    }

    @Override
    protected void onDestroy() {
        if (themesDisposable != null) {
            themesDisposable.dispose();
        }
        super.onDestroy();
    }
}
