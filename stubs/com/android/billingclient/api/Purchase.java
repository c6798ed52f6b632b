// Stand-in for the Play Billing library (not served here): a purchase, read from its JSON receipt.
// Keys: orderId, purchaseToken, productIds (array), purchaseState (a PurchaseState value),
// acknowledged, developerPayload, obfuscatedAccountId, obfuscatedProfileId.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Purchase {

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String mOriginalJson;
    private final String mSignature;
    private final JSONObject mJson;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mJson = new JSONObject(jsonPurchaseInfo);
    }

    public String getOrderId() {
        return mJson.optString("orderId");
    }

    public String getPurchaseToken() {
        return mJson.optString("purchaseToken");
    }

    public List<String> getProducts() {
        List<String> products = new ArrayList<>();
        var ids = mJson.optJSONArray("productIds");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            products.add(ids.optString(i));
        }
        return products;
    }

    public int getPurchaseState() {
        // Returns the stored number as it is, or 0 when the key is missing, unlike the Play
        // Billing library, which maps a stored 4 to PENDING and any other value to PURCHASED.
        return mJson.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE);
    }

    public boolean isAcknowledged() {
        // A missing key gives false here, while the library defaults to true.
        return mJson.optBoolean("acknowledged");
    }

    public String getDeveloperPayload() {
        return mJson.optString("developerPayload");
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    /** Null when the purchase carries neither id. */
    public AccountIdentifiers getAccountIdentifiers() {
        if (!mJson.has("obfuscatedAccountId") && !mJson.has("obfuscatedProfileId")) {
            return null;
        }
        return new AccountIdentifiers(mJson.optString("obfuscatedAccountId", null), mJson.optString("obfuscatedProfileId", null));
    }
}
