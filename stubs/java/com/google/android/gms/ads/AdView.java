// Stand-in for Google Mobile Ads' banner AdView: a load shows a plain "Test Ad" banner and reports it, until destroyed.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize = AdSize.BANNER;
    private AdListener adListener;
    private OnPaidEventListener paidEventListener;
    private ResponseInfo responseInfo;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.paidEventListener = listener;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    /**
     * Ad unit id and request are ignored; the library fetches a real ad instead of building a
     * plain banner.
     */
    public void loadAd(AdRequest request) {
        MobileAds.post(() -> {
            if (destroyed) {
                return;
            }
            if (MobileAds.failLoads) {
                if (adListener != null) adListener.onAdFailedToLoad(MobileAds.noFill());
                return;
            }
            responseInfo = new ResponseInfo();
            TextView banner = new TextView(getContext());
            banner.setText("Test Ad");
            banner.setGravity(Gravity.CENTER);
            banner.setTextColor(Color.BLACK);
            banner.setBackgroundColor(Color.LTGRAY);
            float density = getResources().getDisplayMetrics().density;
            removeAllViews();
            addView(banner, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (adSize.getHeight() * density)));
            // Only an impression is reported; on success the library also calls onAdLoaded.
            if (adListener != null) adListener.onAdImpression();
            if (paidEventListener != null) paidEventListener.onPaidEvent(new AdValue("USD", 0));
        });
    }

    /** Drops the banner and its listeners; a pending load shows nothing. */
    public void destroy() {
        destroyed = true;
        removeAllViews();
        adListener = null;
        paidEventListener = null;
    }
}
