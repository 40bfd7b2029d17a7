package com.privolor.keyboard.theme.supercolor.settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * The app's settings screen. Its content comes with a later issue.
 */
public class ThemeSettingsActivity extends AppCompatActivity {

    public void showFragment(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }
}
