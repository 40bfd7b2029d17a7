package com.privolor.keyboard.theme.supercolor.ads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.privolor.keyboard.theme.supercolor.R;

/**
 * Shows a native ad in one of the admob_native_* layouts: a NativeAdView holding the headline,
 * call to action and icon views by id.
 */
public class AdmobNativePresenter {
    protected final Context context;

    public AdmobNativePresenter(Context context) {
        this.context = context;
    }

    /**
     * The inflated layout, bound to the ad, as wide as its container. Without showIcon the icon
     * view is hidden.
     */
    public View createAdView(NativeAd nativeAd, @LayoutRes int layoutRes, boolean showIcon) {
        NativeAdView adView = (NativeAdView) LayoutInflater.from(context).inflate(layoutRes, null, false);
        adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        bind(adView, nativeAd, showIcon);
        adView.setNativeAd(nativeAd);
        return adView;
    }

    protected void bind(NativeAdView adView, NativeAd nativeAd, boolean showIcon) {
        TextView headline = adView.findViewById(R.id.headline);
        headline.setText(nativeAd.getHeadline());
        adView.setHeadlineView(headline);

        TextView callToAction = adView.findViewById(R.id.call_to_action);
        callToAction.setText(nativeAd.getCallToAction());
        adView.setCallToActionView(callToAction);

        ImageView icon = adView.findViewById(R.id.icon);
        if (showIcon && nativeAd.getIcon() != null) {
            icon.setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.setIconView(icon);
        } else {
            icon.setVisibility(View.GONE);
        }
    }
}
