/*
 * Shows the main settings screen by placing a SettingsFragmentNonSupport into the simple layout's
 * content container.
 */
package com.privolor.keyboard.inputmethod.latin.settings;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.ui.fragment.SettingsFragmentNonSupport;

public final class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple);
        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores the fragment it already had.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.activity_simple_content, new SettingsFragmentNonSupport()).commit();
        }
    }
}
