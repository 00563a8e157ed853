/*
 * Asks the server to email a verification code of the given VerifyCodeType to an address, with a
 * signed POST. It reports the reply's message to a MessageResponseListener, as success when code
 * is 1 and as an error otherwise.
 */
package com.BraleDor.sdk_android.apis;

import android.content.Context;
import android.util.Log;

import com.BraleDor.sdk_android.apis.core.BaseAPI;
import com.BraleDor.sdk_android.apis.listener.MessageResponseListener;
import com.BraleDor.sdk_android.helpers.DatabaseHelper;
import com.BraleDor.sdk_android.models.enums.VerifyCodeType;
import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestVerifyCodeAPI extends BaseAPI{
    private final String TAG = getClass().getSimpleName();
    MessageResponseListener _listener = null;
    public RequestVerifyCodeAPI(Context context, String email, VerifyCodeType type) {
        super(context);
        url = "api/users/verifycode-request";
        Method = Request.Method.POST;
        try{
            APIParams.put("client_id", "YG");
            APIParams.put("type", type.toString());
            APIParams.put("email", email);
            // LINK_EMAIL sends the stored access token, FORGOT_PASSWORD sends an empty
            // access_token, and any other type sends none.
            if(type == VerifyCodeType.LINK_EMAIL){
                String _accessToken = DatabaseHelper.getInstance().getAccessToken();
                APIParams.put("access_token", _accessToken);
            }else if(type == VerifyCodeType.FORGOT_PASSWORD){
                APIParams.put("access_token", "");
            }
            // Signing happens after every other entry, including access_token, is in APIParams, so
            // the signature is computed over all of them; it must stay the last put.
            String signature = sign(APIParams);
            APIParams.put("signature", signature );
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
        try {
            // A reply missing code or message throws and is only printed, leaving the listener
            // uncalled.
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
