/*
 * Hosts a settings fragment in the shared single-pane layout, under an action bar titled with the
 * advanced settings string. onCreate builds the layout, then the bar, then adds the fragment;
 * pressing Up finishes the activity.
 */
package com.privolor.keyboard.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.ui.fragment.SettingsFragmentSupport;

public class AdvancedSettingsActivity extends AppCompatActivity {

  /**
   * The bar is null when the window has none, so its setup is skipped rather than dereferenced.
   */
  private void setupActionBar() {
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowHomeEnabled(true);
      actionBar.setTitle(getString(R.string.quick_menu_advanced_settings));
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_simple);

    setupActionBar();

    // After recreation the fragment manager restores the fragment on its own; replacing it again
    // would discard that restored instance and its state.
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction().
              replace(R.id.activity_simple_content, SettingsFragmentSupport.newInstance(), "SettingsViewPagerFragment")
              .commit();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // Returning true consumes the Up press so the superclass does not also handle it.
    if (id == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

}
