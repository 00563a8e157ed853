/*
 * Callback whose success and failure each carry a text message.
 */
package com.BraleDor.sdk_android.apis.listener;

public interface PaymentSuccessResponseListener {

    void onSuccess(String message);

    void onError(String message);
}
