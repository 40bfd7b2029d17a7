package com.privolor.keyboard.theme.supercolor.helper.image;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.DrawableRes;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

/**
 * Loads a preview bitmap through Picasso for a Single: from a URL, from a resource name as
 * Resources.getResourceName gives it ("package:type/name"), or from a drawable resource. Picasso
 * takes requests on the main thread, so subscribe on it.
 */
public class PreviewFetcherSingle implements SingleOnSubscribe<Bitmap> {
    private final Picasso picasso;
    private final String resourceName;
    @DrawableRes
    private final int placeholderRes;

    private PreviewFetcherSingle(Builder builder) {
        picasso = builder.picasso;
        resourceName = builder.resourceName;
        placeholderRes = builder.placeholderRes;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void subscribe(SingleEmitter<Bitmap> emitter) {
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                emitter.onSuccess(bitmap);
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                emitter.tryOnError(e);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        // Picasso holds its targets weakly: the emitter keeps this one until the Single ends.
        emitter.setCancellable(() -> picasso.cancelRequest(target));
        RequestCreator request = resourceName != null ? picasso.load(toUri(resourceName)) : picasso.load(placeholderRes);
        request.into(target);
    }

    private static Uri toUri(String resourceName) {
        if (resourceName.contains("://")) {
            return Uri.parse(resourceName);
        }
        // "com.example:drawable/name" -> "android.resource://com.example/drawable/name"
        int colon = resourceName.indexOf(':');
        return Uri.parse("android.resource://" + resourceName.substring(0, colon) + "/"
                + resourceName.substring(colon + 1));
    }

    public static final class Builder {
        private Picasso picasso;
        private String resourceName;
        private int placeholderRes;

        private Builder() {
        }

        public Builder picasso(Picasso picasso) {
            this.picasso = picasso;
            return this;
        }

        /**
         * A URL, or a resource name as Resources.getResourceName gives it.
         */
        public Builder resourceName(String resourceName) {
            this.resourceName = resourceName;
            return this;
        }

        /**
         * Loaded when no resource name is given.
         */
        public Builder placeholderRes(@DrawableRes int placeholderRes) {
            this.placeholderRes = placeholderRes;
            return this;
        }

        public PreviewFetcherSingle build() {
            return new PreviewFetcherSingle(this);
        }
    }
}
