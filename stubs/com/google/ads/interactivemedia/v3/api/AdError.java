package com.google.ads.interactivemedia.v3.api;

/**
 * Stand-in for the Google IMA SDK (not served by Maven Central; ad services are not rebuilt),
 * old 3.x API shape. See AdsLoader for what the stand-in does.
 */
public class AdError extends Exception {

    public enum AdErrorCode {
        VAST_LOAD_TIMEOUT(301), VIDEO_PLAY_ERROR(400), FAILED_TO_REQUEST_ADS(1005), VAST_EMPTY_RESPONSE(1009),
        UNKNOWN_AD_RESPONSE(1010);

        private final int number;

        AdErrorCode(int number) {
            this.number = number;
        }
    }

    private final AdErrorCode code;

    public AdError(AdErrorCode code, String message) {
        super(message);
        this.code = code;
    }

    public AdErrorCode getErrorCode() {
        return code;
    }

    public int getErrorCodeNumber() {
        return code.number;
    }
}
