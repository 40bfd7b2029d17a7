/*
 * Shows the customization settings in the shared single-pane layout: onCreate inflates it, titles
 * the action bar with the customization string and adds a SettingsViewPagerFragment once. Pressing
 * the Up arrow simply finishes the activity.
 */
package com.privolor.keyboard.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.ui.fragment.SettingsViewPagerFragment;

public class CustomizationSettingsActivity extends AppCompatActivity {

  /**
   * Skipped entirely when the window has no action bar, since getSupportActionBar then returns
   * null.
   */
  private void setupCustomizationActionBar() {
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowHomeEnabled(true);
      actionBar.setTitle(getString(R.string.customization));
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_simple);

    setupCustomizationActionBar();

    // Only a fresh start adds the fragment; on recreation the manager restores the existing one,
    // which a second replace would throw away.
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction().
              replace(R.id.activity_simple_content, SettingsViewPagerFragment.newInstance(), "SettingsViewPagerFragment")
              .commit();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // Up closes this screen directly and returns true so no other handler acts on the same press.
    if (id == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

}
