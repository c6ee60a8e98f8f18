package com.cydara.ott.overseas.global.ads;

import android.app.Activity;

import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

/**
 * Creates the app's ad slots.
 */
public class AdBuilder {

    /** The kinds of page whose banners have their own sizes. */
    public enum Type {
        MAIN, PROG, PROG_INFO, LIVE, EPG
    }

    /** The full-screen ad shown between screens. */
    public PublisherInterstitialAd createInApp(Activity activity) {
        return new PublisherInterstitialAd(activity);
    }
}
