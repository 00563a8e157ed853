/*
 * Callback handing over a UserLogin on success, or a failure message.
 */
package com.BraleDor.sdk_android.apis.listener;

import com.BraleDor.sdk_android.models.UserLogin;

public interface LoginResponseListener {

    void onSuccess(UserLogin userLogin);

    void onError(String message);
}
