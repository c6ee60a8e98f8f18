package com.android.billingclient.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

/**
 * Stand-in for Google Play Billing 3.x (not served by Maven Central; billing services are not
 * rebuilt): only the members the Account screen calls. It answers unpaid: setup succeeds and the
 * purchase history is always empty. Callbacks come on the main thread, as the library's do.
 */
public abstract class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public abstract void startConnection(BillingClientStateListener listener);

    public abstract void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener);

    public abstract void endConnection();

    public static final class Builder {

        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new Unpaid();
        }
    }

    /** The store of a device whose account has bought nothing. */
    private static final class Unpaid extends BillingClient {

        private final Handler main = new Handler(Looper.getMainLooper());

        @Override
        public void startConnection(BillingClientStateListener listener) {
            main.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
        }

        @Override
        public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
            main.post(() -> listener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK),
                    Collections.emptyList()));
        }

        @Override
        public void endConnection() {
        }
    }
}
