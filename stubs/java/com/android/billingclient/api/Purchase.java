/*
 * Stand-in for the Play Billing client library (not served here). It answers as a store with
 * nothing bought: see BillingClient.
 */
package com.android.billingclient.api;

import java.util.List;
import java.util.UUID;

public class Purchase {
    private final String sku;
    private final String purchaseToken;

    Purchase(String sku) {
        this.sku = sku;
        this.purchaseToken = UUID.nameUUIDFromBytes(sku.getBytes()).toString();
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
