package com.google.ads.interactivemedia.v3.api;

/**
 * Stand-in for the Google IMA SDK (not served by Maven Central; ad services are not rebuilt),
 * old 3.x API shape. See AdsLoader for what the stand-in does.
 */
public class AdPodInfo {
    private final int totalAds;
    private final int adPosition;
    private final int podIndex;
    private final double maxDuration;

    AdPodInfo(int totalAds, int adPosition, int podIndex, double maxDuration) {
        this.totalAds = totalAds;
        this.adPosition = adPosition;
        this.podIndex = podIndex;
        this.maxDuration = maxDuration;
    }

    public int getTotalAds() { return totalAds; }
    public int getAdPosition() { return adPosition; }
    public int getPodIndex() { return podIndex; }
    public double getMaxDuration() { return maxDuration; }
}
