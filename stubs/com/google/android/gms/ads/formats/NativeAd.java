package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;
import android.net.Uri;

/**
 * Stand-in for Google Mobile Ads' native ad types (the SDK is not served by Maven Central and ad
 * services are not rebuilt): only the image asset that the player reads.
 */
public interface NativeAd {

    abstract class Image {
        public abstract Drawable getDrawable();

        public abstract Uri getUri();
    }
}
