// Stand-in for Google Play Billing's com.android.billingclient.api.BillingClient (billing 8).
//
// It connects at once; it knows the products in the catalogue file stubs/products.json (read
// from the working directory); callbacks arrive on the main looper. A purchase is UNPAID: the
// PurchasesUpdatedListener gets USER_CANCELED with no purchases, unless a test called
// BillingClient.setNextPurchasePaid(true) (one purchase only; false takes it back). Then it gets
// OK with one PURCHASED, unacknowledged Purchase, which queryPurchasesAsync lists (for every
// client in the process, as Play keeps it for the account) until consumeAsync consumes its token.
// Buying a product that is owned and not yet consumed answers ITEM_ALREADY_OWNED.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class BillingClient {
    /**
     * Play Billing has more codes, among them FEATURE_NOT_SUPPORTED (-2) and NETWORK_ERROR (12);
     * this stub never returns them.
     */
    public @interface BillingResponseCode {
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
    }

    /**
     * Only INAPP here; Play Billing also has SUBS, and any other type is reported as unfetched
     * below.
     */
    public @interface ProductType {
        String INAPP = "inapp";
    }

    private static final String CATALOGUE = "stubs/products.json";
    private static final List<Purchase> owned = new ArrayList<>();
    private static final Random random = new Random();
    private static Map<String, CatalogueEntry> catalogue;
    private static boolean nextPurchasePaid;

    private final PurchasesUpdatedListener listener;
    private final boolean autoReconnect;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean connected;
    private boolean closed;

    private BillingClient(PurchasesUpdatedListener listener, boolean autoReconnect) {
        this.listener = listener;
        this.autoReconnect = autoReconnect;
    }

    /** Test hook: whether the next purchase is paid (true) or, as always otherwise, unpaid. */
    public static synchronized void setNextPurchasePaid(boolean paid) {
        nextPurchasePaid = paid;
    }

    private static synchronized boolean takeNextPurchasePaid() {
        boolean paid = nextPurchasePaid;
        nextPurchasePaid = false;
        return paid;
    }

    /**
     * The context is ignored.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;
        private boolean autoReconnect;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder enableAutoServiceReconnection() {
            autoReconnect = true;
            return this;
        }

        /**
         * Builds without a listener or pending purchases; Play Billing's build throws
         * IllegalArgumentException for either.
         */
        public BillingClient build() {
            return new BillingClient(listener, autoReconnect);
        }
    }

    /**
     * Connects at once with OK and never calls onBillingServiceDisconnected, unlike Play Billing,
     * which binds to the Play service and may fail.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        if (closed) {
            post(() -> stateListener.onBillingSetupFinished(
                    new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "Client is already closed and can't be reused.")));
            return;
        }
        connected = true;
        post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        connected = false;
        closed = true;
    }

    /**
     * Details come from the local catalogue file, not Play; an unreadable file throws
     * IllegalStateException instead of giving an error code.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        if (!ready()) {
            post(() -> responseListener.onProductDetailsResponse(disconnected(),
                    new QueryProductDetailsResult(new ArrayList<>(), new ArrayList<>())));
            return;
        }
        List<ProductDetails> found = new ArrayList<>();
        List<UnfetchedProduct> unfetched = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            CatalogueEntry entry = ProductType.INAPP.equals(product.productType) ? catalogue().get(product.productId) : null;
            if (entry == null) {
                unfetched.add(new UnfetchedProduct(product.productId));
            } else {
                found.add(new ProductDetails(entry.productId,
                        new ProductDetails.OneTimePurchaseOfferDetails(entry.price, entry.priceMicros, entry.currency)));
            }
        }
        post(() -> responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""),
                new QueryProductDetailsResult(found, unfetched)));
    }

    /**
     * No purchase screen is shown and the activity gives only its package name; the paid flag
     * decides the outcome, not a user.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready()) {
            return disconnected();
        }
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        boolean alreadyOwned = ownedProduct(productId);
        boolean paid = !alreadyOwned && takeNextPurchasePaid();
        String packageName = activity.getPackageName();
        post(() -> {
            if (alreadyOwned) {
                System.out.println("[Billing] " + productId + ": ITEM_ALREADY_OWNED");
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned."), null);
            } else if (!paid) {
                System.out.println("[Billing] " + productId + ": USER_CANCELED (unpaid)");
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled."), null);
            } else {
                Purchase purchase = newPurchase(packageName, productId, params.obfuscatedAccountId);
                synchronized (owned) {
                    owned.add(purchase);
                }
                System.out.println("[Billing] " + productId + ": PURCHASED " + purchase.getOriginalJson());
                List<Purchase> purchases = new ArrayList<>();
                purchases.add(purchase);
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), purchases);
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        if (!ready()) {
            post(() -> responseListener.onConsumeResponse(disconnected(), params.purchaseToken));
            return;
        }
        boolean consumed = false;
        synchronized (owned) {
            for (Purchase purchase : owned) {
                if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                    consumed = owned.remove(purchase);
                    break;
                }
            }
        }
        BillingResult result = consumed
                ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user.");
        System.out.println("[Billing] consume " + params.purchaseToken + ": " + (consumed ? "OK" : "ITEM_NOT_OWNED"));
        post(() -> responseListener.onConsumeResponse(result, params.purchaseToken));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        if (!ready()) {
            post(() -> responseListener.onQueryPurchasesResponse(disconnected(), new ArrayList<>()));
            return;
        }
        List<Purchase> purchases = new ArrayList<>();
        if (ProductType.INAPP.equals(params.productType)) {
            synchronized (owned) {
                purchases.addAll(owned);
            }
        }
        post(() -> responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), purchases));
    }

    // With automatic reconnection a call on a client that is not connected (and not ended)
    // connects it first.
    private boolean ready() {
        if (!connected && autoReconnect && !closed) {
            connected = true;
        }
        return connected;
    }

    private static BillingResult disconnected() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service connection is disconnected.");
    }

    private void post(Runnable runnable) {
        main.post(runnable);
    }

    private static boolean ownedProduct(String productId) {
        synchronized (owned) {
            for (Purchase purchase : owned) {
                if (purchase.productId().equals(productId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The purchase has no signature, and since this client has no acknowledgePurchase it stays
     * unacknowledged until consumed.
     */
    private static Purchase newPurchase(String packageName, String productId, String obfuscatedAccountId) {
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", String.format("GPA.%04d-%04d-%04d-%05d",
                            random.nextInt(10000), random.nextInt(10000), random.nextInt(10000), random.nextInt(100000)))
                    .put("packageName", packageName)
                    .put("productId", productId)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("quantity", 1)
                    .put("acknowledged", false);
            if (obfuscatedAccountId != null) {
                json.put("obfuscatedAccountId", obfuscatedAccountId);
            }
            return new Purchase(json);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized Map<String, CatalogueEntry> catalogue() {
        if (catalogue == null) {
            try (Reader reader = new InputStreamReader(Files.newInputStream(Paths.get(CATALOGUE)), StandardCharsets.UTF_8)) {
                Map<String, CatalogueEntry> entries = new LinkedHashMap<>();
                for (CatalogueEntry entry : new Gson().fromJson(reader, CatalogueEntry[].class)) {
                    entries.put(entry.productId, entry);
                }
                catalogue = entries;
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read the product catalogue " + CATALOGUE, e);
            }
        }
        return catalogue;
    }

    private static class CatalogueEntry {
        String productId;
        long priceMicros;
        String currency;
        String price;
    }
}
