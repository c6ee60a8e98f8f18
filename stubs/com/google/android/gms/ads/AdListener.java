package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads' ad listener (not served by Maven Central): load results. */
public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
