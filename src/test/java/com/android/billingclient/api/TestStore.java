package com.android.billingclient.api;

/**
 * Test-only access to the billing stand-in's store: gives it products and marks SKUs owned.
 */
public final class TestStore {

    private TestStore() {
    }

    public static void product(String sku, String type, String price) {
        BillingClient.products.put(sku, new SkuDetails(sku, type, price));
    }

    public static void own(String sku) {
        BillingClient.owned.add(sku);
    }

    public static void clear() {
        BillingClient.products.clear();
        BillingClient.owned.clear();
    }
}
