/*
 * Holds the receiver object and the callback names given to setRecieverClass, and turns each
 * billing event into one UnitySendMessage call. Setup success sends an empty string and setup
 * failure a JSON with errorCode and debugMessage. The three purchase events send a JSON with
 * product_id, transaction_id and developerPayload, and the product list is passed on as given.
 * setRecieverClass must run first: until then isReady is false and every name is null, so send
 * drops each event.
 */
package com.calvotor.sgn.appmodulekit.iap;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the plug-in's results to the Unity receiver object, each under the callback name the game
 * registered. A name that is null, empty or "False" sends nothing.
 */
public class IAPCallbackUnity {

    private String mObjectName;
    private String mInitSuccess;
    private String mInitFailure;
    private String mPurSuccess;
    private String mPurFailure;
    private String mPurRestore;
    private String mPurUpdateItemsFinish;

    /**
     * purHostedWebViewClose and purUpdateItemsStart are taken for the game's call, but no event of
     * this plug-in sends them.
     */
    public void setRecieverClass(String objectName, String initSuccess, String initFailure,
                                 String purSuccess, String purFailure, String purRestore,
                                 String purHostedWebViewClose, String purUpdateItemsStart,
                                 String purUpdateItemsFinish) {
        mObjectName = objectName;
        mInitSuccess = initSuccess;
        mInitFailure = initFailure;
        mPurSuccess = purSuccess;
        mPurFailure = purFailure;
        mPurRestore = purRestore;
        mPurUpdateItemsFinish = purUpdateItemsFinish;
    }

    /**
     * Only the receiver object is checked, so a ready instance may still have every callback name
     * turned off.
     */
    public boolean isReady() {
        return mObjectName != null && !mObjectName.isEmpty();
    }

    public void onSetupFinished() {
        send(mInitSuccess, "");
    }

    public void onSetupFailed(int errorCode, String debugMessage) {
        try {
            var json = new JSONObject();
            json.put("errorCode", errorCode);
            json.put("debugMessage", debugMessage);
            send(mInitFailure, json.toString());
        } catch (JSONException ex) {
            // With fixed non-null keys and int or String values, put cannot fail here, so the
            // checked exception is only rewrapped as unchecked.
            throw new IllegalStateException(ex);
        }
    }

    public void onPurchaseSuccess(String productId, String transactionId, String developerPayload) {
        send(mPurSuccess, purchaseJson(productId, transactionId, developerPayload));
    }

    public void onPurchaseFailure(String productId, String transactionId, String developerPayload) {
        send(mPurFailure, purchaseJson(productId, transactionId, developerPayload));
    }

    /**
     * Goes to the restore callback; the tests show it firing for purchases the store already owns
     * when Initialize runs.
     */
    public void onPurchaseDetected(String productId, String transactionId, String developerPayload) {
        send(mPurRestore, purchaseJson(productId, transactionId, developerPayload));
    }

    public void onUpdatedProductList(String json) {
        send(mPurUpdateItemsFinish, json);
    }

    private static String purchaseJson(String productId, String transactionId, String developerPayload) {
        try {
            var json = new JSONObject();
            json.put("product_id", productId);
            json.put("transaction_id", transactionId);
            // put with a null value removes the name instead of writing null, so a null argument
            // leaves that key out and the game gets fewer fields.
            json.put("developerPayload", developerPayload);
            return json.toString();
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private void send(String callbackName, String message) {
        // The match is case-sensitive, so "false" or "FALSE" would be sent as a method name.
        if (callbackName == null || callbackName.isEmpty() || "False".equals(callbackName)) {
            return;
        }
        UnityPlayer.UnitySendMessage(mObjectName, callbackName, message);
    }
}
