/*
 * Callback whose success and failure each carry only a text message.
 */
package com.BraleDor.sdk_android.apis.listener;

public interface MessageResponseListener {

    void onSuccess(String message);

    void onError(String message);
}
