// Stand-in for the Play Billing library (not served here): a product of the store, read from JSON
// as the stand-in's catalog (catalog.json beside this file) holds it.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * This stub has no getName, which the library's class has.
 */
public final class ProductDetails {

    private final JSONObject mJson;

    ProductDetails(JSONObject json) {
        mJson = json;
    }

    public String getProductId() {
        return mJson.optString("productId");
    }

    public String getProductType() {
        return mJson.optString("type");
    }

    public String getTitle() {
        return mJson.optString("title");
    }

    public String getDescription() {
        return mJson.optString("description");
    }

    /** Null for a subscription. */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        var offer = mJson.optJSONObject("oneTimePurchaseOfferDetails");
        return offer == null ? null : new OneTimePurchaseOfferDetails(offer);
    }

    /** Null for an in-app product. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        var offers = mJson.optJSONArray("subscriptionOfferDetails");
        if (offers == null) {
            return null;
        }
        List<SubscriptionOfferDetails> list = new ArrayList<>();
        for (int i = 0; i < offers.length(); i++) {
            list.add(new SubscriptionOfferDetails(offers.optJSONObject(i)));
        }
        return list;
    }

    static class Price {
        private final JSONObject mJson;

        Price(JSONObject json) {
            mJson = json;
        }

        public String getFormattedPrice() {
            return mJson.optString("formattedPrice");
        }

        public long getPriceAmountMicros() {
            return mJson.optLong("priceAmountMicros");
        }

        public String getPriceCurrencyCode() {
            return mJson.optString("priceCurrencyCode");
        }
    }

    public static final class OneTimePurchaseOfferDetails extends Price {
        OneTimePurchaseOfferDetails(JSONObject json) {
            super(json);
        }
    }

    /**
     * This stub lacks the library's billing period, billing cycle count and recurrence mode.
     */
    public static final class PricingPhase extends Price {
        PricingPhase(JSONObject json) {
            super(json);
        }
    }

    public static final class SubscriptionOfferDetails {
        private final JSONObject mJson;

        SubscriptionOfferDetails(JSONObject json) {
            mJson = json;
        }

        /**
         * Only the pricing phases are read here; the library's offer also gives an offer token and
         * a base plan id, which this stub lacks.
         */
        public PricingPhases getPricingPhases() {
            return new PricingPhases(mJson.optJSONArray("pricingPhases"));
        }
    }

    public static final class PricingPhases {
        private final JSONArray mPhases;

        PricingPhases(JSONArray phases) {
            mPhases = phases;
        }

        public List<PricingPhase> getPricingPhaseList() {
            List<PricingPhase> list = new ArrayList<>();
            for (int i = 0; i < mPhases.length(); i++) {
                list.add(new PricingPhase(mPhases.optJSONObject(i)));
            }
            return list;
        }
    }
}
