package com.google.ads.interactivemedia.v3.api;

import java.util.Map;

/**
 * Stand-in for the Google IMA SDK (not served by Maven Central; ad services are not rebuilt),
 * old 3.x API shape. See AdsLoader for what the stand-in does.
 */
public class AdEvent {

    public enum AdEventType {
        LOADED, CONTENT_PAUSE_REQUESTED, STARTED, PAUSED, RESUMED, SKIPPED, COMPLETED, CONTENT_RESUME_REQUESTED,
        ALL_ADS_COMPLETED, LOG
    }

    private final AdEventType type;
    private final Ad ad;
    private final Map<String, String> adData;

    AdEvent(AdEventType type, Ad ad, Map<String, String> adData) {
        this.type = type;
        this.ad = ad;
        this.adData = adData;
    }

    public AdEventType getType() {
        return type;
    }

    public Ad getAd() {
        return ad;
    }

    public Map<String, String> getAdData() {
        return adData;
    }

    public interface AdEventListener {
        void onAdEvent(AdEvent event);
    }
}
