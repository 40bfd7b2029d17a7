/*
 * Shows the sound list settings in the shared single-pane layout: onCreate inflates it, titles the
 * action bar with the sound list string and adds a SoundSettingFragment once. The Up arrow
 * finishes the activity.
 */
package com.privolor.keyboard.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.ui.fragment.SoundSettingFragment;

public class SoundSettingsActivity extends AppCompatActivity {

  /**
   * Skipped when the window has no action bar, because getSupportActionBar returns null then.
   */
  private void setupSoundActionBar() {
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowHomeEnabled(true);
      actionBar.setTitle(getString(R.string.sound_list));
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_simple);

    setupSoundActionBar();
    // Only a fresh start adds the fragment; on recreation the restored one is kept, which another
    // replace would discard.
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction().
              replace(R.id.activity_simple_content, SoundSettingFragment.newInstance(), "SoundSettingFragment")
              .commit();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // Up is consumed with true and closes this screen; other items fall through to the superclass.
    if (id == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

}
