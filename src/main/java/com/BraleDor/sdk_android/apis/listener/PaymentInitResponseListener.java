/*
 * Callback with an int quickCoin and a charge id on success, or a message.
 */
package com.BraleDor.sdk_android.apis.listener;

public interface PaymentInitResponseListener {

    void onSuccess(int quickCoin, String chargeId);

    void onError(String message);
}
