/*
 * Shows the theme editor layout and parses the "image_uri" string extra into imageUri. If the
 * intent has no extras bundle, getExtras() returns null and onCreate throws.
 */
package com.privolor.keyboard.themeeditor;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.privolor.keyboard.theme.supercolor.R;

public class CropActivity extends Activity {

    Uri imageUri;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.theme_editor_layout);

        String uriString = getIntent().getExtras().getString("image_uri");
        imageUri = Uri.parse(uriString);

    }


}
