package com.android.billingclient.api;

/** Test code only: lets the billing stand-in's store own purchases, as a paid store would. */
public final class PaidStore {

    public static void own(Purchase purchase) {
        BillingClient.ownedPurchases.add(purchase);
    }

    public static void clear() {
        BillingClient.ownedPurchases.clear();
    }
}
