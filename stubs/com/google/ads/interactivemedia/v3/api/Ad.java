package com.google.ads.interactivemedia.v3.api;

/**
 * Stand-in for the Google IMA SDK (not served by Maven Central; ad services are not rebuilt),
 * old 3.x API shape. See AdsLoader for what the stand-in does.
 */
public class Ad {
    private final String adId;
    private final String creativeId;
    private final String creativeAdId;
    private final double duration;
    private final double skipTimeOffset;
    private final String traffickingParameters;
    /** The VAST ClickThrough of the ad (the app reads this field by name). */
    private final String clickThroughUrl;
    final String mediaUrl;
    private AdPodInfo adPodInfo;

    Ad(String adId, String creativeId, String creativeAdId, double duration, double skipTimeOffset,
       String traffickingParameters, String clickThroughUrl, String mediaUrl) {
        this.adId = adId;
        this.creativeId = creativeId;
        this.creativeAdId = creativeAdId;
        this.duration = duration;
        this.skipTimeOffset = skipTimeOffset;
        this.traffickingParameters = traffickingParameters;
        this.clickThroughUrl = clickThroughUrl;
        this.mediaUrl = mediaUrl;
    }

    void setAdPodInfo(AdPodInfo info) { adPodInfo = info; }
    public String getAdId() { return adId; }
    public String getCreativeId() { return creativeId; }
    public String getCreativeAdId() { return creativeAdId; }
    public double getDuration() { return duration; }
    /** Seconds after which the ad may be skipped, -1 when it can't be. */
    public double getSkipTimeOffset() { return skipTimeOffset; }
    public boolean isSkippable() { return skipTimeOffset >= 0; }
    public String getSurveyUrl() { return null; }
    public String getTraffickingParameters() { return traffickingParameters; }
    public AdPodInfo getAdPodInfo() { return adPodInfo; }
}
