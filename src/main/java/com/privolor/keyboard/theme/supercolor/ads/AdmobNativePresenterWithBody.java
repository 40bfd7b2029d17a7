/*
 * Binds the body text on top of the base binding. The headline, call to action and icon are bound
 * first; then the body view is filled and registered with the NativeAdView.
 */
package com.privolor.keyboard.theme.supercolor.ads;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.privolor.keyboard.theme.supercolor.R;

/**
 * Shows the ad's body text as well, for the full-width (news feed) layouts.
 */
public class AdmobNativePresenterWithBody extends AdmobNativePresenter {

    public AdmobNativePresenterWithBody(Context context) {
        super(context);
    }

    @Override
    protected void bind(NativeAdView adView, NativeAd nativeAd, boolean showIcon) {
        super.bind(adView, nativeAd, showIcon);
        TextView body = adView.findViewById(R.id.body);
        body.setText(nativeAd.getBody());
        // Visibility is forced on, so the body shows even when the layout hides it.
        body.setVisibility(View.VISIBLE);
        adView.setBodyView(body);
    }
}
