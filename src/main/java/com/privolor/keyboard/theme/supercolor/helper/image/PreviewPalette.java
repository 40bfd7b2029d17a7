package com.privolor.keyboard.theme.supercolor.helper.image;

import android.graphics.Bitmap;

import androidx.palette.graphics.Palette;

import io.reactivex.Single;
import io.reactivex.SingleSource;

/**
 * The colour palette of a preview image, generated on the subscribing thread.
 */
public class PreviewPalette {

    /**
     * A bitmap that yields no colour, or fails, gives a palette of the fallback colour alone.
     */
    public static SingleSource<Palette> fromBitmap(Bitmap bitmap, int fallbackColor) {
        Palette fallback = fallback(fallbackColor);
        return Single.fromCallable(() -> Palette.from(bitmap).generate())
                .filter(palette -> !palette.getSwatches().isEmpty())
                .toSingle(fallback)
                .onErrorReturnItem(fallback);
    }

    private static Palette fallback(int color) {
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return Palette.from(bitmap).generate();
    }
}
