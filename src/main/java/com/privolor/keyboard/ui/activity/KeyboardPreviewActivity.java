/*
 * Previews an installed keyboard theme: the theme's keyboard background is drawn behind a demo
 * text field, the soft keyboard is raised, and an AdMob banner sits below. onCreate loads the
 * theme named by the "packageName" extra and posts a show request 200 ms later. Between onStart
 * and onStop the activity is registered on the global event bus and owns one banner, built on each
 * start and destroyed on each stop. Keyboard events then drive the screen: a visible keyboard
 * clears and focuses the field, a hiding or hidden one closes the activity.
 */
package com.privolor.keyboard.ui.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.squareup.otto.Subscribe;
import com.privolor.keyboard.InstalledAppRepository;
import com.privolor.keyboard.model.Theme;
import com.privolor.keyboard.theme.GlobalEventBus;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.ads.AdAnalyticsHelper;
import com.privolor.keyboard.theme.supercolor.ads.AdRevenueManager;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.keyboard.ui.KeyboardEvent;
import com.privolor.keyboard.ui.SoftKeyboardManager;
import com.privolor.livewallpaper.util.Utility;

public class KeyboardPreviewActivity extends AppCompatActivity {

  private ImageView backgroundImage;
  private EditText demoEditText;
  private ViewGroup bannerContainer;
  /**
   * The banner now in the container, kept so onStop can destroy it; null while none is loaded.
   */
  private AdView bannerAdView;

  /**
   * Reports each paid event with the ad's value, response info and unit id, tagged as banner
   * format, to the revenue manager.
   */
  private void onPaidAdEvent(AdView adView, final AdValue adValue) {
    AdRevenueManager.logPaidEvent(
        this, adValue, adView.getResponseInfo(), adView.getAdUnitId(), AdRevenueManager.AD_FORMAT_BANNER);
  }

  private static void showSoftKeyboard() {
    SoftKeyboardManager.getInstance().show();
  }

  private void loadBannerAd() {
    final String adUnitId = getString(R.string.admob_banner_keyboard_preview);
    // An empty unit id in resources means no banner is built or requested on this start.
    if (adUnitId.isEmpty()) {
      return;
    }
    final AdView adView = new AdView(this);
    AdSize adSize = Utility.getAdSize(this, true);
    final AdAnalyticsHelper analyticsHelper = new AdAnalyticsHelper(this);
    adView.setAdUnitId(adUnitId);
    adView.setAdSize(adSize);
    // Every click and impression is logged under the screen name "keyboard_preview" and added to
    // the per-session counters in ThemeSettings.
    adView.setAdListener(
        new AdListener() {
          @Override
          public void onAdClicked() {
            super.onAdClicked();
            analyticsHelper.logAdClick("keyboard_preview");
            ThemeSettings.incrementAdClicksThisSession(KeyboardPreviewActivity.this);
          }

          @Override
          public void onAdImpression() {
            super.onAdImpression();
            analyticsHelper.logAdImpression("keyboard_preview");
            ThemeSettings.incrementAdImpressionsThisSession(KeyboardPreviewActivity.this);
          }
        });
    adView.setOnPaidEventListener(v -> onPaidAdEvent(adView, v));
    // loadBannerAd runs on every onStart, so the container is cleared first of the banner that
    // onStop destroyed. Otherwise each return to the screen would stack another banner.
    bannerContainer.removeAllViews();
    bannerContainer.addView(adView);
    bannerAdView = adView;
    AdRequest adRequest = new AdRequest.Builder().build();
    adView.loadAd(adRequest);
  }

  private void setupActionBar() {
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayShowTitleEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowHomeEnabled(true);
      actionBar.setTitle("Keyboard Preview");
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_keyboard_preview);
    backgroundImage = findViewById(R.id.bgImage);
    demoEditText = findViewById(R.id.editTextDemo);
    bannerContainer = findViewById(R.id.banner_ad_container);

    // The theme is fetched by the package name extra and loaded with the application context
    // before its keyboard background is read.
    String packageName = getIntent().getStringExtra("packageName");
    Theme theme = InstalledAppRepository.getTheme(packageName);
    theme.load(getApplicationContext());
    backgroundImage.setImageDrawable(theme.getKeyboardBackground());
    // The manager is initialised here, before the delayed show call runs; postDelayed puts that
    // call on the main thread queue 200 ms later, after onCreate has returned.
    SoftKeyboardManager.getInstance().init(getApplicationContext());

    demoEditText.postDelayed(() -> showSoftKeyboard(), 200);
    setupActionBar();
  }

  /**
   * Otto calls this only while the activity is registered, that is between onStart and onStop; the
   * event type string selects the reaction and unknown types are ignored.
   */
  @Subscribe
  public void onKeyboardEvent(KeyboardEvent event) {
    switch (event.type) {
      case "window.visible":
        // Ignore the event unless this activity is in the foreground.
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
          Log.d("KeyboardPreviewActivity", "we are not resumed ");
          return;
        }
        if (demoEditText != null) {
          demoEditText.setText("");
          demoEditText.requestFocus();
        }
        break;
      // Both the hiding and hidden states close the preview, so dismissing the keyboard leaves the
      // screen.
      case "window.hidden":
      case "window.hiding":
        finish();
        break;
      default:
        break;
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Marks this as the visible screen on every return to the foreground.
    ThemeSettings.setCurrVisibleScreen(this, "keyboard_preview");
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Registration here is paired with the unregister in onStop; the banner is then rebuilt for
    // this visible period.
    GlobalEventBus.getInstance().register(this);
    loadBannerAd();
  }

  @Override
  protected void onStop() {
    // Unregistering first stops keyboard events from reaching an activity that is no longer
    // visible.
    GlobalEventBus.getInstance().unregister(this);
    // The next onStart loads a new banner.
    if (bannerAdView != null) {
      bannerAdView.destroy();
      bannerAdView = null;
    }
    super.onStop();
  }
}
