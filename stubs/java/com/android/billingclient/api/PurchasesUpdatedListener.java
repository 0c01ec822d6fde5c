/*
 * Stand-in for the Play Billing client library (not served here). It answers as a store with
 * nothing bought: see BillingClient.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
