// Stand-in for Google Play Billing's com.android.billingclient.api.UnfetchedProduct (a queried
// product that Play did not return; the code only prints it).
package com.android.billingclient.api;

public class UnfetchedProduct {
    private final String productId;

    UnfetchedProduct(String productId) {
        this.productId = productId;
    }

    @Override
    public String toString() {
        return productId;
    }
}
