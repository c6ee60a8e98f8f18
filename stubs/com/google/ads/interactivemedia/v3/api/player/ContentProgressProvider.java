package com.google.ads.interactivemedia.v3.api.player;

/**
 * Stand-in for the Google IMA SDK (not served by Maven Central; ad services are not rebuilt),
 * old 3.x API shape. See AdsLoader for what the stand-in does.
 */
public interface ContentProgressProvider {
    VideoProgressUpdate getContentProgress();
}
