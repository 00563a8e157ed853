// Stand-in for Google Play Billing's com.android.billingclient.api.QueryProductDetailsResult
// (billing 8): the products found and the ones not found.
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsResult {
    private final List<ProductDetails> productDetailsList;
    private final List<UnfetchedProduct> unfetchedProductList;

    QueryProductDetailsResult(List<ProductDetails> productDetailsList, List<UnfetchedProduct> unfetchedProductList) {
        this.productDetailsList = productDetailsList;
        this.unfetchedProductList = unfetchedProductList;
    }

    public List<ProductDetails> getProductDetailsList() {
        return productDetailsList;
    }

    public List<UnfetchedProduct> getUnfetchedProductList() {
        return unfetchedProductList;
    }
}
