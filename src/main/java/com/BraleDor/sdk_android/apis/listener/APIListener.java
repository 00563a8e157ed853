/*
 * Success and failure callbacks that carry no data.
 */
package com.BraleDor.sdk_android.apis.listener;

public interface APIListener {

    void onSuccess();

    void onError();
}
