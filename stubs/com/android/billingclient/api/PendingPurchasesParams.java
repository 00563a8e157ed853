// Stand-in for Google Play Billing's com.android.billingclient.api.PendingPurchasesParams.
package com.android.billingclient.api;

public class PendingPurchasesParams {
    final boolean oneTimeProducts;

    private PendingPurchasesParams(boolean oneTimeProducts) {
        this.oneTimeProducts = oneTimeProducts;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private boolean oneTimeProducts;

        public Builder enableOneTimeProducts() {
            oneTimeProducts = true;
            return this;
        }

        /**
         * Builds without enableOneTimeProducts, which Play Billing rejects.
         */
        public PendingPurchasesParams build() {
            return new PendingPurchasesParams(oneTimeProducts);
        }
    }
}
