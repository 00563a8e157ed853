/*
 * Callback with a long quickCoin on success, or a failure message.
 */
package com.BraleDor.sdk_android.apis.listener;

public interface CoinResponseListener {

    void onSuccess(long quickCoin);

    void onError(String message);
}
