/*
 * Stand-in for the Play Billing client library (not served here). It answers as a store with
 * nothing bought: see BillingClient.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A store that connects with OK, knows no product unless one is put in {@link #products}, owns
 * nothing unless a SKU is put in {@link #owned}, and answers a purchase flow for a SKU it does not
 * own with USER_CANCELED. Only tests fill those two collections.
 */
public class BillingClient {

    static final Map<String, SkuDetails> products = Collections.synchronizedMap(new LinkedHashMap<String, SkuDetails>());
    static final Set<String> owned = Collections.synchronizedSet(new HashSet<String>());

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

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
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Setup finishes at once on the caller's thread, unlike the real client, which binds to
        // the Play Store service and reports later, asynchronously.
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<SkuDetails>();
        for (String sku : params.skus) {
            SkuDetails details = products.get(sku);
            if (details != null && details.type.equals(params.type)) {
                found.add(details);
            }
        }
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found);
    }

    /**
     * No purchase screen is shown and the activity is ignored; the listener is called before this
     * returns, whereas the real client opens Google Play's purchase flow and reports the outcome
     * afterwards.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.skuDetails.getSku();
        BillingResult result;
        List<Purchase> purchases = null;
        if (owned.contains(sku)) {
            result = new BillingResult(BillingResponseCode.OK, "");
            purchases = Collections.singletonList(new Purchase(sku));
        } else {
            result = new BillingResult(BillingResponseCode.USER_CANCELED, "Purchase canceled");
        }
        listener.onPurchasesUpdated(result, purchases);
        return result;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<Purchase>();
        synchronized (owned) {
            for (String sku : owned) {
                SkuDetails details = products.get(sku);
                String type = details == null ? SkuType.INAPP : details.type;
                if (type.equals(skuType)) {
                    purchases.add(new Purchase(sku));
                }
            }
        }
        return new Purchase.PurchasesResult(purchases);
    }
}
