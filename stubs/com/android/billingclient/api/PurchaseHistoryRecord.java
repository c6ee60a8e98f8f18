package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing 3.x (not served by Maven Central; billing services are not
 * rebuilt): only the members the Account screen calls.
 * No record is made: the stand-in's history is empty.
 */
public class PurchaseHistoryRecord {

    private String purchaseToken;
    private String sku;

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getSku() {
        return sku;
    }
}
