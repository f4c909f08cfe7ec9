// Stand-in for Google Play Billing (com.android.billingclient.api.PendingPurchasesParams).
package com.android.billingclient.api;

/** Which kinds of pending purchases the app accepts. */
public final class PendingPurchasesParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    /** Builds the params. */
    public static class Builder {
        public Builder enableOneTimeProducts() {
            return this;
        }

        public PendingPurchasesParams build() {
            return new PendingPurchasesParams();
        }
    }
}
