/*
 * Hosts one content container. On first creation it places SettingsFragment there, and
 * showFragment swaps in another page while recording it on the back stack, so back restores the
 * page shown before.
 */
package com.privolor.keyboard.theme.supercolor.settings;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.privolor.keyboard.theme.supercolor.R;

/**
 * The app's settings screen: SettingsFragment, and the pages it opens over it (back returns).
 */
public class ThemeSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple);
        // This runs only on a fresh start. After recreation the fragment manager restores the
        // fragment itself, and replacing it again would throw away that restored fragment's state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.activity_simple_content, new SettingsFragment(), "SettingsFragment")
                    .commit();
        }
    }

    /**
     * The tag serves as both the fragment tag and the back-stack entry name. Each call adds one
     * entry, so back pops pages in reverse order of showing.
     */
    public void showFragment(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.activity_simple_content, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }
}
