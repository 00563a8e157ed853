/*
 * Sells one-time in-app products through Google Play Billing, looks up their prices, and reports
 * payment results to an SDK-wide auth callback and an optional per-call listener. A purchase runs
 * in this order: payment stores the product, server, role and user fields and connects; the
 * product details are queried; InAppPayCreateAPI creates a backend order whose id is kept in
 * verifyOrderId; then the Play purchase screen opens. Results arrive in the
 * PurchasesUpdatedListener attached when the client is built. Each purchased, unacknowledged
 * purchase is consumed and then reported to the backend with InAppPaySuccessAPI. The stored fields
 * are read when these asynchronous callbacks run, not when payment was called. onResume sends
 * leftover purchases down the same consume-and-report path, and onDestroy ends the connection.
 */
package com.BraleDor.sdk_android.services;

import android.content.Context;
import android.util.Log;

import com.BraleDor.sdk_android.AuthCallback;
import com.BraleDor.sdk_android.apis.InAppPayCreateAPI;
import com.BraleDor.sdk_android.apis.InAppPaySuccessAPI;
import com.BraleDor.sdk_android.apis.listener.PaymentInitResponseListener;
import com.BraleDor.sdk_android.apis.listener.PaymentResponseListener;
import com.BraleDor.sdk_android.apis.listener.PaymentSuccessResponseListener;
import com.BraleDor.sdk_android.helpers.DatabaseHelper;
import com.BraleDor.sdk_android.helpers.Utilities;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds one BillingClient per instance, built in the constructor; only the two price lookups
 * rebuild it after endDataSourceConnections has cleared it.
 */
public class GooglePlayBillingService {
    /**
     * Uses the runtime class's simple name, so a subclass logs under its own name.
     */
    private final String TAG = this.getClass().getSimpleName();
    /**
     * priceAmountMicros is the price times one million, so a price of 0.99 arrives as 990000.
     */
    public interface ProductPriceListener {
        void onPriceReceived(String formattedPrice, String currencyCode, long priceAmountMicros);
        void onError(String error);
    }
    /**
     * The map goes from product id to formatted price; products without one-time offer details are
     * left out rather than reported as errors.
     */
    public interface AllPricesListener {
        void onPricesReceived(Map<String, String> productPrices);
        void onError(String error);
    }
    /**
     * Read once at construction and may be null; every use checks for null, and in
     * onStartPurchased a null callback stops the purchase before the Play screen opens.
     */
    private final AuthCallback authCallback; // sdk callback

    private final Context _context; // save local context
    /**
     * Set by startDataSourceConnections and cleared by endDataSourceConnections; the purchase path
     * and onResume use it without rebuilding it.
     */
    private BillingClient playStoreBillingClient;
    /**
     * Written by payment and read later inside asynchronous callbacks to build both backend
     * requests, so they always hold the latest call's values.
     */
    private String productId, serverId, roleId,  Username;
    /**
     * Backend payment id from InAppPayCreateAPI, passed on to InAppPaySuccessAPI; it is 0 until
     * the first order is created and afterwards keeps the last id.
     */
    private int verifyOrderId;  // kiem soat cac lan payment complete
    /**
     * The four-argument payment clears this, so an earlier call's listener gets no results from a
     * later purchase.
     */
    private PaymentResponseListener paymentResponseListener;
    // Khởi tạo các thành phần cần thiết trong constructor của service
    public GooglePlayBillingService(Context context) {
        this._context = context;
        // Fetched only here, so a listener registered with AccountListenerService after
        // construction is not seen by this instance.
        this.authCallback = AccountListenerService.getInstance().getAuthListener();
        // Builds the client without connecting; every entry point starts the connection itself.
        startDataSourceConnections();
    }

    // nhan su kien tu sdk dua xuong
    public void payment(String productId, String serverId, String roleId, String username) {
        // Stored first because the connection callback, product query and backend calls read these
        // fields instead of taking parameters.
        this.productId = productId;
        this.serverId = serverId;
        this.roleId = roleId;
        this.Username = username;
        this.paymentResponseListener = null;
        // Kết nối với Google Play Billing Service
        connectToPlayBillingService();
    }
    /**
     * Same flow as the four-argument form, but listener also gets onSuccess with the backend
     * message, or onError with code 1 from handleOnPaymentFail.
     */
    public void payment(String productId, String serverId, String roleId, String username,
                        PaymentResponseListener listener) {
        this.productId = productId;
        this.serverId = serverId;
        this.roleId = roleId;
        this.Username = username;
        this.paymentResponseListener = listener;
        // Kết nối với Google Play Billing Service
        connectToPlayBillingService();
    }

    /**
     * Starts a connection on each call and queries only after setup is OK; a later disconnect also
     * goes to onError, so onError can follow onPriceReceived.
     */
    public void getProductPrice(String productId, ProductPriceListener listener) {
        // Rebuilds the client if endDataSourceConnections has set it to null.
        if (playStoreBillingClient == null) {
            startDataSourceConnections();
        }

        playStoreBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryProductPrice(productId, listener);
                } else {
                    if (listener != null) {
                        listener.onError("Billing setup failed: " + billingResult.getDebugMessage());
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                if (listener != null) {
                    listener.onError("Billing service disconnected");
                }
            }
        });
    }

    /**
     * Same connection handling as getProductPrice, but all ids are priced in one query.
     */
    public void getAllProductPrices(String[] productIds, AllPricesListener listener) {
        if (playStoreBillingClient == null) {
            startDataSourceConnections();
        }

        playStoreBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryAllProductPrices(productIds, listener);
                } else {
                    if (listener != null) {
                        listener.onError("Billing setup failed: " + billingResult.getDebugMessage());
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                if (listener != null) {
                    listener.onError("Billing service disconnected");
                }
            }
        });
    }

    /**
     * Builds one INAPP entry per id and sends them in a single request; ids Play does not return
     * are simply absent from the result map.
     */
    private void queryAllProductPrices(String[] productIds, AllPricesListener listener) {
        ImmutableList.Builder<QueryProductDetailsParams.Product> productList = ImmutableList.builder();

        for (String productId : productIds) {
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
            );
        }

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList.build())
                .build();

        playStoreBillingClient.queryProductDetailsAsync(
                params,
                (billingResult, productDetailsResult) -> {
                    // Only the response code decides success; an OK result with no details still
                    // calls onPricesReceived, with an empty map.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Map<String, String> productPrices = new HashMap<>();

                        for (ProductDetails productDetails : productDetailsResult.getProductDetailsList()) {
                            // Entries without one-time offer details are dropped silently.
                            if (productDetails.getOneTimePurchaseOfferDetails() != null) {
                                String productId = productDetails.getProductId();
                                String formattedPrice = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                                // A repeated id writes the same key, so duplicates in productIds
                                // give one map entry.
                                productPrices.put(productId, formattedPrice);
                            }
                        }

                        if (listener != null) {
                            listener.onPricesReceived(productPrices);
                        }
                    } else {
                        if (listener != null) {
                            listener.onError("Failed to query products: " + billingResult.getDebugMessage());
                        }
                    }
                }
        );
    }

    /**
     * Reports the formatted price, currency code and micros of the first returned details entry.
     */
    private void queryProductPrice(String productId, ProductPriceListener listener) {
        ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
        );

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        playStoreBillingClient.queryProductDetailsAsync(
                params,
                (billingResult, productDetailsResult) -> {
                    // An OK response with no details is reported through onError, the same way a
                    // failed query is.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                            && !productDetailsResult.getProductDetailsList().isEmpty()) {
                        ProductDetails productDetails = productDetailsResult.getProductDetailsList().get(0);

                        if (productDetails.getOneTimePurchaseOfferDetails() != null) {
                            String formattedPrice = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                            String priceCurrencyCode = productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                            long priceAmountMicros = productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros();

                            Log.d(TAG, "Product price: " + formattedPrice + " (" + priceCurrencyCode + ")");

                            if (listener != null) {
                                listener.onPriceReceived(formattedPrice, priceCurrencyCode, priceAmountMicros);
                            }
                        } else {
                            if (listener != null) {
                                listener.onError("Product has no price details");
                            }
                        }
                    } else {
                        if (listener != null) {
                            listener.onError("Failed to query product: " + billingResult.getDebugMessage());
                        }
                    }
                }
        );
    }

    /**
     * Attaches the shared purchase listener, enables pending one-time purchases and lets the
     * library reconnect when the service drops; callers still have to start the connection.
     */
    public void startDataSourceConnections() {
        Log.d(TAG, "startDataSourceConnections");
        PurchasesUpdatedListener purchasesUpdatedListener = initPurchasesUpdatedListener();
        playStoreBillingClient = BillingClient.newBuilder(_context)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts().build())
                .enableAutoServiceReconnection().build();
    }

    // Lắng nghe sự kiện khi có giao dịch mua hàng xảy ra.
    private PurchasesUpdatedListener initPurchasesUpdatedListener() {
        // Handles every result from the Play purchase screen; errors go straight to
        // handleOnPaymentFail, while success is reported only after consumption and the backend
        // call finish.
        return (billingResult, list) -> {
            final int responseCode = billingResult.getResponseCode();
            final String debugMessage = billingResult.getDebugMessage();
            Log.d(TAG, String.format("onPurchasesUpdated: %s %s", responseCode, debugMessage));

            // SERVICE_DISCONNECTED does not fail the payment; it reruns the product query and
            // purchase flow with the stored fields.
            switch (responseCode) {
                case BillingClient.BillingResponseCode.OK:
                    // Kiểm tra nếu list (danh sách các giao dịch) không trống
                    if (list != null) {
                        // used to protect against duplicate data.
                        Set<Purchase> purchaseSet = new HashSet<>(list);
                        // verify purchase
                        for (Purchase purchase : purchaseSet) {
                            // Skips PENDING and every other state except PURCHASED; onResume
                            // applies the same check when the app comes back.
                            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                                continue;
                            }
                            // Check if the purchase has been acknowledged.
                            if (!purchase.isAcknowledged()) {
                                // Acknowledged purchases are skipped, so only purchases not yet
                                // consumed reach the consume-and-report path.
                                verifyPurchase(purchase);
                            }
                        }
                    } else {
                        Log.d(TAG, "onPurchasesUpdated: null purchase list");
                        // An OK result without a purchase list is still reported to the callers as
                        // a failure.
                        handleOnPaymentFail("Purchase list is mull");
                    }
                    break;
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                    // Reconnects and reruns getProductDetails for the stored productId, which
                    // creates a new backend order and opens the Play screen again.
                    connectToPlayBillingService();
                    break;
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
                    handleOnPaymentFail("User canceled the purchase");
                    break;
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
                    handleOnPaymentFail("The user already owns this item");
                    break;
                default:
                    // Any other code ends with this generic message; the numeric code only appears
                    // in the log above.
                    handleOnPaymentFail("Unknown error! An error occurred. Please try again later.");
                    break;
            }
        };
    }

    // Kết nối với dịch vụ Google Play Billing
    private void connectToPlayBillingService() {
        // Starts a connection and, once setup is OK, queries the product stored by payment; a
        // failed setup or a disconnect is only logged, and neither callback hears of it.
        Log.d(TAG, "connectToPlayBillingService");
        playStoreBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int response = billingResult.getResponseCode();
                if (response != BillingClient.BillingResponseCode.OK) {
                    // xay ra loi tao hoa don
                    Log.d(TAG, "onBillingSetupFinished" + billingResult.getDebugMessage());
                } else {
                    // khoi tao hoa don thanh cong
                    Log.d(TAG, "onBillingSetupFinished successfully");
                    // Lấy chi tiết sản phẩm
                    getProductDetails(productId);

                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "onBillingServiceDisconnected");
            }
        });
    }

    /**
     * Fetches details for the one stored product and passes the first entry to onStartPurchased;
     * each non-OK code, and an OK with no details, ends in handleOnPaymentFail.
     */
    private void getProductDetails(String productId) {
        final ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());

        // billing flow
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        // khoi tao query product
        playStoreBillingClient.queryProductDetailsAsync(params, (billingResult, productDetailsList) -> {
            Log.d(TAG, "querySkuDetailsAsync ResponseCode " + billingResult.getResponseCode());

            int responseCode = billingResult.getResponseCode();
            final String debugMessage = billingResult.getDebugMessage();

            switch (responseCode) {
                case BillingClient.BillingResponseCode.OK:
                    // An OK with an empty list means Play returned no INAPP product for this id;
                    // the unfetched list in the log names the ids it could not fetch.
                    if (productDetailsList.getProductDetailsList().isEmpty()) {
                        Log.e(TAG, "Product not found on Play: " + productId
                                + " unfetched=" + productDetailsList.getUnfetchedProductList());
                        handleOnPaymentFail("Product not found: " + productId);
                    } else {
                        Log.d(TAG, "Sku" + productDetailsList.getProductDetailsList().get(0));
                        ProductDetails productDetails = productDetailsList.getProductDetailsList().get(0);
                        onStartPurchased(productDetails);
                    }
                    break;
                // These codes, USER_CANCELED and the default case all fail the payment with the
                // same message format and differ only in log level: error, info or wtf.
                case BillingClient.BillingResponseCode.ERROR:
                case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                    Log.e(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                    handleOnPaymentFail("onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                    break;
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    Log.i(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                    handleOnPaymentFail("onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                    break;
                default:
                    Log.wtf(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                    handleOnPaymentFail("onSkuDetailsResponse: " + responseCode + " " + debugMessage);
            }
        });
    }

    // xac nhan giao dich duy nhat
    private void verifyPurchase(Purchase purchase) {
        // Only logs and forwards the purchase to consumption; the backend hears of it after
        // consumption succeeds.
        Log.d(TAG + "Purchase", purchase.toString());
        handleConsumablePurchasesAsync(purchase);
    }

    // Consumes an in-app purchase.
    private void handleConsumablePurchasesAsync(Purchase purchase) {
        // Consuming by token also acknowledges the purchase, so the isAcknowledged checks skip it
        // from then on and the product can be bought again.
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        ConsumeResponseListener listener = (billingResult, purchaseToken) -> {
            // The backend is told only after a successful consume.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                disburseConsumableEntitlements(purchase);
            } else {
                // A failed consume is only logged; the purchase stays unacknowledged, so a later
                // onResume or purchase update sends it through this path again.
                Log.w(TAG, "Payment Fail: " + billingResult.getDebugMessage());
            }
        };

        playStoreBillingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Reports the consumed purchase with the order id from onStartPurchased and the stored user,
     * role and server; on success both callbacks get the backend message, and on error
     * handleOnPaymentFail runs.
     */
    private void disburseConsumableEntitlements(Purchase purchase) {
        InAppPaySuccessAPI request = new InAppPaySuccessAPI(_context, verifyOrderId, productId, purchase, Username, roleId, serverId);
        request.setListener(new PaymentSuccessResponseListener() {
            @Override
            public void onSuccess(String message) {
                if (authCallback != null) {
                    authCallback.onPaymentCompleted(message);
                }
                if (paymentResponseListener != null) {
                    paymentResponseListener.onSuccess(message);
                }
            }

            @Override
            public void onError(String messageError) {
                handleOnPaymentFail(messageError);
            }
        });
        request.Request();
    }

    /**
     * Creates the backend order before the Play screen opens, so a purchase started here always
     * has a backend payment id.
     */
    private void onStartPurchased(ProductDetails productDetails) {
        InAppPayCreateAPI request = new InAppPayCreateAPI(_context, productId, roleId, serverId, Username);
        request.setListener(new PaymentInitResponseListener() {
            @Override
            public void onSuccess(int paymentId, String successMessage) {
                // Without an auth callback the flow stops here: no order id is stored, no Play
                // screen opens and no failure is reported.
                if (authCallback == null) {
                    return;
                }
                // Set before launching because disburseConsumableEntitlements reads it when the
                // purchase result comes back.
                verifyOrderId = paymentId;
                authCallback.onPaymentInit(successMessage);
                launchBillingFlow(productDetails);
            }

            @Override
            public void onError(String messageError) {
                handleOnPaymentFail(messageError);
            }
        });
        request.Request();
    }

    /**
     * Error code 1 is sent for every failure, so callers can tell failures apart only by the
     * message.
     */
    private void handleOnPaymentFail(String errorMessage) {
        if (authCallback != null) {
            authCallback.onPaymentFail(errorMessage); // Gọi callback khi thanh toán lỗi
        }
        if (paymentResponseListener != null) {
            paymentResponseListener.onError(errorMessage, 1);
        }
    }

    /**
     * Opens the Play purchase screen for exactly one product and stores the local user id as the
     * purchase's account id.
     */
    private void launchBillingFlow(ProductDetails productDetails) {
        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .build()
                );

        // The id is sent as text through String.valueOf, so a user id of 42 is sent as "42".
        int userId = DatabaseHelper.getInstance().getUserId();

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList) // Chỉ cần ProductDetailsParamsList
                .setObfuscatedAccountId(String.valueOf(userId)) // Set tài khoản người dùng
                .build();

        // The Activity comes from Utilities.getActivity with the stored context; the returned
        // result is ignored, and outcomes arrive only in the PurchasesUpdatedListener.
        playStoreBillingClient.launchBillingFlow(Utilities.getActivity(_context), billingFlowParams);
    }

    /**
     * A second call returns at once because the client is already null.
     */
    void endDataSourceConnections() {
        if (playStoreBillingClient == null) {
            return;
        }
        playStoreBillingClient.endConnection();
        // Once the client is null, onResume does nothing and the price lookups build a new client.
        playStoreBillingClient = null;
        Log.d(TAG, "startDataSourceConnections");
    }

    public void onDestroy() {
        endDataSourceConnections();
    }

    /**
     * Rechecks owned INAPP purchases so that those finished while the app was away, or whose
     * consume failed, are consumed and reported; it uses whatever product, user, role, server and
     * order id are stored at that moment.
     */
    public void onResume() {
        if (playStoreBillingClient == null) {
            return;
        }
        // queryPurchase
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        playStoreBillingClient.queryPurchasesAsync(queryPurchasesParams,
                (billingResult, list) -> {
                    Log.d(TAG, "queryPurchasesAsync InAPP results: " + list.size());
                    // used to protect against duplicate data.
                    Set<Purchase> purchaseSet = new HashSet<>(list);
                    // Uses the same filter as the purchases listener: only PURCHASED and
                    // unacknowledged purchases are verified.
                    for (Purchase purchase : purchaseSet) {
                        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                            continue;
                        }
                        // verify purchase
                        if (!purchase.isAcknowledged()) {
                            verifyPurchase(purchase);
                        }
                    }
                });
    }
}
