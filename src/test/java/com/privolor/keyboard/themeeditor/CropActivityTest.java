/*
 * Starts CropActivity under Robolectric with an image_uri string extra naming a drawable resource
 * of the theme app, and checks that imageUri holds the same parsed Uri.
 */
package com.privolor.keyboard.themeeditor;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CropActivityTest {
    @Test
    public void opensWithTheImageUri() {
        String uri = "android.resource://com.privolor.keyboard.theme.supercolor/drawable/key_rounded";
        Intent intent = new Intent().putExtra("image_uri", uri);
        CropActivity activity = Robolectric.buildActivity(CropActivity.class, intent).setup().get();
        assertEquals(Uri.parse(uri), activity.imageUri);
    }
}
