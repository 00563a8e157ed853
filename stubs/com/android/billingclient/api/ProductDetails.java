// Stand-in for Google Play Billing's com.android.billingclient.api.ProductDetails: a product of
// the catalogue (stubs/products.json) with its one-time purchase price.
package com.android.billingclient.api;

/**
 * Holds only an id and one offer; Play Billing's ProductDetails also carries type, name, title and
 * description.
 */
public class ProductDetails {
    private final String productId;
    private final OneTimePurchaseOfferDetails offer;

    ProductDetails(String productId, OneTimePurchaseOfferDetails offer) {
        this.productId = productId;
        this.offer = offer;
    }

    public String getProductId() {
        return productId;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return offer;
    }

    @Override
    public String toString() {
        return "ProductDetails{productId=" + productId + ", price=" + offer.getFormattedPrice() + "}";
    }

    public static class OneTimePurchaseOfferDetails {
        private final String formattedPrice;
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        OneTimePurchaseOfferDetails(String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
            this.formattedPrice = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }
}
