package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Google Mobile Ads (old DFP API, not served by Maven Central; ads are not rebuilt):
 * initialising only records the app id in the log.
 */
public class MobileAds {

    public static void initialize(Context context, String applicationId) {
        Log.d("MobileAds", "initialize: " + applicationId);
    }
}
