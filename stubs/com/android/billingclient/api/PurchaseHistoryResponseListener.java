package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Google Play Billing 3.x (not served by Maven Central; billing services are not
 * rebuilt): only the members the Account screen calls.
 */
public interface PurchaseHistoryResponseListener {

    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList);
}
