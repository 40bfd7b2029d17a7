// Stand-in for Google Mobile Ads' NativeAdView: showing an ad reports its impression, a tap on an asset view its click.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class NativeAdView extends FrameLayout {
    private final List<View> assetViews = new ArrayList<>();

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeadlineView(View view) {
        assetViews.add(view);
    }

    public void setBodyView(View view) {
        assetViews.add(view);
    }

    public void setCallToActionView(View view) {
        assetViews.add(view);
    }

    public void setIconView(View view) {
        assetViews.add(view);
    }

    public void setNativeAd(NativeAd nativeAd) {
        for (View view : assetViews) {
            if (view != null) view.setOnClickListener(v -> nativeAd.adListener.onAdClicked());
        }
        // Posted regardless of visibility; the library counts an impression only once the ad is
        // seen.
        post(nativeAd.adListener::onAdImpression);
    }
}
