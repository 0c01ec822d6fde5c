/*
 * Stand-in for the Play Billing client library (not served here). It answers as a store with
 * nothing bought: see BillingClient.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
