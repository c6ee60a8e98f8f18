package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads (old DFP API, not served by Maven Central; ads are not rebuilt):
 * the listener of an ad's load and close, with the members the app overrides.
 */
public abstract class AdListener {

    public static final int ERROR_CODE_NO_FILL = 3;

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
