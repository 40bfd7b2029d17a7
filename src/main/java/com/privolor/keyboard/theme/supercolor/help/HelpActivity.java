package com.privolor.keyboard.theme.supercolor.help;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Started from the home screen. Its content comes with a later issue.
 */
public class HelpActivity extends AppCompatActivity {
}
