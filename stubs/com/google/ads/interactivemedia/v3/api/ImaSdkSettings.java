package com.google.ads.interactivemedia.v3.api;

/**
 * Stand-in for the Google IMA SDK (not served by Maven Central; ad services are not rebuilt),
 * old 3.x API shape. See AdsLoader for what the stand-in does.
 */
public class ImaSdkSettings {
    private String language;
    private String ppid;

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setPpid(String ppid) {
        this.ppid = ppid;
    }
}
