package com.google.ads.interactivemedia.v3.api;

/**
 * Stand-in for the Google IMA SDK (not served by Maven Central; ad services are not rebuilt),
 * old 3.x API shape. See AdsLoader for what the stand-in does.
 */
public class AdErrorEvent {
    private final AdError error;

    AdErrorEvent(AdError error) {
        this.error = error;
    }

    public AdError getError() {
        return error;
    }

    public interface AdErrorListener {
        void onAdError(AdErrorEvent event);
    }
}
