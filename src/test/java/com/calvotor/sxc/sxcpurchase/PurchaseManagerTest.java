/*
 * Runs PurchaseManager through MainActivity under Robolectric, using BillingClient's static
 * owned-purchase list as the store. Each test empties that list, launches the activity and takes
 * the plug-in from getInstance. Helpers then call Initialize or request product details and idle
 * the main looper so that the posted billing answers arrive. What Unity received is read back from
 * ShadowLog under the "Unity" tag, and purchase flows under the "Billing" tag. Paid outcomes are
 * played by owning purchases through PaidStore or by calling onPurchasesUpdated directly.
 */
package com.calvotor.sxc.sxcpurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PaidStore;
import com.android.billingclient.api.Purchase;
import com.calvotor.sxc.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/** Each test launches the game's activity and drives the plug-in as the Unity side would. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest {

    private static final int PURCHASED = Purchase.PurchaseState.PURCHASED;
    private static final int PENDING = Purchase.PurchaseState.PENDING;

    private ActivityController<MainActivity> activity;
    private PurchaseManager store;

    @Before
    public void launch() {
        // The owned list is a static field of BillingClient and outlives a test, so purchases
        // owned in one test would otherwise be reported in the next.
        PaidStore.clear();
        // setup() runs create, start and resume, so MainActivity has made a new PurchaseManager
        // before getInstance reads it.
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        store = PurchaseManager.getInstance();
    }

    @Test
    public void startCreatesThePlugInForEachActivity() {
        // A second activity gets its own plug-in, while the first plug-in, never initialized,
        // still reads 0.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNotSame(store, PurchaseManager.getInstance());
        assertEquals(0, store.getInitializeStatus());
    }

    @Test
    public void initializeConnectsAndReportsUnconsumedPurchases() throws Exception {
        // Owned before Initialize, so the purchase query made during setup finds it and sends it
        // to the restore callback.
        PaidStore.own(purchase("GPA.1", "tok-1", "coins_100", PURCHASED, false));
        initialize();
        assertEquals(1, store.getInitializeStatus());
        assertEquals(1, store.getServiceConnectionStatus());
        assertTrue(store.canMakePayments());
        assertEquals(List.of(""), unity("OnInitSuccess"));
        // developerPayload echoes the payload-<token> field that purchase() writes into the JSON.
        assertEquals(List.of("{\"product_id\":\"coins_100\",\"transaction_id\":\"GPA.1\",\"developerPayload\":\"payload-tok-1\"}"),
                unity("OnPurchaseRestore"));
    }

    @Test
    public void productInfoListsTheKnownProductsWithTheirPrices() throws Exception {
        initialize();
        // no_such_item is not in the catalog, so the store returns only coins_100 among the in-app
        // details.
        requestProducts("coins_100", "no_such_item");
        assertEquals(1, store.getRequestProductInfoStatus());
        // The first message follows the in-app request; it is URL-encoded JSON and must be decoded
        // before parsing, and its detail array holds only coins_100.
        var detail = new JSONObject(URLDecoder.decode(unity("OnUpdateItemsFinish").get(0), StandardCharsets.UTF_8))
                .getJSONArray("detail");
        assertEquals(1, detail.length());
        assertEquals("100 Coins", detail.getJSONObject(0).getString("name"));
        assertEquals("$0.99", store.getPrice("coins_100"));
        assertEquals(0.99, store.getPriceAmount("coins_100"), 1e-9);
        assertEquals("USD", store.getPriceCurrencyCode("coins_100"));
        assertEquals("A pouch of 100 coins.", store.getContent("coins_100"));
        assertEquals("inapp", store.getProductType("coins_100"));
        // Subscription prices come from the subscription request that requestProducts also makes.
        assertEquals("$5.99", store.getPrice("vip_premium"));
        assertEquals(5.99, store.getPriceAmount("vip_premium"), 1e-9);
        assertEquals("subs", store.getProductType("vip_premium"));
        // An unknown id gives null from the text getters and 0.0 from the amount.
        assertNull(store.getTitle("no_such_item"));
        assertEquals(0.0, store.getPriceAmount("no_such_item"), 0.0);
    }

    @Test
    public void buyIsCanceledByTheUnpaidStoreAndSucceedsWhenPaid() throws Exception {
        initialize();
        // No product details are loaded yet, so the status reads 3 at once, without an idle, and
        // no failure message is sent; the single failure checked below comes from the later,
        // canceled flow.
        store.buy("coins_100", "account-1", "profile-1", BillingClient.ProductType.INAPP, "");
        assertEquals(3, store.getPurchaseStatus());
        requestProducts("coins_100");
        store.buy("coins_100", "account-1", "profile-1", BillingClient.ProductType.INAPP, "");
        // The flow's USER_CANCELED answer, which has no purchases, arrives on idle, setting status
        // 2 and sending one failure with empty fields.
        idle();
        assertEquals(2, store.getPurchaseStatus());
        assertEquals(List.of("{\"product_id\":\"\",\"transaction_id\":\"\",\"developerPayload\":\"\"}"), unity("OnPurchaseFailure"));

        // Calling the listener directly plays a paid store's answer, and the purchased item
        // becomes transaction 0.
        store.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), List.of(purchase("GPA.2", "tok-2", "coins_100", PURCHASED, false)));
        assertEquals(1, store.getPurchaseStatus());
        assertEquals(1, unity("OnPurchaseSuccess").size());
        assertEquals("GPA.2", store.getTransactionId(0));
    }

    @Test
    public void transactionsGiveTheirReceiptAndIds() throws Exception {
        var bought = purchase("GPA.3", "tok-3", "coins_500", PURCHASED, false);
        PaidStore.own(bought);
        // With a null orderId the key is left out, so this purchase is listed by its token, and
        // isPromotionCode takes that token.
        PaidStore.own(purchase(null, "tok-promo", "coins_100", PURCHASED, false));
        initialize();
        // Transactions are indexed in the order the store returned them, and index 2 is past the
        // end, giving null.
        assertEquals(2, store.getTransactionNum());
        assertEquals("GPA.3", store.getTransactionId(0));
        assertEquals("tok-promo", store.getTransactionId(1));
        assertNull(store.getTransactionId(2));
        assertEquals("coins_500", store.getProductId("GPA.3"));
        assertEquals(bought.getOriginalJson(), store.getReceipt("GPA.3"));
        assertEquals("sig-tok-3", store.getSignature("GPA.3"));
        // The account and profile ids are read from the purchase's own JSON, since the flow
        // builder does not keep them.
        assertEquals("account-1", store.getObfuscatedAccountId("GPA.3"));
        assertEquals("profile-1", store.getObfuscatedProfileId("GPA.3"));
        assertFalse(store.isPromotionCode("GPA.3"));
        assertTrue(store.isPromotionCode("tok-promo"));

        // getTransactionString carries receipt and signature as Base64, hence decode, plus the
        // plain ids and gpblVersion.
        var json = new JSONObject(store.getTransactionString("GPA.3"));
        assertEquals(bought.getOriginalJson(), decode(json.getString("data")));
        assertEquals("sig-tok-3", decode(json.getString("signature")));
        assertEquals("coins_500", json.getString("product_id"));
        assertEquals("GPA.3", json.getString("transaction_id"));
        assertEquals("5.0.0", json.getString("gpblVersion"));
    }

    @Test
    public void pendingPurchasesAreKeptApart() throws Exception {
        initialize();
        assertFalse(store.hasPendingPurchase());
        // A PENDING purchase is not counted as a transaction and sends no success, but
        // hasPendingPurchase and the pending string see it.
        store.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), List.of(purchase("GPA.4", "tok-4", "coins_100", PENDING, false)));
        assertTrue(store.hasPendingPurchase());
        assertEquals(0, store.getTransactionNum());
        assertEquals(List.of(), unity("OnPurchaseSuccess"));
        var json = new JSONObject(store.getPendingTransactionString("GPA.4"));
        // The pending string leaves data empty while still carrying the encoded signature.
        assertEquals("", json.getString("data"));
        assertEquals("sig-tok-4", decode(json.getString("signature")));
        assertFalse(json.getBoolean("isPurchaseStatePurchased"));
    }

    @Test
    public void consumeDropsInAppItemsAndKeepsSubscriptions() throws Exception {
        PaidStore.own(purchase("GPA.5", "tok-5", "coins_100", PURCHASED, false));
        PaidStore.own(purchase("GPA.6", "tok-6", "vip_basic", PURCHASED, false));
        initialize();
        // With vip_basic registered as a subscription, consuming GPA.6 still reports 1 but leaves
        // it owned in the store, as the second Initialize shows.
        store.addRequestSubsProductInfo("vip_basic", 1, 1);
        store.consumePurchase("GPA.5");
        idle();
        assertEquals(1, store.getConsumeStatus());
        store.consumePurchase("GPA.6");
        assertEquals(1, store.getConsumeStatus());
        assertEquals(0, store.getTransactionNum());
        // An id that matches no transaction gives status 2 with no idle.
        store.consumePurchase("GPA.unknown");
        assertEquals(2, store.getConsumeStatus());

        // The consumed item is gone from the store; the subscription is still owned there.
        ShadowLog.reset();
        // ShadowLog.reset just above drops the earlier Unity messages, so only this Initialize's
        // restore messages are checked.
        initialize();
        assertEquals(List.of("{\"product_id\":\"vip_basic\",\"transaction_id\":\"GPA.6\",\"developerPayload\":\"payload-tok-6\"}"),
                unity("OnPurchaseRestore"));
    }

    @Test
    public void aFailedBillingAnswerIsKeptUntilCleared() throws Exception {
        initialize();
        assertFalse(store.isError());
        // GPA.7 is reported as purchased but the store does not own it, so consume answers
        // ITEM_NOT_OWNED: status 2, the error is kept and the transaction stays listed.
        store.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), List.of(purchase("GPA.7", "tok-7", "coins_100", PURCHASED, false)));
        store.consumePurchase("GPA.7");
        idle();
        assertEquals(2, store.getConsumeStatus());
        assertTrue(store.isError());
        assertEquals(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, store.getErrorCode());
        assertEquals(1, store.getTransactionNum());
        store.clearError();
        assertFalse(store.isError());
    }

    @Test
    public void theActivityLifecycleQueriesAgainAndEndsTheConnection() throws Exception {
        // Without Initialize, a stop and restart leaves the initialize status at 0.
        activity.pause().stop();
        activity.start().resume();
        idle();
        assertEquals(0, store.getInitializeStatus());

        initialize();
        // A purchase owned after Initialize is found by the query made on restart; start alone,
        // with no resume, is enough to report it once as a restore.
        PaidStore.own(purchase("GPA.8", "tok-8", "coins_100", PURCHASED, false));
        activity.pause().stop();
        activity.start();
        idle();
        assertEquals(1, unity("OnPurchaseRestore").size());

        // BillingClient logs "connection ended" on each endConnection, so the count shows destroy
        // ended the connection exactly once.
        activity.pause().stop().destroy();
        assertEquals(1, ShadowLog.getLogsForTag("Billing").stream().filter(log -> log.msg.equals("connection ended")).count());
    }

    @Test
    public void onlyUnacknowledgedSubscriptionsAreReportedAsUnconsumed() throws Exception {
        // The acknowledged subscription GPA.9 is left out, while the acknowledged in-app GPA.11 is
        // still listed, ahead of GPA.10, so in-app purchases come before subscriptions.
        PaidStore.own(purchase("GPA.9", "tok-9", "vip_basic", PURCHASED, true));
        PaidStore.own(purchase("GPA.10", "tok-10", "vip_premium", PURCHASED, false));
        PaidStore.own(purchase("GPA.11", "tok-11", "coins_100", PURCHASED, true));
        initialize();
        assertEquals(2, store.getTransactionNum());
        assertEquals("GPA.11", store.getTransactionId(0));
        assertEquals("GPA.10", store.getTransactionId(1));
        assertEquals(2, unity("OnPurchaseRestore").size());
    }

    @Test
    public void aSubscriptionInTheGroupOfAnOwnedOneReplacesIt() throws Exception {
        PaidStore.own(purchase("GPA.12", "tok-basic", "vip_basic", PURCHASED, true));
        initialize();
        // With no in-app ids, this still loads both subscriptions, and buy needs their details.
        requestProducts();
        store.buy("vip_premium", "", "", BillingClient.ProductType.SUBS, "");
        idle();
        // The two subscriptions were added with the same second argument, 1, and third arguments 1
        // and 2; buying the one added with 2 while the other is owned gives mode 1, and the
        // reverse below gives mode 4.
        assertEquals("purchase flow for [vip_premium] replacing tok-basic with mode 1", lastFlow());

        PaidStore.clear();
        PaidStore.own(purchase("GPA.13", "tok-premium", "vip_premium", PURCHASED, true));
        // The owned list is swapped and Initialize run again, so tok-premium is the owned
        // subscription; the product details loaded earlier are kept.
        initialize();
        store.buy("vip_basic", "", "", BillingClient.ProductType.SUBS, "");
        idle();
        assertEquals("purchase flow for [vip_basic] replacing tok-premium with mode 4", lastFlow());
    }

    @Test
    public void aFailedPurchaseIsReportedForEachPurchaseOrOnceWithoutAny() throws Exception {
        initialize();
        // A response code other than OK and USER_CANCELED, which sets purchase status 3 rather
        // than the 2 seen after a cancel.
        int error = 6;
        store.onPurchasesUpdated(result(error), List.of(purchase("GPA.14", "tok-14", "coins_100", PURCHASED, false),
                purchase("GPA.15", "tok-15", "coins_500", PURCHASED, false)));
        // A failure that carries purchases sends one OnPurchaseFailure per purchase, in list
        // order, each with its own ids.
        assertEquals(3, store.getPurchaseStatus());
        assertEquals(error, store.getErrorCode());
        assertEquals(List.of("{\"product_id\":\"coins_100\",\"transaction_id\":\"GPA.14\",\"developerPayload\":\"payload-tok-14\"}",
                "{\"product_id\":\"coins_500\",\"transaction_id\":\"GPA.15\",\"developerPayload\":\"payload-tok-15\"}"),
                unity("OnPurchaseFailure"));
        ShadowLog.reset();
        // With a null list, one failure is sent whose fields are empty strings.
        store.onPurchasesUpdated(result(error), null);
        assertEquals(List.of("{\"product_id\":\"\",\"transaction_id\":\"\",\"developerPayload\":\"\"}"), unity("OnPurchaseFailure"));
    }

    @Test
    public void callbackNamedFalseOrEmptySendsNothing() {
        // Init success is turned off with "False" and purchase failure with "", while success and
        // restore keep their names.
        store.Initialize("IAPReceiver", "False", "", "OnPurchaseSuccess", "", "OnPurchaseRestore",
                "False", "False", "False", true);
        idle();
        assertEquals(1, store.getInitializeStatus());
        store.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
        requestProducts("coins_100");
        // The cancel goes to the empty failure name and the product list to "False", so no message
        // reaches Unity.
        assertEquals(List.of(), ShadowLog.getLogsForTag("Unity"));
    }

    /**
     * Registers every callback name the tests read, then idles so the connection answer and the
     * purchase queries it leads to are delivered.
     */
    private void initialize() {
        store.Initialize("IAPReceiver", "OnInitSuccess", "OnInitFailure", "OnPurchaseSuccess", "OnPurchaseFailure",
                "OnPurchaseRestore", "False", "False", "OnUpdateItemsFinish", true);
        idle();
    }

    /**
     * Clears earlier requests, then asks for the given in-app ids and both subscriptions in
     * separate requests, idling after each.
     */
    private void requestProducts(String... inAppIds) {
        store.clearRequestProductInfo();
        for (var id : inAppIds) {
            store.addRequestInAppProductInfo(id);
        }
        store.addRequestSubsProductInfo("vip_basic", 1, 1);
        store.addRequestSubsProductInfo("vip_premium", 1, 2);
        store.requestInAppProductInfo();
        idle();
        store.requestSubsProductInfo();
        idle();
    }

    /** What the receiver got under one callback name, in order. */
    private static List<String> unity(String callback) {
        // A log line reads IAPReceiver.<callback>(<message>); the prefix and closing parenthesis
        // are cut, so "IAPReceiver.OnInitSuccess()" yields "".
        var prefix = "IAPReceiver." + callback + "(";
        List<String> messages = new ArrayList<>();
        for (var log : ShadowLog.getLogsForTag("Unity")) {
            if (log.msg.startsWith(prefix)) {
                messages.add(log.msg.substring(prefix.length(), log.msg.length() - 1));
            }
        }
        return messages;
    }

    /**
     * The last Billing log line, which in these tests is the one launchBillingFlow wrote.
     */
    private static String lastFlow() {
        var logs = ShadowLog.getLogsForTag("Billing");
        return logs.get(logs.size() - 1).msg;
    }

    /**
     * The payload is payload-<token>, the ids are account-1 and profile-1, the signature is
     * sig-<token>, and a null orderId leaves that key out.
     */
    private static Purchase purchase(String orderId, String token, String productId, int state, boolean acknowledged) throws Exception {
        var json = new JSONObject()
                .put("orderId", orderId)
                .put("purchaseToken", token)
                .put("productIds", new JSONArray().put(productId))
                .put("purchaseState", state)
                .put("acknowledged", acknowledged)
                .put("developerPayload", "payload-" + token)
                .put("obfuscatedAccountId", "account-1")
                .put("obfuscatedProfileId", "profile-1");
        return new Purchase(json.toString(), "sig-" + token);
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    /**
     * Turns the Base64 fields of the transaction strings back into UTF-8 text.
     */
    private static String decode(String base64) {
        return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    /**
     * Billing answers are posted to the main looper and run only when a test idles it.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
