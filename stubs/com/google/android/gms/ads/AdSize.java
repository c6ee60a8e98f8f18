package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads (old DFP API, not served by Maven Central; ads are not rebuilt):
 * an ad slot's size in dp.
 */
public final class AdSize {

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
