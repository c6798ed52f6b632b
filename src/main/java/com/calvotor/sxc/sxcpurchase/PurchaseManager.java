/*
 * Wraps the Play Billing client for a plugin that reports to an IAPCallbackUnity receiver and is
 * otherwise polled through status getters. Initialize disposes any old client, stores receiver
 * names and starts setupBillingClient, which connects, queries INAPP then SUBS purchases and sorts
 * them into unconsumed, pending and acknowledged-subscription maps. Product IDs are registered
 * with the add methods, fetched with requestInAppProductInfo or requestSubsProductInfo, and must
 * be cached before buy can launch a flow. Results arrive through onPurchasesUpdated, and
 * consumePurchase later removes finished items. Connection state is guarded by its own lock, each
 * purchase map is synchronized on itself, and billing calls are subscribed on the Android main
 * thread.
 */
package com.calvotor.sxc.sxcpurchase;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.calvotor.sgn.appmodulekit.iap.IAPCallbackUnity;
import com.calvotor.sgn.appmodulekit.iap.billing.util.Base64;
import com.calvotor.sgn.sgnfw.common.actplugin.ActivityPlugin;
import com.calvotor.sgn.sgnfw.common.actplugin.ActivityPluginHook;
import com.calvotor.sgn.sgnfw.common.actplugin.CallbackOnCreate;
import com.calvotor.sgn.sgnfw.common.actplugin.CallbackOnDestroy;
import com.calvotor.sgn.sgnfw.common.actplugin.CallbackOnResume;
import com.calvotor.sgn.sgnfw.common.actplugin.CallbackOnStart;
import com.calvotor.sxc.sxccommon.DebugUtil;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableObserver;
import io.reactivex.rxjava3.disposables.Disposable;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as an activity plugin so that onStart and onResume refresh purchases and onDestroy
 * ends the connection. It is also the PurchasesUpdatedListener handed to every BillingClient it
 * builds, through getInstance.
 */
public class PurchaseManager extends ActivityPlugin implements PurchasesUpdatedListener, CallbackOnCreate, CallbackOnStart, CallbackOnResume, CallbackOnDestroy {

    private static final String TAG = "Purchase";

    /**
     * Getters return ordinal(), so callers see None=0, Success=1, Failed=2; reordering the
     * constants changes the numbers callers read. None means "not finished yet" because each
     * operation resets to None before it starts.
     */
    public enum Status {
        None,
        Success,
        Failed,
    }

    /**
     * Polled as ordinal: None=0, Success=1, Canceled=2, Failed=3.
     */
    public enum PurchaseStatus {
        None,
        Success,
        Canceled,
        Failed,
    }

    /**
     * InProcessing marks a startConnection call whose setup callback has not arrived yet.
     */
    public enum ServiceConnectionStatus {
        Disconnected,
        Connected,
        InProcessing,
    }

    /**
     * Group and grade registered for a subscription product; buy compares them with owned
     * subscriptions to pick an upgrade or downgrade replacement in the same group.
     */
    private class SubsParam {
        public int group;
        public int grade;
    }

    /**
     * Set by each constructor call, so the most recently constructed manager is the one
     * getInstance, destroyInstance and new BillingClients refer to.
     */
    static PurchaseManager instance;
    /**
     * Copied into every transaction JSON under "gpblVersion".
     */
    static String mGPBLVersion;
    /**
     * Supplies the Activity used both to build the BillingClient and to launch billing flows.
     */
    static ActivityPluginHook mPluginHook;

    /**
     * Built lazily by startConnectionIfNeeded and set to null by dispose or when found not ready,
     * so it is rebuilt on the next operation.
     */
    private BillingClient mBillingClient;
    /**
     * INAPP product IDs to query; also one of the two filters deciding which cached details appear
     * in the product list JSON.
     */
    private List<String> mProductInAppList = new ArrayList<>();
    /**
     * Subscription product IDs in registration order. Membership here, not the product type
     * reported by the store, decides whether price getters read subscription offers and whether
     * consumePurchase skips the server consume.
     */
    private Map<String, SubsParam> mProductSubsMap = new LinkedHashMap<>();
    /**
     * Monitor for mServiceConnectionStatus only; the other fields use their own monitors.
     */
    Object mLockServiceConnectionStatus = new Object();
    ServiceConnectionStatus mServiceConnectionStatus = ServiceConnectionStatus.Disconnected;
    /**
     * Details keyed by product ID, merged from every INAPP and SUBS query until
     * clearRequestProductInfo empties it.
     */
    private Map<String, ProductDetails> mProductDetailsMap = new HashMap<>();
    private Status mInitializeStatus = Status.None;
    private Status mDownloadStatus = Status.None;
    private PurchaseStatus mPurchaseStatus = PurchaseStatus.None;
    private Status mConsumeStatus = Status.None;
    /**
     * Purchased items not yet consumed, keyed by transaction ID (order ID, or purchase token when
     * there is none). LinkedHashMap keeps insertion order, which getTransactionId(int) relies on
     * for stable indexes.
     */
    private Map<String, Purchase> mPurchases = new LinkedHashMap<>();
    /**
     * Purchases in PENDING state, keyed by transaction ID; removed when an update reports them
     * purchased.
     */
    private Map<String, Purchase> mPendingPurchases = new LinkedHashMap<>();
    /**
     * Acknowledged or locally consumed subscriptions keyed by product ID, so a second purchase of
     * the same product replaces the entry.
     */
    private Map<String, Purchase> mPurchasedSubs = new LinkedHashMap<>();
    /**
     * Carries the INAPP query result from the first query step to the second, which merges it
     * after the SUBS query succeeds.
     */
    private List<Purchase> mInAppPurchasesTemp;
    private Object mLockObject = new Object();

    // Unity Callback
    IAPCallbackUnity mCallback;
    private boolean mQueryPurchaseOnResume;
    /**
     * Last non-OK BillingResponseCode from any operation. It defaults to 0, which equals
     * BillingResponseCode.OK, and keeps its value until clearError or a later failure.
     */
    int mLastErrorCode;

    /**
     * Ends the current instance's connection; the static instance reference itself is kept.
     */
    public static void destroyInstance() {
        if (instance != null) {
            instance.dispose();
        }
    }

    public static PurchaseManager getInstance() {
        return instance;
    }

    /**
     * Stores the hook statically and makes this object the singleton before anything can call
     * getInstance for a listener.
     */
    public PurchaseManager(ActivityPluginHook pluginHook) {
        super(pluginHook);
        mPluginHook = pluginHook;
        DebugUtil.Log.d(TAG, "===========PurchaseManager()");
        instance = this;

        // The receiver exists from construction on, but its target names are only set through
        // SetRecieverClass, so callbacks are guarded by isReady() everywhere.
        mCallback = new IAPCallbackUnity();

        try {
            mGPBLVersion = "5.0.0";
        } catch (Exception ex) {
        }

        // Fall back to the version recorded in billing.properties
        if ( mGPBLVersion == null ) {
            // Reads billing.properties from the class loader; a missing resource leaves the
            // Properties empty, and load or close errors are ignored.
            Properties properties = new Properties();
            InputStream is = null;
            try {
                is = getClass().getClassLoader().getResourceAsStream("billing.properties");
                if ( is != null ) {
                    properties.load(is);
                }
            } catch (Exception ex) {
            } finally {
                if ( is != null ) {
                    try {
                        is.close();
                    } catch ( Exception ex0 ) {
                    }
                }
            }

            try {
                if ( mGPBLVersion == null ) {
                    // "version" is tried first; "billing_client" is only read when "version" is
                    // absent or empty, and empty values are never stored.
                    String value = properties.getProperty ("version", null );
                    if ( value != null && value.isEmpty() == false ) {
                        mGPBLVersion = value;
                    }
                }
                if ( mGPBLVersion == null ) {
                    String value = properties.getProperty ("billing_client", null );
                    if ( value != null && value.isEmpty() == false ) {
                        mGPBLVersion = value;
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Entry used by SetRecieverClass; starts the connect-and-query chain.
     */
    public void initialize() {
        setupBillingClient();
    }

    /**
     * Only the client is released; mServiceConnectionStatus keeps its value, and the next
     * startConnectionIfNeeded builds a fresh client because the field is null.
     */
    private void dispose() {
        if (mBillingClient != null) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * Example: after a failed setup this returns 2 (Status.Failed).
     */
    public int getInitializeStatus() {
        return mInitializeStatus.ordinal();
    }

    public int getRequestProductInfoStatus() {
        return mDownloadStatus.ordinal();
    }

    public int getPurchaseStatus() {
        return mPurchaseStatus.ordinal();
    }

    public int getConsumeStatus() {
        return mConsumeStatus.ordinal();
    }

    /**
     * Read under the same lock the connection callbacks write with, so a value set on another
     * thread is seen.
     */
    public int getServiceConnectionStatus() {
        synchronized (mLockServiceConnectionStatus) {
            return mServiceConnectionStatus.ordinal();
        }
    }

    /**
     * ペンディング購入があるか確認
     *
     * @return  ペンディング購入がある場合True, ない場合はFalseを返す
     */
    public boolean hasPendingPurchase() {
        // Uses the map's own monitor, the same one every writer of mPendingPurchases takes.
        synchronized (mPendingPurchases) {
            return (mPendingPurchases.size() > 0);
        }
    }

    /**
     * Chains three asynchronous steps: ensure a connection, query INAPP purchases into a temporary
     * list, then query SUBS and rebuild all purchase maps from both results. Any error in the
     * chain ends in onError, which sets mInitializeStatus to Failed; success is set inside the
     * SUBS listener.
     */
    private void setupBillingClient() {
        DebugUtil.Log.d(TAG, "setupBillingClient");
        synchronized (mLockServiceConnectionStatus) {
            // A connection attempt already running makes this a no-op, so repeated lifecycle calls
            // do not start overlapping chains, and mInitializeStatus is left untouched.
            if (ServiceConnectionStatus.InProcessing == mServiceConnectionStatus) {
                return;
            }
        }
        // Reset first so pollers and onStart/onResume see None while the chain runs.
        mInitializeStatus = Status.None;
        startConnectionIfNeeded().andThen(Completable.create(emitter -> {
            var listener = new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                    synchronized (mLockServiceConnectionStatus) {
                        if (ServiceConnectionStatus.InProcessing == mServiceConnectionStatus) {
                            return;
                        }
                    }
                    var errorCode = billingResult.getResponseCode();
                    if (errorCode != BillingClient.BillingResponseCode.OK) {
                        mLastErrorCode = errorCode;
                        // tryOnError rather than onError because the emitter may already be
                        // disposed; the error then reaches onError below and sets Failed.
                        emitter.tryOnError(new RuntimeException("query inapp failed. responseCode = " + errorCode));
                        return;
                    }
                    synchronized (mLockObject) {
                        // Copied under mLockObject so the SUBS step reads a list this step no
                        // longer shares with the library.
                        mInAppPurchasesTemp = new ArrayList<Purchase>(list);
                    }
                    emitter.onComplete();
                }
            };
            var params = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build();
            // Its listener completes this step, which releases the SUBS step chained after it.
            mBillingClient.queryPurchasesAsync(params, listener);
        }).andThen(Completable.create(emitter -> {
            var listener = new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                    synchronized (mLockServiceConnectionStatus) {
                        if (ServiceConnectionStatus.InProcessing == mServiceConnectionStatus) {
                            return;
                        }
                    }
                    var errorCode = billingResult.getResponseCode();
                    if (errorCode != BillingClient.BillingResponseCode.OK) {
                        mLastErrorCode = errorCode;
                        emitter.tryOnError(new RuntimeException("query subs failed. responseCode = " + errorCode));
                        return;
                    }
                    // Maps are cleared only after both queries returned OK, so a failed refresh
                    // leaves the previous snapshot in place.
                    synchronized (mPurchases) {
                        mPurchases.clear();
                    }
                    synchronized (mPendingPurchases) {
                        mPendingPurchases.clear();
                    }
                    synchronized (mPurchasedSubs) {
                        mPurchasedSubs.clear();
                    }
                    synchronized (mLockObject) {
                        if (mInAppPurchasesTemp != null) {
                            if (!mInAppPurchasesTemp.isEmpty()) {
                                // INAPP results are sorted first with isSubs=false, so none of
                                // them go to mPurchasedSubs; the SUBS list follows with
                                // isSubs=true.
                                handleQueryPurchases(mInAppPurchasesTemp, false);
                            }
                        }
                    }
                    if (list != null && !list.isEmpty()) {
                        handleQueryPurchases(list, true);
                    }
                    // Success is set and the chain completed before the detection callbacks run,
                    // so a receiver polling during them already sees Success.
                    mInitializeStatus = Status.Success;
                    emitter.onComplete();
                    synchronized (mPurchases) {
                        // Every unconsumed purchase is reported with onPurchaseDetected;
                        // exceptions are caught per purchase so one bad entry does not stop the
                        // rest, and entries without a product ID are skipped.
                        if (mPurchases.size() > 0 && mCallback != null && mCallback.isReady()) {
                            for (Map.Entry<String, Purchase> entry : mPurchases.entrySet()) {
                                Purchase purchase = entry.getValue();
                                try {
                                    String trID = getTransactionId(purchase);
                                    String productID = getFirstProductID(purchase);
                                    if (productID != null) {
                                        mCallback.onPurchaseDetected(productID, trID, purchase.getDeveloperPayload());
                                    }
                                } catch (Exception ex) {
                                }
                            }
                        }
                    }
                }
            };
            var params = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build();
            mBillingClient.queryPurchasesAsync(params, listener);
        }))
        .subscribeOn(AndroidSchedulers.mainThread()))
        .subscribe(new CompletableObserver() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {

            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onError(@NonNull Throwable e) {
                // Reached for a setup failure, a disconnect during setup, or a non-OK query
                // response.
                mInitializeStatus = Status.Failed;
            }
        });
    }

    /**
     * Sorts queried purchases by state. Entries with neither order ID nor token are skipped.
     * PURCHASED acknowledged subscriptions go to mPurchasedSubs by product ID; any other PURCHASED
     * item goes to mPurchases by transaction ID; PENDING goes to mPendingPurchases; other states
     * are dropped. A repeated key overwrites the earlier entry.
     */
    private void handleQueryPurchases(List<Purchase> purchases, boolean isSubs) {
        for (var purchase : purchases) {
            var trID = getTransactionId(purchase);
            if (trID == null || trID.isEmpty()) {
                continue;
            }
            var state = purchase.getPurchaseState();
            if (state == Purchase.PurchaseState.PURCHASED) {
                var productID = getFirstProductID(purchase);
                // Acknowledged subscriptions are already settled, so they are kept out of
                // mPurchases and are not reported as unconsumed.
                if (isSubs && purchase.isAcknowledged()){
                    synchronized (mPurchasedSubs) {
                        mPurchasedSubs.put(productID, purchase);
                    }
                    continue;
                }
                synchronized (mPurchases) {
                    mPurchases.put(trID, purchase);
                }
            }
            else {
                if (state == Purchase.PurchaseState.PENDING) {
                    synchronized (mPendingPurchases) {
                        mPendingPurchases.put(trID, purchase);
                    }
                }
            }
        }
    }

    /**
     * Returns a Completable that finishes once a client is usable. Disconnected moves to
     * InProcessing before connecting; a client that exists but is not ready is ended and replaced.
     * The new client uses the singleton as purchase listener and has pending purchases enabled.
     */
    private Completable startConnectionIfNeeded() {
        return Completable.create(emitter -> {
            synchronized (mLockServiceConnectionStatus) {
                // With an attempt already in flight the Completable finishes at once instead of
                // waiting for that attempt's callback.
                if (ServiceConnectionStatus.InProcessing == mServiceConnectionStatus) {
                    emitter.onComplete();
                    return;
                }
                if (ServiceConnectionStatus.Disconnected == mServiceConnectionStatus) {
                    mServiceConnectionStatus = ServiceConnectionStatus.InProcessing;
                }
            }
            // A stale client from a dropped connection is closed so a fresh one is built below.
            if (mBillingClient != null && !mBillingClient.isReady()) {
                mBillingClient.endConnection();
                mBillingClient = null;
            }
            if (mBillingClient == null) {
                mBillingClient = BillingClient.newBuilder(mPluginHook.getActivity())
                        .setListener(getInstance())
                        .enablePendingPurchases()
                        .build();
                mBillingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                        DebugUtil.Log.d(TAG, "onBillingSetupFinished.");
                        var errorCode = billingResult.getResponseCode();
                        // Any non-OK setup code is recorded, reported through onSetupFailed when
                        // the receiver is ready, and fails the waiting chain.
                        if (errorCode != BillingClient.BillingResponseCode.OK) {
                            mLastErrorCode = errorCode;
                            if (mCallback != null && mCallback.isReady()) {
                                mCallback.onSetupFailed(errorCode, billingResult.getDebugMessage());
                            }
                            emitter.tryOnError(new RuntimeException("billing setup failed. responseCode = " + errorCode));
                            return;
                        }
                        synchronized (mLockServiceConnectionStatus) {
                            mServiceConnectionStatus = ServiceConnectionStatus.Connected;
                        }
                        // The waiting chain is released before the onSetupFinished callback is
                        // sent.
                        emitter.onComplete();
                        if (mCallback != null && mCallback.isReady()) {
                            mCallback.onSetupFinished();
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        DebugUtil.Log.d(TAG, "onBillingServiceDisconnected.");
                        synchronized (mLockServiceConnectionStatus) {
                            // Back to Disconnected, so the next operation reconnects. tryOnError
                            // is used because this can fire long after setup already completed the
                            // emitter.
                            mServiceConnectionStatus = ServiceConnectionStatus.Disconnected;
                        }
                        emitter.tryOnError(new RuntimeException("billing service disconnected"));
                    }
                });
            }
            else {
                // An existing ready client needs no setup, so the chain continues immediately.
                emitter.onComplete();
            }
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Forgets registered IDs of both types and every cached detail, so getPrice and buy fail for
     * all products until they are registered and requested again.
     */
    public void clearRequestProductInfo() {
        DebugUtil.Log.d(TAG, "clearRequestProductInfo.");
        mProductInAppList.clear();
        mProductSubsMap.clear();
        synchronized (mProductDetailsMap) {
            mProductDetailsMap.clear();
        }
    }

    /**
     * IDs accumulate; adding the same ID twice makes it appear twice in the next INAPP query.
     */
    public void addRequestInAppProductInfo(String productID) {
        mProductInAppList.add(productID);
    }

    /**
     * Registering the same product again replaces its group and grade.
     */
    public void addRequestSubsProductInfo(String productID, int group, int grade) {
        var subsParam = new SubsParam();
        subsParam.group = group;
        subsParam.grade = grade;
        mProductSubsMap.put(productID, subsParam);
    }

    public void requestInAppProductInfo() {
        requestProductInfo(BillingClient.ProductType.INAPP);
    }

    public void requestSubsProductInfo() {
        requestProductInfo(BillingClient.ProductType.SUBS);
    }

    /**
     * Builds the query from registered IDs of one type, connects, merges returned details into the
     * cache and sends all cached, still-registered products to onUpdatedProductList as URL-encoded
     * JSON. A non-OK response sets Failed and reports through onSetupFailed instead.
     */
    private void requestProductInfo(String productType) {
        DebugUtil.Log.d(TAG, "requestInAppProductInfo");
        mDownloadStatus = Status.None;
        List<QueryProductDetailsParams.Product> prodList = new ArrayList<>();
        if (productType.equals(BillingClient.ProductType.INAPP)) {
            for (var productID : mProductInAppList) {
                prodList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productID).setProductType(productType).build());
            }
        }
        else {
            for (var productID : mProductSubsMap.keySet()) {
                prodList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productID).setProductType(productType).build());
            }
        }
        startConnectionIfNeeded().andThen(Completable.create(emitter -> {
            var params = QueryProductDetailsParams.newBuilder().setProductList(prodList).build();
            mBillingClient.queryProductDetailsAsync(params, (billingResult, queryProductDetails) -> {
                var errorCode = billingResult.getResponseCode();
                if (errorCode != BillingClient.BillingResponseCode.OK) {
                    // Failed with the previous cache left intact; no product list callback is
                    // sent.
                    mDownloadStatus = Status.Failed;
                    mLastErrorCode = errorCode;
                    if (mCallback != null && mCallback.isReady()) {
                        mCallback.onSetupFailed(errorCode, billingResult.getDebugMessage());
                    }
                    return;
                }

                // Merged rather than replaced, so INAPP and SUBS requests can be made one after
                // the other and both sets stay cached.
                synchronized (mProductDetailsMap) {
                    for (var detail : queryProductDetails) {
                        mProductDetailsMap.put(detail.getProductId(), detail);
                    }
                }
                // Success is set before the JSON is built, so a JSON error still leaves Success.
                mDownloadStatus = Status.Success;
                // Sent unencoded as the fallback when building or encoding the JSON throws.
                String productListJsonStr = "{}";
                synchronized (mProductDetailsMap) {
                    try {
                        JSONArray productList = new JSONArray();
                        for (var item : mProductDetailsMap.entrySet()) {
                            if (item == null) continue;
                            var productID = item.getKey();
                            // Cached details whose ID is no longer registered under either type
                            // are left out of the JSON.
                            if (!mProductInAppList.contains(productID) && !mProductSubsMap.containsKey(productID)) {
                                DebugUtil.Log.d(TAG, "Not in list" + item.getKey() + "\n" + item.getValue());
                                continue;
                            }

                            ProductDetails productDetails = item.getValue();
                            if (productDetails == null) continue;
                            DebugUtil.Log.d(TAG, String.format( "%s:%s:%s", productDetails.getProductId(), productDetails.getTitle(), getPrice(productDetails.getProductId()) ) );
                            JSONObject product = new JSONObject();
                            product.put("product_id", productDetails.getProductId());
                            product.put("name", productDetails.getTitle());
                            product.put("price", getPrice(productDetails.getProductId()));
                            // Decimal amount from micros, e.g. 1990000 micros gives 1.99.
                            product.put("amount", getPriceAmount(productDetails.getProductId()));
                            product.put("currency_code", getPriceCurrencyCode(productDetails.getProductId()));
                            productList.put(product);
                        }
                        JSONObject productListJson = new JSONObject();
                        productListJson.put("detail", productList);
                        // URL-encoded as UTF-8; an empty list {"detail":[]} becomes
                        // %7B%22detail%22%3A%5B%5D%7D.
                        productListJsonStr = URLEncoder.encode(productListJson.toString(), "UTF-8");
                    } catch (Exception ex) {
                        DebugUtil.Log.d(TAG, "", ex);
                    }
                }
                if (mCallback != null && mCallback.isReady()) {
                    mCallback.onUpdatedProductList(productListJsonStr);
                }
            });
        })
        .subscribeOn(AndroidSchedulers.mainThread()))
        .subscribe(new CompletableObserver() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {

            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onError(@NonNull Throwable e) {
                // Only connection failures land here; query failures are handled inside the
                // listener.
                mDownloadStatus = Status.Failed;
            }
        });
    }

    /**
     * Null or empty IDs return null without touching the map lock.
     */
    private ProductDetails getProductDetails(String productID) {
        if (productID == null || productID.isEmpty()) {
            return null;
        }
        synchronized (mProductDetailsMap) {
            return mProductDetailsMap.get(productID);
        }
    }

    /**
     * Chooses the offer by membership in mProductSubsMap: one-time offer for non-subscriptions,
     * the first pricing phase of the first subscription offer otherwise. Returns null for unknown
     * or uncached products.
     */
    public String getPrice(String productID) {
        if (productID == null || productID.isEmpty()) {
            return null;
        }

        ProductDetails productDetails = getProductDetails(productID);
        if (productDetails != null) {
            if (!mProductSubsMap.containsKey(productID)) {
                return productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
            }
            else {
                var pricingPhase = getFirstSubscriptionPricingPhase(productDetails);
                if (pricingPhase != null) {
                    return pricingPhase.getFormattedPrice();
                }
            }
        }
        return null;
    }

    /**
     * Same offer choice as getPrice; returns 0.0 for an unknown product or a subscription without
     * pricing phases.
     */
    public double getPriceAmount(String productID) {
        if (productID == null || productID.isEmpty()) {
            return 0.0;
        }

        var productDetails = getProductDetails(productID);
        if (productDetails != null) {
            long price;
            if (!mProductSubsMap.containsKey(productID)) {
                price = productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
            }
            else {
                var pricingPhase = getFirstSubscriptionPricingPhase(productDetails);
                if (pricingPhase == null) {
                    return 0.0;
                }
                price = pricingPhase.getPriceAmountMicros();
            }
            // Dividing by a double literal keeps the fraction: 1990000 / 1000000.0 is 1.99,
            // whereas long division would give 1.
            return price / 1000000.0;
        }
        return 0.0;
    }

    public String getTitle(String productID) {
        if (productID == null || productID.isEmpty()) {
            return null;
        }

        ProductDetails productDetails = getProductDetails(productID);
        if (productDetails != null) {
            return productDetails.getTitle();
        }
        return null;
    }

    public String getContent(String productID) {
        if (productID == null || productID.isEmpty()) {
            return null;
        }

        ProductDetails productDetails = getProductDetails(productID);
        if (productDetails != null) {
            return productDetails.getDescription();
        }
        return null;
    }

    /**
     * Same offer choice as getPrice, returning the ISO 4217 currency code of that offer.
     */
    public String getPriceCurrencyCode(String productID) {
        if (productID == null || productID.isEmpty()) {
            return null;
        }

        var productDetails = getProductDetails(productID);
        if (productDetails != null) {
            if (!mProductSubsMap.containsKey(productID)) {
                return productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
            }
            else {
                var pricingPhase = getFirstSubscriptionPricingPhase(productDetails);
                if (pricingPhase != null) {
                    return pricingPhase.getPriceCurrencyCode();
                }
            }
        }
        return null;
    }

    /**
     * Returns the type the store reported, "inapp" or "subs", independent of which registration
     * list holds the ID.
     */
    public String getProductType(String productID) {
        if (productID == null || productID.isEmpty()) {
            return null;
        }

        ProductDetails productDetails = getProductDetails(productID);
        if (productDetails != null) {
            return productDetails.getProductType();
        }
        return null;
    }

    /**
     * Details must already be cached by a product info request, or the status becomes Failed at
     * once. Otherwise the status stays None until onPurchasesUpdated reports the outcome, unless
     * connecting or launching fails.
     */
    public void buy(String productID, String obfuscatedAccountId, String obfuscatedProfileId, String productType, String workInfo) {
        mPurchaseStatus = PurchaseStatus.None;
        var productDetails = getProductDetails(productID);
        if (productDetails == null) {
            mPurchaseStatus = PurchaseStatus.Failed;
            return;
        }

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build());

        startConnectionIfNeeded().andThen(Completable.create(emitter -> {
            var activity = mPluginHook.getActivity();
            var billingFlowParamsBuilder = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList);
            // Empty identifiers are treated like null and not sent.
            if (obfuscatedAccountId != null && !obfuscatedAccountId.isEmpty()) {
                billingFlowParamsBuilder.setObfuscatedAccountId(obfuscatedAccountId);
            }
            if (obfuscatedProfileId != null && !obfuscatedProfileId.isEmpty()) {
                billingFlowParamsBuilder.setObfuscatedProfileId(obfuscatedProfileId);
            }
            // Check subscription tier(group or grade)
            var subsParam = mProductSubsMap.get(productID);
            // Only subscription products scan owned subscriptions. The first owned subscription in
            // the same group with a different product ID is replaced; each owned ID is looked up
            // in mProductSubsMap for its grade.
            if (subsParam != null) {
                for (var item : mPurchasedSubs.entrySet()) {
                    var purchasedSubsId = item.getKey();
                    var purchasedSubsParam = mProductSubsMap.get(purchasedSubsId);
                    if (purchasedSubsId.equals(productID) || subsParam.group != purchasedSubsParam.group) {
                        continue;
                    }
                    // Upgrade: 1 (immediate with time proration), downgrade: 4 (deferred)
                    int replaceProrationMode = subsParam.grade > purchasedSubsParam.grade ? 1 : 4;
                    var subsUpdateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                            .setOldPurchaseToken(item.getValue().getPurchaseToken())
                            .setReplaceProrationMode(replaceProrationMode)
                            .build();
                    billingFlowParamsBuilder.setSubscriptionUpdateParams(subsUpdateParams);
                    // At most one old subscription is replaced per purchase.
                    break;
                }
            }
            var billingFlowParams = billingFlowParamsBuilder.build();
            // Only the launch result is seen here; the purchase outcome arrives later in
            // onPurchasesUpdated.
            var billingResult = mBillingClient.launchBillingFlow(activity, billingFlowParams);
            var errorCode = billingResult.getResponseCode();
            if (errorCode != BillingClient.BillingResponseCode.OK) {
                mPurchaseStatus = PurchaseStatus.Failed;
                mLastErrorCode = errorCode;
            }
        })
        .subscribeOn(AndroidSchedulers.mainThread()))
        .subscribe(new CompletableObserver() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {

            }
            @Override
            public void onComplete() {

            }

            @Override
            public void onError(@NonNull Throwable e) {
                // Reached when connecting fails before the flow could launch.
                mPurchaseStatus = PurchaseStatus.Failed;
            }
        });
    }

    /**
     * Maps the response code to PurchaseStatus: OK gives Success even with no purchases,
     * USER_CANCELED gives Canceled without touching mLastErrorCode, and any other code gives
     * Failed and is recorded. Every non-OK code, cancellation included, is reported through
     * onPurchaseFailure.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> list) {
        var errorCode = billingResult.getResponseCode();
        if (errorCode == BillingClient.BillingResponseCode.OK) {
            mPurchaseStatus = PurchaseStatus.Success;
            if (list != null && !list.isEmpty()) {
                handleUpdatePurchase(list);
            }
        }
        else if (errorCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            mPurchaseStatus = PurchaseStatus.Canceled;
        }
        else {
            mPurchaseStatus = PurchaseStatus.Failed;
            mLastErrorCode = errorCode;
        }

        if (errorCode != BillingClient.BillingResponseCode.OK && mCallback != null && mCallback.isReady()) {
            if (list != null) {
                for (Purchase purchase : list) {
                    if (purchase != null) {
                        var trID = getTransactionId(purchase);
                        var productID = getFirstProductID(purchase);
                        mCallback.onPurchaseFailure(productID, trID, purchase.getDeveloperPayload());
                    }
                }
            } else {
                // With no purchase list a single failure is reported with empty product,
                // transaction and payload strings.
                mCallback.onPurchaseFailure("", "", "");
            }
        }
    }

    /**
     * PURCHASED items move from pending into mPurchases and are reported through
     * onPurchaseSuccess; PENDING items are stored as pending. Unlike handleQueryPurchases,
     * subscriptions are not split out here, so new subscriptions wait in mPurchases until
     * consumePurchase moves them.
     */
    private void handleUpdatePurchase(List<Purchase> purchases) {
        for (var purchase: purchases) {
            var trID = getTransactionId(purchase);
            if (trID == null || trID.isEmpty()) {
                continue;
            }
            var state = purchase.getPurchaseState();
            if (state == Purchase.PurchaseState.PURCHASED) {
                synchronized (mPurchases) {
                    mPurchases.put(trID, purchase);
                }
                synchronized (mPendingPurchases) {
                    mPendingPurchases.remove(trID);
                }
                if (mCallback != null && mCallback.isReady() && purchase != null) {
                    var productID = getFirstProductID(purchase);
                    if (productID != null) {
                        mCallback.onPurchaseSuccess(productID, trID, purchase.getDeveloperPayload());
                    }
                }
            }
            else {
                if (state == Purchase.PurchaseState.PENDING) {
                    synchronized (mPendingPurchases) {
                        mPendingPurchases.put(trID, purchase);
                    }
                }
            }
        }
    }

    /**
     * Order ID wins; the purchase token is the fallback when there is no order ID, and null means
     * neither exists.
     */
    private String getTransactionId(Purchase purchase) {
        // Order ID if present, otherwise the purchase token
        var str = purchase.getOrderId();
        if (str != null && !str.isEmpty()) return str;

        str = purchase.getPurchaseToken();
        if (str != null && !str.isEmpty()) return str;

        return null;
    }

    public int getTransactionNum() {
        synchronized (mPurchases) {
            return mPurchases.size();
        }
    }

    /**
     * Indexes follow mPurchases insertion order; callers pass 0 to getTransactionNum()-1, and an
     * index at or past the size returns null. The values are copied on each call.
     */
    public String getTransactionId(int index) {
        synchronized (mPurchases) {
            var purchases = new ArrayList<Purchase>(mPurchases.values());
            if (index < purchases.size()) {
                var purchase = purchases.get(index);
                return getTransactionId(purchase);
            }
            return null;
        }
    }

    /**
     * Returns the first product ID of a stored unconsumed purchase, or null when the transaction
     * ID is not in mPurchases.
     */
    public String getProductId(String trID) {
        synchronized (mPurchases) {
            var purchase = mPurchases.get(trID);
            if (purchase != null) {
                return getFirstProductID(purchase);
            }
            return null;
        }
    }

    /**
     * Only the first product of a multi-product purchase is used throughout this class.
     */
    public String getFirstProductID(Purchase purchase) {
        if (purchase != null) {
            var productList = purchase.getProducts();
            if (productList.size() > 0) {
                return productList.get(0);
            }
        }
        return null;
    }

    /**
     * Picks the first pricing phase of the first subscription offer, in the order the library
     * returns them.
     */
    public ProductDetails.PricingPhase getFirstSubscriptionPricingPhase(ProductDetails productDetails) {
        if (productDetails != null) {
            var offerDetails = productDetails.getSubscriptionOfferDetails();
            if (offerDetails.size() > 0) {
                var phases = offerDetails.get(0).getPricingPhases();
                var phaseList = phases.getPricingPhaseList();
                if (phaseList.size() > 0) {
                    return phaseList.get(0);
                }
            }
        }
        return null;
    }

    /**
     * Only unconsumed purchases are searched; pending ones and consumed subscriptions give null.
     */
    public String getReceipt(String trID) {
        synchronized (mPurchases) {
            var purchase = mPurchases.get(trID);
            if (purchase != null) {
                return purchase.getOriginalJson();
            }
            return null;
        }
    }

    /**
     * An unknown transaction returns an empty string, unlike getReceipt's null.
     */
    public String getSignature(String trID) {
        synchronized (mPurchases) {
            var purchase = mPurchases.get(trID);
            if (purchase != null) {
                return purchase.getSignature();
            }
            return "";
        }
    }

    public String getObfuscatedAccountId(String transactionId) {
        synchronized (mPurchases) {
            var purchase = mPurchases.get(transactionId);
            if (purchase != null) {
                var accountIdentifiers = purchase.getAccountIdentifiers();
                if (accountIdentifiers != null) {
                    return accountIdentifiers.getObfuscatedAccountId();
                }
            }
            return null;
        }
    }

    public String getObfuscatedProfileId(String transactionId) {
        synchronized (mPurchases) {
            var purchase = mPurchases.get(transactionId);
            if (purchase != null) {
                var accountIdentifiers = purchase.getAccountIdentifiers();
                if (accountIdentifiers != null) {
                    return accountIdentifiers.getObfuscatedProfileId();
                }
            }
            return null;
        }
    }

    /**
     * True only for a stored purchase with no order ID, meaning it is keyed by its purchase token;
     * unknown IDs give false.
     */
    public Boolean isPromotionCode(String transactionId) {
        synchronized (mPurchases) {
            var purchase = mPurchases.get(transactionId);
            if (purchase != null) {
                var orderId = purchase.getOrderId();
                if (orderId == null || orderId.isEmpty()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Subscriptions registered in mProductSubsMap are not consumed on the server but moved from
     * mPurchases to mPurchasedSubs, with Success set at once. Other products are consumed through
     * consumeAsync, and the status stays None until its response arrives.
     */
    public void consumePurchase(String trID) {
        mConsumeStatus = Status.None;

        Purchase purchase;
        String purchaseToken;
        String productID;
        synchronized (mPurchases) {
            purchase = mPurchases.get(trID);
            if (purchase == null) {
                mConsumeStatus = Status.Failed;
                return;
            }

            purchaseToken = purchase.getPurchaseToken();
            productID = getFirstProductID(purchase);
        }

        // Without a token there is nothing to consume, and without a product ID the subscription
        // check below cannot be made.
        if (purchaseToken == null || productID == null) {
            mConsumeStatus = Status.Failed;
            return;
        }

        if (mProductSubsMap.containsKey(productID)) {
            synchronized (mPurchases) {
                mPurchases.remove(trID);
            }
            synchronized (mPurchasedSubs) {
                mPurchasedSubs.put(productID, purchase);
            }
            mConsumeStatus = Status.Success;
            return;
        }

        startConnectionIfNeeded().andThen(Completable.create(emitter -> {
            ConsumeResponseListener listener = (billingResult, token) -> {
                int errorCode = billingResult.getResponseCode();
                if (errorCode != BillingClient.BillingResponseCode.OK) {
                    mLastErrorCode = errorCode;
                    mConsumeStatus = Status.Failed;
                    return;
                }

                synchronized (mPurchases) {
                    // Removed only after an OK response, so a failed consume leaves the purchase
                    // listed for another attempt.
                    mPurchases.remove(trID);
                }
                mConsumeStatus = Status.Success;
            };
            var params = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchaseToken)
                    .build();
            mBillingClient.consumeAsync(params, listener);
        })
        .subscribeOn(AndroidSchedulers.mainThread()))
        .subscribe(new CompletableObserver() {
            @Override
            public void onSubscribe(@NonNull Disposable d) {

            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onError(@NonNull Throwable e) {
                // Connection failure before the consume call was made.
                mConsumeStatus = Status.Failed;
            }
        });
    }

    /**
     * Any recorded non-OK code counts, cancellations excluded, until clearError resets it to OK.
     */
    public boolean isError() {
        return mLastErrorCode != BillingClient.BillingResponseCode.OK;
    }

    public int getErrorCode() {
        return mLastErrorCode;
    }

    public void clearError() {
        mLastErrorCode = BillingClient.BillingResponseCode.OK;
    }

    // interface CallbackOnDestroy
    public void onDestroy() {
        destroyInstance();
    }

    // CallbackOnStart
    public void onStart() {
        // Refreshes only after initialization has started once. A setup running at that moment has
        // reset the status to None, so this call is skipped then as well.
        if (mInitializeStatus != Status.None) {
            setupBillingClient();
        }
    }

    // CallbackOnResume
    public void onResume() {
        if (mInitializeStatus != Status.None) {
            setupBillingClient();
        }
    }

    /**
     * Nothing to do at creation; setup waits for Initialize.
     */
    public void onCreate(Bundle savedInstanceState) {}

    // Unity API

    /**
     * 購入が可能か
     *
     * @return  購入が可能な場合True, 不可能な場合はFalseを返す
     */
    public boolean canMakePayments(){
        DebugUtil.Log.d(TAG, "canMakePayments: ");

        // Needs both a successful purchase query and a live connection; either alone returns
        // false.
        boolean initializeStatusFlag = (Status.Success == mInitializeStatus);
        if(false == initializeStatusFlag) {
            return false;
        }

        synchronized (mLockServiceConnectionStatus) {
            return (ServiceConnectionStatus.Connected == mServiceConnectionStatus);
        }
    }

    /**
     * 各種パラメータの登録、Billing Clientの初期化
     *
     * @param objectName   レシーバクラス名
     * @param initSuccess  Billing Client初期化成功時に飛ぶコールバック名。Falseを渡すと初期化時にコールバックは飛ばなくなる。
     * @param initFailure  Billing Client初期化失敗時に飛ぶコールバック名。Falseを渡すか空文字を渡すと初期化失敗時にコールバックは飛ばなくなる。
     * @param purSuccess   購入成功時に飛ぶコールバック名
     * @param purFailure   購入失敗時に飛ぶコールバック名。Falseを渡すか空文字を渡すと初期化失敗時にコールバックは飛ばなくなる。
     * @param purRestore   未消費のアイテムが存在する場合に飛ぶコールバック名。Falseを渡すと未消費のアイテムがあってもコールバックは飛ばなくなる。
     * @param purHostedWebViewClose   プロモーションコード入力のWebViewClose時に飛ぶコールバック名。Falseを渡すと、プロモーションコード入力のWebViewCloseを通知しない。
     * @param purUpdateItemsStart   アイテムコード登録信時に飛ぶコールバック名。Falseを渡すと、アイテムコード登録のWebViewOpenを通知しない。
     * @param purUpdateItemsFinish  アイテムコード登録完了時に飛ぶコールバック名。Falseを渡すと、アイテムコード登録のWebViewCloseを通知しない。
     * @param queryPurchaseOnResume 起動時の未払い確認を行う場合はTrueを渡す
     */
    public void Initialize(final String objectName, final String initSuccess, final String initFailure,
                           final String purSuccess, final String purFailure, final String purRestore,
                           final String purHostedWebViewClose,
                           final String purUpdateItemsStart,
                           final String purUpdateItemsFinish,
                           final boolean queryPurchaseOnResume) {
        // Disposes previous BillingClient
        dispose();
        // Stores receiver names and starts setup; purchases found are reported to the new
        // receiver.
        SetRecieverClass(objectName, initSuccess, initFailure, purSuccess, purFailure, purRestore, purHostedWebViewClose, purUpdateItemsStart, purUpdateItemsFinish);
        // Stored from the caller's flag after the setup chain has been started.
        mQueryPurchaseOnResume = queryPurchaseOnResume;
    }

    /**
     * Unity用レシーバーの設定
     *
     * @param objectName   レシーバクラス名
     * @param initSuccess  Billing Client初期化成功時に飛ぶコールバック名
     * @param initFailure  Billing Client初期化失敗時に飛ぶコールバック名。Falseを渡すか空文字を渡すと初期化失敗時にコールバックは飛ばなくなる。
     * @param purSuccess   購入成功時に飛ぶコールバック名
     * @param purFailure   購入失敗時に飛ぶコールバック名。Falseを渡すか空文字を渡すと初期化失敗時にコールバックは飛ばなくなる。
     * @param purRestore   未消費のアイテムが存在する場合に飛ぶコールバック名。Falseを渡すと未消費のアイテムがあってもコールバックは飛ばなくなる。
     * @param purHostedWebViewClose   プロモーションコード入力のWebViewClose時に飛ぶコールバック名。Falseを渡すと、プロモーションコード入力のWebViewCloseを通知しない。
     * @param purUpdateItemsStart   アイテムコード登録信時に飛ぶコールバック名。Falseを渡すと、アイテムコード登録のWebViewOpenを通知しない。
     * @param purUpdateItemsFinish  アイテムコード登録完了時に飛ぶコールバック名。Falseを渡すと、アイテムコード登録のWebViewCloseを通知しない。
     */
    public void SetRecieverClass( final String objectName, final String initSuccess,final String initFailure,
                                  final String purSuccess, final String purFailure,
                                  final String purRestore, final String purHostedWebViewClose,
                                  final String purUpdateItemsStart,
                                  final String purUpdateItemsFinish) {
        // Every call also calls initialize, so changing the receiver restarts the purchase query
        // chain.
        mCallback.setRecieverClass(objectName, initSuccess, initFailure, purSuccess ,purFailure, purRestore, purHostedWebViewClose, purUpdateItemsStart, purUpdateItemsFinish);
        initialize();
    }

    /**
     * トランザクション
     *
     * @param transactionId トランザクションID
     * @return トランザクションIDに対応する購入商品のレシート
     */
    public String getTransactionString( String transactionId ) {
        // Builds a JSON with Base64 of the purchase's original JSON bytes and of its signature
        // bytes, plus product ID, transaction ID, developer payload and library version. Unknown
        // IDs or an exception give null.
        synchronized (mPurchases) {
            var purchase = mPurchases.get(transactionId);
            if (purchase != null) {
                JSONObject json = new JSONObject();
                try {
                    var receiptData = purchase.getOriginalJson();
                    var receiptSignature = purchase.getSignature();
                    String receiptDataStr = Base64.encode(receiptData.getBytes());
                    String receiptSignatureStr = Base64.encode(receiptSignature.getBytes());
                    json.put("data" , receiptDataStr);
                    json.put("signature", receiptSignatureStr);
                    json.put("product_id", getFirstProductID(purchase));
                    json.put("transaction_id", transactionId);
                    json.put("developerPayload", purchase.getDeveloperPayload());
                    json.put("gpblVersion", mGPBLVersion);
                    return json.toString();
                } catch (Exception ex) {
                    DebugUtil.Log.w(TAG, "", ex);
                }
            }
            return null;
        }
    }

    /**
     * Looks only at pending purchases and returns the same JSON shape as getTransactionString,
     * with an extra flag for the PURCHASED state; entries are only stored while PENDING.
     */
    public String getPendingTransactionString( String transactionId ) {
        synchronized (mPendingPurchases) {
            var purchase = mPendingPurchases.get(transactionId);
            if (purchase != null) {
                JSONObject json = new JSONObject();
                try {
                    var receiptData = purchase.getOriginalJson();
                    var receiptSignature = purchase.getSignature();
                    // Receipt data is sent empty for pending purchases
                    receiptData = "";
                    // Base64 of empty bytes is the empty string, so "data" is always "" here.
                    String receiptDataStr = Base64.encode(receiptData.getBytes());
                    String receiptSignatureStr = Base64.encode(receiptSignature.getBytes());
                    json.put("data" , receiptDataStr);
                    json.put("signature", receiptSignatureStr);
                    json.put("product_id", getFirstProductID(purchase));
                    json.put("transaction_id", transactionId);
                    json.put("developerPayload", purchase.getDeveloperPayload());
                    json.put("gpblVersion", mGPBLVersion);
                    json.put("isPurchaseStatePurchased", Purchase.PurchaseState.PURCHASED == purchase.getPurchaseState());
                    return json.toString();
                } catch (Exception ex) {
                    DebugUtil.Log.w(TAG, "", ex);
                }
            }
            return null;
        }
    }
}
