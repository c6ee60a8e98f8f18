package com.google.ads.interactivemedia.v3.api;

import java.util.List;

/**
 * Stand-in for the Google IMA SDK (not served by Maven Central; ad services are not rebuilt),
 * old 3.x API shape. See AdsLoader for what the stand-in does.
 */
public class AdsRenderingSettings {
    int loadVideoTimeout;
    List<String> mimeTypes;

    public void setLoadVideoTimeout(int timeoutMs) {
        loadVideoTimeout = timeoutMs;
    }

    public void setMimeTypes(List<String> mimeTypes) {
        this.mimeTypes = mimeTypes;
    }

    public void setFocusSkipButtonWhenAvailable(boolean focus) {
    }
}
