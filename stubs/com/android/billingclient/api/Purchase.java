// Stand-in for Google Play Billing (com.android.billingclient.api.Purchase).
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A purchase, read from its JSON: productIds (or productId), purchaseToken, orderId,
 * purchaseTime, purchaseState (a {@link PurchaseState} value, PURCHASED when absent), quantity,
 * acknowledged, autoRenewing, obfuscatedAccountId, obfuscatedProfileId.
 */
public class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    public List<String> getProducts() {
        List<String> products = new ArrayList<>();
        JSONArray ids = json.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                products.add(ids.optString(i));
            }
        } else if (json.has("productId")) {
            products.add(json.optString("productId"));
        }
        return products;
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken", json.optString("token"));
    }

    /**
     * Returns the raw JSON value, where Play Billing maps a stored 4 to PENDING and any other
     * value to PURCHASED.
     */
    public int getPurchaseState() {
        return json.optInt("purchaseState", PurchaseState.PURCHASED);
    }

    public boolean isAcknowledged() {
        return json.optBoolean("acknowledged", false);
    }

    public boolean isAutoRenewing() {
        return json.optBoolean("autoRenewing", false);
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }

    public int getQuantity() {
        return json.optInt("quantity", 1);
    }

    public String getOrderId() {
        return json.optString("orderId", null);
    }

    public AccountIdentifiers getAccountIdentifiers() {
        String accountId = json.optString("obfuscatedAccountId", null);
        String profileId = json.optString("obfuscatedProfileId", null);
        if (accountId == null && profileId == null) {
            return null;
        }
        return new AccountIdentifiers(accountId, profileId);
    }

    /** The same purchase as Play holds it once acknowledged. */
    Purchase acknowledgedCopy() {
        try {
            JSONObject copy = new JSONObject(originalJson);
            copy.put("acknowledged", true);
            return new Purchase(copy.toString(), signature);
        } catch (JSONException e) {
            return this;
        }
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }

    /** Purchase states. */
    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }
}
