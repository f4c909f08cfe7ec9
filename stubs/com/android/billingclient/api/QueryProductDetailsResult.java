// Stand-in for Google Play Billing (com.android.billingclient.api.QueryProductDetailsResult).
package com.android.billingclient.api;

import java.util.List;

/** The product details a query found. */
public final class QueryProductDetailsResult {
    private final List<ProductDetails> productDetailsList;

    QueryProductDetailsResult(List<ProductDetails> productDetailsList) {
        this.productDetailsList = productDetailsList;
    }

    public List<ProductDetails> getProductDetailsList() {
        return productDetailsList;
    }
}
