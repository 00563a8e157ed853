/*
 * Callback contract through which the SDK reports login results, logout, account deletion and each
 * stage of a payment to the host.
 */
package com.BraleDor.sdk_android;

import com.BraleDor.sdk_android.models.UserLogin;

public interface AuthCallback {
    void onLoginSuccess(UserLogin userLogin);

    void onLoginFail(String message);

    void onLogoutSuccess();

    void onDeleteAccountSuccess();

    void onPaymentInit(String message);

    void onPaymentCompleted(String message);

    void onPaymentFail(String message);
}
