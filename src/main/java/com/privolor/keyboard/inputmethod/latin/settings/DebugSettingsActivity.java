/*
 * Shows the debug settings screen. It sets the title and the shared simple layout, then puts a
 * DebugSettings fragment into that layout's content container.
 */
package com.privolor.keyboard.inputmethod.latin.settings;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.privolor.keyboard.theme.supercolor.R;

public final class DebugSettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.english_ime_debug_settings);
        setContentView(R.layout.activity_simple);
        // The fragment is added only on first creation. After recreation the fragment manager
        // restores the fragment it already had, and replacing it again would throw away that
        // restored instance.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.activity_simple_content, new DebugSettings()).commit();
        }
    }
}
