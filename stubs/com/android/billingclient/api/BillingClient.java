// Stand-in for Google Play Billing (com.android.billingclient.api.BillingClient): connects and
// answers unpaid. It serves no products and no purchases, and a launched purchase flow ends
// cancelled, unless a test's own call (the static test methods below) sets products or purchases.
// As Play's server, it also tells the backend stand-in which purchase a token is (heldPurchase).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The app's connection to Play's billing service. Answers are delivered on the main looper, as
 * Play delivers them.
 */
public class BillingClient {

    /** Purchases the user owns, process-wide like the Play store's own record. */
    private static final List<Purchase> ownedPurchases = new ArrayList<>();
    /** Products Play serves to this app. */
    private static final List<ProductDetails> servedProducts = new ArrayList<>();
    /** When true, the next launched purchase flow ends with a purchase instead of a cancel. */
    private static boolean nextFlowPurchased;
    /** How many coming acknowledgements fail, and with which response code. */
    private static int acknowledgeFailures;
    private static int acknowledgeFailureCode;

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;
    private volatile boolean ended;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Test hook: a purchase the user already owns, reported by later purchase queries. */
    public static void addTestPurchase(Purchase purchase) {
        synchronized (ownedPurchases) {
            ownedPurchases.add(purchase);
        }
    }

    /**
     * What Play's server answers a backend that checks a purchase token (the backend stand-in
     * does): the purchase the user owns with this token, or null for a token Play does not hold.
     */
    public static Purchase heldPurchase(String purchaseToken) {
        synchronized (ownedPurchases) {
            for (Purchase purchase : ownedPurchases) {
                if (purchase.getPurchaseToken().equals(purchaseToken)) {
                    return purchase;
                }
            }
        }
        return null;
    }

    /** Test hook: the products Play serves to this app. */
    public static void setTestProductDetails(List<ProductDetails> products) {
        synchronized (servedProducts) {
            servedProducts.clear();
            servedProducts.addAll(products);
        }
    }

    /** Test hook: the next launched purchase flow ends with the user paying. */
    public static void setNextFlowPurchased(boolean purchased) {
        nextFlowPurchased = purchased;
    }

    /** Test hook: the next {@code count} acknowledgements fail with this response code (e.g. a network error). */
    public static void setTestAcknowledgeFailures(int count, int responseCode) {
        acknowledgeFailures = count;
        acknowledgeFailureCode = responseCode;
    }

    /** Test hook: back to unpaid, no products. */
    public static void resetTestState() {
        acknowledgeFailures = 0;
        synchronized (ownedPurchases) {
            ownedPurchases.clear();
        }
        setTestProductDetails(new ArrayList<>());
        nextFlowPurchased = false;
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ended = false;
        mainHandler.post(() -> {
            if (ended) {
                return;
            }
            ready = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        ended = true;
        ready = false;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        if (!ready) {
            mainHandler.post(() -> responseListener.onQueryPurchasesResponse(
                    result(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected."), new ArrayList<>()));
            return;
        }
        List<Purchase> purchases = new ArrayList<>();
        if (ProductType.SUBS.equals(params.productType)) {
            synchronized (ownedPurchases) {
                purchases.addAll(ownedPurchases);
            }
        }
        mainHandler.post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), purchases));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        if (!ready) {
            mainHandler.post(() -> responseListener.onProductDetailsResponse(
                    result(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected."),
                    new QueryProductDetailsResult(new ArrayList<>())));
            return;
        }
        List<ProductDetails> found = new ArrayList<>();
        synchronized (servedProducts) {
            for (QueryProductDetailsParams.Product product : params.productList) {
                for (ProductDetails details : servedProducts) {
                    if (details.getProductId().equals(product.productId)) {
                        found.add(details);
                    }
                }
            }
        }
        mainHandler.post(() -> responseListener.onProductDetailsResponse(
                result(BillingResponseCode.OK, ""), new QueryProductDetailsResult(found)));
    }

    /**
     * Opens the purchase screen. The user cancels it, unless a test set the next flow to end with
     * a purchase: then Play records the new, unacknowledged purchase (replacing the old one of a
     * subscription change) and reports it.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected.");
        }
        if (params.productDetailsParamsList.isEmpty()) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "No product details.");
        }
        boolean purchased = nextFlowPurchased;
        nextFlowPurchased = false;
        if (!purchased) {
            mainHandler.post(() -> listener.onPurchasesUpdated(
                    result(BillingResponseCode.USER_CANCELED, "User canceled."), null));
            return result(BillingResponseCode.OK, "");
        }
        Purchase purchase;
        try {
            purchase = newPurchase(params);
        } catch (JSONException e) {
            return result(BillingResponseCode.ERROR, e.getMessage());
        }
        synchronized (ownedPurchases) {
            if (params.subscriptionUpdateParams != null) {
                String oldToken = params.subscriptionUpdateParams.oldPurchaseToken;
                ownedPurchases.removeIf(p -> p.getPurchaseToken().equals(oldToken));
            }
            ownedPurchases.add(purchase);
        }
        List<Purchase> updated = new ArrayList<>();
        updated.add(purchase);
        mainHandler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), updated));
        return result(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        if (acknowledgeFailures > 0) {
            acknowledgeFailures--;
            BillingResult failure = result(acknowledgeFailureCode, "Acknowledge failed.");
            mainHandler.post(() -> responseListener.onAcknowledgePurchaseResponse(failure));
            return;
        }
        boolean owned = false;
        synchronized (ownedPurchases) {
            for (int i = 0; i < ownedPurchases.size(); i++) {
                Purchase purchase = ownedPurchases.get(i);
                if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                    ownedPurchases.set(i, purchase.acknowledgedCopy());
                    owned = true;
                }
            }
        }
        BillingResult answer = owned ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned.");
        mainHandler.post(() -> responseListener.onAcknowledgePurchaseResponse(answer));
    }

    private static Purchase newPurchase(BillingFlowParams params) throws JSONException {
        BillingFlowParams.ProductDetailsParams first = params.productDetailsParamsList.get(0);
        JSONObject json = new JSONObject();
        json.put("orderId", "GPA." + UUID.randomUUID());
        json.put("productIds", new JSONArray().put(first.productDetails.getProductId()));
        json.put("purchaseToken", UUID.randomUUID().toString());
        json.put("purchaseTime", System.currentTimeMillis());
        json.put("purchaseState", Purchase.PurchaseState.PURCHASED);
        json.put("quantity", 1);
        json.put("acknowledged", false);
        json.put("autoRenewing", true);
        if (params.obfuscatedAccountId != null) {
            json.put("obfuscatedAccountId", params.obfuscatedAccountId);
        }
        if (params.obfuscatedProfileId != null) {
            json.put("obfuscatedProfileId", params.obfuscatedProfileId);
        }
        return new Purchase(json.toString(), "");
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    /** Builds a client. */
    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /** Response codes. */
    public interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }

    /** Product types. */
    public interface ProductType {
        String SUBS = "subs";
    }
}
