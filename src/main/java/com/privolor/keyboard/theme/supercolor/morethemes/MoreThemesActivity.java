/*
 * Loads a list of ThemeAttrib from WThemeApi on the io scheduler and delivers it on the main
 * thread. It then fills a ListView whose rows show each theme's short name and preview image. A
 * failed load logs the error, shows an internet toast and closes the screen. The subscription is
 * kept in themesDisposable and disposed in onDestroy, so a late result does not reach a destroyed
 * activity. The interstitial branch runs in onCreate alongside the load and does not wait for it.
 */
package com.privolor.keyboard.theme.supercolor.morethemes;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.privolor.keyboard.data.ThemeAttrib;
import com.privolor.keyboard.http.WThemeApi;
import com.privolor.keyboard.theme.supercolor.Main;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.ads.MainAdsLoader;
import com.privolor.keyboard.theme.supercolor.helper.ThemeUtils;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.squareup.picasso.Picasso;

import java.util.List;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The other theme apps from the server (with extra_use_kb_Carousel_content, the keyboard themes of
 * the keyboards carousel); a tap opens the theme's app, or its store page while not installed.
 * extra_show_interstitial shows an interstitial on the way in.
 */
public class MoreThemesActivity extends AppCompatActivity {
    private Disposable themesDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_themes);
        String type = ThemeUtils.getContentType();
        // Both calls take the app's content type and 0 as arguments; the extra only chooses which
        // endpoint is used.
        Observable<List<ThemeAttrib>> themes = getIntent().getBooleanExtra("extra_use_kb_Carousel_content", false)
                ? WThemeApi.getInstance().getKeyboards(type, 0) : WThemeApi.getInstance().getMoreThemes(type, 0);
        themesDisposable = themes.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showThemes, this::onThemesError);
        if (getIntent().getBooleanExtra("extra_show_interstitial", false)) {
            MainAdsLoader adsLoader = MainAdsLoader.getInstance(getApplicationContext());
            // Only an interstitial that is already loaded is shown. Otherwise a load is started,
            // and this visit shows none.
            if (adsLoader.isInterstitialReady()) {
                // Stored before show is called, so the placement is already set while the
                // interstitial is up.
                ThemeSettings.setCurrInterstPlace(this, "home");
                adsLoader.getInterstitialLoader().show(this);
            } else {
                adsLoader.loadInterstitial();
            }
        }
    }

    private void showThemes(List<ThemeAttrib> themes) {
        ListView list = findViewById(R.id.more_themes_list);
        // Passing a text view id lets super.getView inflate or reuse the row. The override then
        // sets the name and the preview itself.
        list.setAdapter(new ArrayAdapter<ThemeAttrib>(this, R.layout.item_more_theme, R.id.more_theme_name, themes) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View item = super.getView(position, convertView, parent);
                ThemeAttrib theme = getItem(position);
                ((TextView) item.findViewById(R.id.more_theme_name)).setText(theme.shortname);
                // Picasso loads the preview asynchronously into the row's ImageView, which may be
                // a recycled one.
                Picasso.get().load(theme.previewImage).into((ImageView) item.findViewById(R.id.more_theme_preview));
                return item;
            }
        });
        // The click position indexes the same themes list that the adapter shows.
        list.setOnItemClickListener((parent, view, position, id) ->
                Main.openPackageOrStore(this, themes.get(position).getPackageName()));
    }

    private void onThemesError(Throwable throwable) {
        Log.e("MoreThemesActivity", "getThemes", throwable);
        Toast.makeText(this, R.string.you_need_internet, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    protected void onDestroy() {
        themesDisposable.dispose();
        super.onDestroy();
    }
}
