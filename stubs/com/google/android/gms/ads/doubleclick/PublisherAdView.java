package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;

/**
 * Stand-in for Google Mobile Ads (old DFP API, not served by Maven Central; ads are not rebuilt):
 * a banner slot that keeps its sizes and stays empty.
 */
public class PublisherAdView extends FrameLayout {

    private AdSize[] adSizes = new AdSize[0];

    public PublisherAdView(Context context) {
        super(context);
    }

    public void setAdSizes(AdSize... adSizes) {
        this.adSizes = adSizes;
    }
}
