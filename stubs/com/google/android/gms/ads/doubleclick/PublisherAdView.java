package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

/**
 * Stand-in for Google Mobile Ads (old DFP API, not served by Maven Central; ads are not rebuilt):
 * a banner slot that keeps its sizes and stays empty: a request is logged and answered "no fill".
 */
public class PublisherAdView extends FrameLayout {

    /** The error code of a request that got no ad. */
    private static final int ERROR_CODE_NO_FILL = 3;

    private AdSize[] adSizes = new AdSize[0];
    private AdListener adListener;

    public PublisherAdView(Context context) {
        super(context);
    }

    public void setAdSizes(AdSize... adSizes) {
        this.adSizes = adSizes;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(PublisherAdRequest request) {
        Log.i("PublisherAdView", "banner request " + request);
        post(() -> {
            if (adListener != null) {
                adListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
            }
        });
    }
}
