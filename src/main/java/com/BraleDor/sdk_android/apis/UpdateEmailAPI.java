/*
 * Changes the account email by posting the new address with a verification code and the stored
 * access token. The token is read from DatabaseHelper when the object is built, so a prior sign-in
 * must have set it. BaseAPI then sends the request and routes the reply to onSuccess or onError,
 * and both report through the listener set with setListener.
 */
package com.BraleDor.sdk_android.apis;

import android.content.Context;
import android.util.Log;

import com.BraleDor.sdk_android.apis.core.BaseAPI;
import com.BraleDor.sdk_android.apis.listener.MessageResponseListener;
import com.BraleDor.sdk_android.helpers.DatabaseHelper;
import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateEmailAPI extends BaseAPI{
    private final String TAG = this.getClass().getSimpleName();
    MessageResponseListener _listener = null;

    public UpdateEmailAPI(Context context, String email, String verify_code)
    {
        super(context);
        url = "api/users/update-email";
        Method = Request.Method.POST;
        try {
            String accessToken = DatabaseHelper.getInstance().getAccessToken();
            APIParams.put("access_token", accessToken);
            APIParams.put("client_id", "YG");
            APIParams.put("email", email);
            // The verification code is passed through unchanged, and this class does not check it.
            APIParams.put("verify_code", verify_code);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void setListener(MessageResponseListener listener)
    {
        _listener = listener;
    }

    @Override
    public void onSuccess(String result, JSONObject response) {
        Log.d(TAG, result);
        try {
            int code = response.getInt("code");
            String message = response.getString("message");
            // Code 1 means success whatever any status field says, and the message text goes to
            // the listener in both branches.
            if (code == 1) {
                _listener.onSuccess(message);
            } else {
                _listener.onError(message);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void onError(int statusCode, JSONObject response) {
        Log.e(TAG, response.toString());
        try {
            String message = response.getString("message");
            // An error body with no message is caught, and the listener is not called.
            _listener.onError(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
