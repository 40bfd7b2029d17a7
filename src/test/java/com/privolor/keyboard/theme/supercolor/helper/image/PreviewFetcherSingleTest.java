/*
 * Checks the preview-palette path used by the carousels. PreviewFetcherSingle is built with
 * Picasso and a full resource name and given to Single.create. Its bitmap goes through
 * PreviewPalette.fromBitmap, and the dominant swatch is compared channel by channel with a
 * tolerance. A second test gives fromBitmap a plain white bitmap and expects the vibrant swatch to
 * carry the fallback colour. NATIVE graphics mode makes bitmaps hold real pixels, which the
 * palette needs.
 */
package com.privolor.keyboard.theme.supercolor.helper.image;

import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.palette.graphics.Palette;

import com.privolor.keyboard.theme.supercolor.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import io.reactivex.Single;
import io.reactivex.observers.TestObserver;

import static org.junit.Assert.assertEquals;

/**
 * The carousels' preview palette: the preview loaded through Picasso from a resource name, its
 * palette, and the fallback colour.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewFetcherSingleTest {
    /**
     * This is the fallback colour passed to fromBitmap; the second test expects it back as the
     * vibrant swatch.
     */
    private static final int FALLBACK = Color.parseColor("#42a847");

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @Test
    public void paletteOfAPreviewGivenByResourceName() throws Exception {
        // getResourceName returns the full package:type/entry form that the builder takes.
        String name = RuntimeEnvironment.getApplication().getResources().getResourceName(R.drawable.wallpaper_thumb);
        TestObserver<Palette> palette = palette(PreviewFetcherSingle.builder().picasso(Picasso.get()).resourceName(name));

        palette.assertNoErrors();
        // the thumb's colour, as the palette quantizes it
        int rgb = palette.values().get(0).getDominantSwatch().getRgb();
        // A tolerance of 8 per channel allows for the palette's colour quantization.
        assertEquals(0x5C, Color.red(rgb), 8);
        assertEquals(0x6B, Color.green(rgb), 8);
        assertEquals(0x7A, Color.blue(rgb), 8);
    }

    @Test
    public void aPreviewWithoutColourGivesTheFallback() {
        Bitmap white = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        // Single.wrap turns the returned SingleSource into a Single so that blockingGet can be
        // used.
        Palette palette = Single.wrap(PreviewPalette.fromBitmap(white, FALLBACK)).blockingGet();
        int rgb = palette.getVibrantSwatch().getRgb();
        assertEquals(0x42, Color.red(rgb), 8);
        assertEquals(0xa8, Color.green(rgb), 8);
        assertEquals(0x47, Color.blue(rgb), 8);
    }

    private static TestObserver<Palette> palette(PreviewFetcherSingle.Builder builder) throws InterruptedException {
        // The observer subscribes at once, and the load completes asynchronously.
        TestObserver<Palette> observer = Single.create(builder.build())
                .flatMap(bitmap -> PreviewPalette.fromBitmap(bitmap, FALLBACK))
                .test();
        // The loop polls up to 100 times, sleeping 20 ms and advancing the looper 20 ms each time,
        // until a value or error arrives. The observer is returned either way.
        for (int i = 0; i < 100 && observer.valueCount() == 0 && observer.errorCount() == 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        return observer;
    }
}
