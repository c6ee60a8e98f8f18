package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Google Mobile Ads (old DFP API, not served by Maven Central; ads are not rebuilt):
 * an interstitial that logs its request and loads no ad.
 */
public class PublisherInterstitialAd {

    public PublisherInterstitialAd(Context context) {
    }

    public void loadAd(PublisherAdRequest request) {
        Log.d("PublisherInterstitialAd", "loadAd: " + request);
    }
}
