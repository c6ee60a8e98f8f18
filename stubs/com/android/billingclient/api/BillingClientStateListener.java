package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing 3.x (not served by Maven Central; billing services are not
 * rebuilt): only the members the Account screen calls.
 */
public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
