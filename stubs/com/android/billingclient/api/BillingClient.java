// Stand-in for the Play Billing library and the Play Store behind it (neither is served here).
// The store is unpaid: it owns nothing, and a purchase flow ends in USER_CANCELED. Its products
// come from catalog.json beside this file. Answers arrive on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private static final String TAG = "Billing";

    /** The store's products, from catalog.json beside this file. */
    private static final List<ProductDetails> CATALOG = readCatalog();

    /** What the account owns in the store. Empty in the unpaid store; only test code fills it. */
    static final List<Purchase> ownedPurchases = new ArrayList<>();

    private final PurchasesUpdatedListener mListener;
    private boolean mReady;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    /**
     * The context is ignored in this stub, while the library's client uses it to reach the Play
     * Store.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return mReady;
    }

    /**
     * The library becomes ready only once it has bound to the Play Store service; this stub is
     * ready at once, answers OK later on the main thread, and never calls
     * onBillingServiceDisconnected.
     */
    public void startConnection(BillingClientStateListener listener) {
        mReady = true;
        answer(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void endConnection() {
        mReady = false;
        Log.i(TAG, "connection ended");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> purchases = new ArrayList<>();
        for (var purchase : mReady ? ownedPurchases : List.<Purchase>of()) {
            var details = findProduct(purchase.getProducts().get(0));
            if (details != null && details.getProductType().equals(params.productType)) {
                purchases.add(purchase);
            }
        }
        answer(() -> listener.onQueryPurchasesResponse(result(responseCode()), purchases));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (var product : params.productList) {
            var details = findProduct(product.productId);
            if (details != null && details.getProductType().equals(product.productType)) {
                found.add(details);
            }
        }
        answer(() -> listener.onProductDetailsResponse(result(responseCode()), found));
    }

    /** Logs the flow that the store would show; the buyer then leaves it without paying. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!mReady) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        List<String> productIds = new ArrayList<>();
        for (var productParams : params.productDetailsParamsList) {
            productIds.add(productParams.productDetails.getProductId());
        }
        var update = params.subscriptionUpdateParams;
        Log.i(TAG, "purchase flow for " + productIds + (update == null ? ""
                : " replacing " + update.oldPurchaseToken + " with mode " + update.replaceProrationMode));
        answer(() -> mListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        return result(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        int responseCode = responseCode();
        if (responseCode == BillingResponseCode.OK
                && !ownedPurchases.removeIf(purchase -> purchase.getPurchaseToken().equals(params.purchaseToken))) {
            responseCode = BillingResponseCode.ITEM_NOT_OWNED;
        }
        var billingResult = result(responseCode);
        answer(() -> listener.onConsumeResponse(billingResult, params.purchaseToken));
    }

    private int responseCode() {
        return mReady ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    private static void answer(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    private static ProductDetails findProduct(String productId) {
        for (var product : CATALOG) {
            if (product.getProductId().equals(productId)) {
                return product;
            }
        }
        return null;
    }

    private static List<ProductDetails> readCatalog() {
        try (var in = BillingClient.class.getResourceAsStream("catalog.json")) {
            var catalog = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            List<ProductDetails> products = new ArrayList<>();
            for (int i = 0; i < catalog.length(); i++) {
                products.add(new ProductDetails(catalog.getJSONObject(i)));
            }
            return products;
        } catch (IOException | JSONException ex) {
            throw new IllegalStateException("catalog.json is unreadable", ex);
        }
    }

    public static final class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * Does nothing in this stub, but the library's build throws unless pending purchases were
         * enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }
}
