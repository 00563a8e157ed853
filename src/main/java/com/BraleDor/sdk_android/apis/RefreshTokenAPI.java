/*
 * Exchanges the stored refresh token for a new access and refresh token with a signed GET request,
 * stores both new tokens in DatabaseHelper and then tells a MessageResponseListener. The tokens
 * are saved before onSuccess runs, so a request class constructed from onSuccess reads the new
 * access token.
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

public class RefreshTokenAPI extends BaseAPI {
    private final String TAG = getClass().getSimpleName();
    MessageResponseListener _listener = null;
    public RefreshTokenAPI(Context context) {
        super(context);
        url = "api/auths/token";
        Method = Request.Method.GET;
        // Exceptions here are printed and swallowed, so the request may lack later entries,
        // including the signature.
        try{
            String refresh_token = DatabaseHelper.getInstance().getRefreshToken();
            APIParams.put("client_id", "YG");
            APIParams.put("refresh_token", refresh_token);
            APIParams.put("grant_type", "refresh_token");
            // The signature is computed from the three entries above and is added only afterwards,
            // so it is not part of its own input. A parameter put after this line is left out of
            // the signed set.
            APIParams.put("signature", sign(APIParams));
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
    public void setListener(MessageResponseListener listener) {
        _listener = listener;
    }

    @Override
    public void onSuccess(String response, JSONObject msg) {
        // The response carries the new tokens, so its body is not logged
        Log.d(TAG, "Token refresh response received");
        try {
            int code = msg.getInt("code");
            String message = msg.getString("message");
            int status = msg.getInt("status");
            // Only status 200 with code 1 stores tokens and calls onSuccess. Any other response, or
            // one missing a field, changes nothing and calls onError.
            if (status == 200 && code == 1){
                JSONObject data = msg.getJSONObject("data");
                String access_token = data.getString("access_token");
                String refresh_token = data.getString("refresh_token");

                DatabaseHelper.getInstance().setAccessToken(access_token);
                DatabaseHelper.getInstance().setRefreshToken(refresh_token);

                _listener.onSuccess(message);
            } else {
                _listener.onError(message);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions thrown by the listener's own onSuccess also land here and trigger
            // onError, with the exception's message.
            _listener.onError(e.getMessage());
        }
    }

    @Override
    public void onError(int statusCode, JSONObject msg) {
        Log.e(TAG, msg.toString());
        try {
            // A reply without message throws and is only printed, so the listener hears nothing.
            String message = msg.getString("message");
            _listener.onError(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
