package com.google.android.gms.ads.mediation.admob;

import android.os.Bundle;

/** Stand-in for Google Mobile Ads' AdMob extras (not served by Maven Central): targeting key-values. */
public final class AdMobExtras {
    private final Bundle extras;

    public AdMobExtras(Bundle extras) {
        this.extras = extras == null ? new Bundle() : new Bundle(extras);
    }

    public Bundle getExtras() {
        return extras;
    }
}
