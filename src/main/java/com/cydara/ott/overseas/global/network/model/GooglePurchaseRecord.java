package com.cydara.ott.overseas.global.network.model;

/**
 * A store purchase sent to the backend to restore a subscription.
 */
public class GooglePurchaseRecord {

    private final String purchaseToken;
    private final String sku;

    public GooglePurchaseRecord(String purchaseToken, String sku) {
        this.purchaseToken = purchaseToken;
        this.sku = sku;
    }
}
