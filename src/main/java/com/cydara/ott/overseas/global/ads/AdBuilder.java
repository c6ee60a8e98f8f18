package com.cydara.ott.overseas.global.ads;

import android.app.Activity;
import android.content.Context;

import com.cydara.ott.overseas.global.common.Utils;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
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

    /** A banner slot sized for the page type. */
    public PublisherAdView createBanner(Context context, Type type) {
        return Utils.setAdSize(new PublisherAdView(context), type);
    }
}
