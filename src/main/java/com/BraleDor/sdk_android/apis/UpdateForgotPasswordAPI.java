/*
 * Resets a forgotten password by posting a verification code with the new password and its repeat.
 * No access token is read, so this request works without any stored tokens. The verification code
 * is the only field that ties the request to an account, and all four fields are signed. BaseAPI
 * sends the request and passes the reply to onSuccess or onError, which report the server message
 * to the listener from setListener.
 */
package com.BraleDor.sdk_android.apis;

import android.content.Context;
import android.util.Log;

import com.BraleDor.sdk_android.apis.core.BaseAPI;
import com.BraleDor.sdk_android.apis.listener.MessageResponseListener;
import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateForgotPasswordAPI extends BaseAPI{
    private final String TAG = this.getClass().getSimpleName();
    MessageResponseListener _listener = null;

    public UpdateForgotPasswordAPI(Context context, String verify_code,String password, String repeatPassword)
    {
        super(context);
        url = "api/users/forget-password";
        Method = Request.Method.POST;
        try {
            APIParams.put("client_id", "YG");
            APIParams.put("password", password);
            APIParams.put("repeat_password", repeatPassword);
            APIParams.put("verify_code", verify_code);
            // The signature is computed last, over the four fields already in the map.
            APIParams.put("signature", sign(APIParams));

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
            // Only code 1 counts as success. Any other code goes to the listener's onError with
            // the server message, and a reply missing either field ends in the catch with no
            // callback.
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
            _listener.onError(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
