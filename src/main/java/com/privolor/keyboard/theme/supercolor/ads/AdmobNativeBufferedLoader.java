package com.privolor.keyboard.theme.supercolor.ads;

import android.content.Context;

import java.util.ArrayDeque;
import java.util.Deque;

import io.reactivex.Observable;

/**
 * The native ads that the screens share: a few are loaded ahead into a buffer, so a screen gets
 * one at once. Taking an ad refills the buffer; a failed load stops the refill until the next
 * take. The ad taken last is the held result that getNativeAd's observers see.
 */
public class AdmobNativeBufferedLoader extends AdmobNativeLoader {
    static final int BUFFER_SIZE = 2;

    private final Deque<NativeAdResult> buffer = new ArrayDeque<>();
    /**
     * An ad was asked for while the buffer was empty: the next result goes out at once.
     */
    private boolean takePending;

    public AdmobNativeBufferedLoader(Context context, String adUnitId) {
        super(context, adUnitId);
    }

    /**
     * Loads until the buffer is full.
     */
    @Override
    public void load() {
        if (buffer.size() < BUFFER_SIZE) {
            super.load();
        }
    }

    /**
     * A failure goes out only to an ad that is waited for; a failed refill is dropped.
     */
    @Override
    protected void onResult(NativeAdResult result) {
        if (takePending) {
            takePending = false;
            setResult(result);
        } else if (!result.isError()) {
            buffer.add(result);
        }
        if (!result.isError()) {
            load();
        }
    }

    /**
     * The held ad and each later one. fresh takes the next ad from the buffer first; otherwise
     * the held ad is kept while it is valid.
     */
    public Observable<NativeAdResult> getNativeAd(boolean fresh) {
        return Observable.defer(() -> {
            if (fresh || !isLoaded()) {
                takeNext();
            }
            return getResult();
        });
    }

    /**
     * Replaces the held ad with the next one, e.g. when a shown ad has been up long enough.
     */
    public void reload() {
        takeNext();
    }

    /**
     * The buffer holds an ad that has not expired.
     */
    public boolean hasAd() {
        dropExpired();
        return !buffer.isEmpty();
    }

    private void takeNext() {
        dropExpired();
        if (buffer.isEmpty()) {
            takePending = true;
            setResult(null);
        } else {
            setResult(buffer.poll());
        }
        load();
    }

    private void dropExpired() {
        while (!buffer.isEmpty() && buffer.peek().isExpired()) {
            buffer.poll();
        }
    }
}
