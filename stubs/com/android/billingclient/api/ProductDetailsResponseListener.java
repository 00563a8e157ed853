// Stand-in for Google Play Billing's com.android.billingclient.api.ProductDetailsResponseListener
// (billing 8 shape: the result holds the found products and the unfetched ones).
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result);
}
