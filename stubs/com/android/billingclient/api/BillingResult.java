package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing 3.x (not served by Maven Central; billing services are not
 * rebuilt): only the members the Account screen calls.
 */
public final class BillingResult {

    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
