/*
 * Presents the input language list inside the shared single-pane layout, titled with the subtype
 * locale string. The fragment is added under its own TAG constant, so it can be found later by
 * that tag; Up finishes the activity.
 */
package com.privolor.keyboard.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.ui.fragment.InputLanguageFragment;

public class DictionarySettingsActivity extends AppCompatActivity {

  /**
   * Does nothing when no action bar exists, avoiding a null dereference.
   */
  private void setupDictionaryActionBar() {
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowHomeEnabled(true);
      actionBar.setTitle(getString(R.string.subtype_locale));
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_simple);

    setupDictionaryActionBar();
    // Guarded so that a configuration change reuses the restored fragment instead of replacing it
    // with a blank one.
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction().replace(R.id.activity_simple_content,
              InputLanguageFragment.newInstance(),
              InputLanguageFragment.TAG
      ).commit();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // The home id is the Up arrow; it is consumed here with true.
    if (id == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

}
