/*
 * Callback handing over a UserInfo on success, or a failure message.
 */
package com.BraleDor.sdk_android.apis.listener;

import com.BraleDor.sdk_android.models.UserInfo;

public interface UserInformationResponseListener {

    void onSuccess(UserInfo userInfo);

    void onError(String message);
}
