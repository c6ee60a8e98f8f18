package com.cydara.media.extension.ima.agent;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;

/**
 * Base of the player's ad agents: the context, the app's name for the ad referrer, whether the
 * device is a tablet (larger creatives).
 */
public abstract class TVBMobileAd {

    private final Context context;
    protected boolean isTablet;

    public TVBMobileAd(Context context) {
        this.context = context;
        this.isTablet = (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public Context getContext() {
        return context;
    }

    /** The app's label, lower-cased without spaces (e.g. "app.<name>.android.tvb" referrers). */
    protected String getAppName() {
        ApplicationInfo info = context.getApplicationInfo();
        CharSequence label = info == null ? null : context.getPackageManager().getApplicationLabel(info);
        return label == null ? null : label.toString().toLowerCase().replace(" ", "");
    }
}
