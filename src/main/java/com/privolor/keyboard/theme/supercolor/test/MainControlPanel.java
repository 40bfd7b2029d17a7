/*
 * An edit screen for the two DevSettings strings. onCreate fills both fields from the stored
 * values. The save button writes both back through DevSettings.setSettings and closes the
 * activity. Leaving any other way saves nothing.
 */
package com.privolor.keyboard.theme.supercolor.test;

import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.settings.DevSettings;

/**
 * The development team's panel (the home logo tapped seven times): DevSettings' two values, saved
 * on Save.
 */
public class MainControlPanel extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_control_panel);
        EditText first = findViewById(R.id.control_first_setting);
        EditText second = findViewById(R.id.control_second_setting);
        first.setText(DevSettings.getFirstSetting(this));
        second.setText(DevSettings.getSecondSetting(this));
        // The fields are read at click time, so whatever the user typed is saved. Both values are
        // written even if only one changed.
        findViewById(R.id.control_save).setOnClickListener(v -> {
            DevSettings.setSettings(this, first.getText().toString(), second.getText().toString());
            finish();
        });
    }
}
