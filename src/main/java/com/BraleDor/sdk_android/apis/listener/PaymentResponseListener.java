/*
 * Callback with a charge id on success, or a message plus an int code.
 */
package com.BraleDor.sdk_android.apis.listener;

public interface PaymentResponseListener {

    void onSuccess(String chargeId);

    void onError(String message, int code);
}
