package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing 3.x (not served by Maven Central; billing services are not
 * rebuilt): only the members the Account screen calls.
 * Only a list element type here: no purchase is made.
 */
public class Purchase {
}
