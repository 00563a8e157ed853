/*
 * Posts a request to delete the signed-in account, sending the stored access token, and passes the
 * server's message to a MessageResponseListener. A reply with code 1 counts as success and
 * anything else as an error.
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

public class DeleteAccountAPI extends BaseAPI{
    private final String TAG = getClass().getSimpleName();
    MessageResponseListener _listener = null;
    public DeleteAccountAPI(Context context) {
        super(context);
        url = "api/users/delete";
        Method = Request.Method.POST;
        // Any exception while reading the token is printed and swallowed, so the object is still
        // built, with whatever params were added before the failure.
        try{

            String _accessToken = DatabaseHelper.getInstance().getAccessToken();
            APIParams.put("access_token", _accessToken );
            APIParams.put("client_id", "YG");
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
    public void setListener(MessageResponseListener listener) {
        _listener = listener;
    }

    @Override
    public void onSuccess(String response, JSONObject msg) {
        Log.d(TAG, response);
        // setListener must have been called before a response arrives, since _listener is used
        // without a null check here and in onError.
        try {
            int code = msg.getInt("code");
            String message = msg.getString("message");
            if (code == 1) {
                _listener.onSuccess(message);
            } else {
                _listener.onError(message);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(int statusCode, JSONObject msg) {
        Log.e(TAG, msg.toString());
        try {
            String message = msg.getString("message");
            _listener.onError(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
