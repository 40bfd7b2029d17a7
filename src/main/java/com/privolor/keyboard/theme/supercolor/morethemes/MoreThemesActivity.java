package com.privolor.keyboard.theme.supercolor.morethemes;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Started from the home screen. Its content comes with a later issue.
 */
public class MoreThemesActivity extends AppCompatActivity {
}
