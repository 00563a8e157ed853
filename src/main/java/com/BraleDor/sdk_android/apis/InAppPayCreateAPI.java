/*
 * Registers a Google Play in-app purchase with the server before payment, posting the user, device
 * id, server, role, package name and product id. It passes the returned game_orderId with the
 * server message to a PaymentInitResponseListener. That integer id is the kind InAppPaySuccessAPI
 * takes as GameOrderId when reporting the completed purchase.
 */
package com.BraleDor.sdk_android.apis;

import android.content.Context;
import android.util.Log;

import com.BraleDor.sdk_android.apis.core.BaseAPI;
import com.BraleDor.sdk_android.apis.listener.PaymentInitResponseListener;
import com.BraleDor.sdk_android.helpers.DatabaseHelper;
import com.BraleDor.sdk_android.helpers.Utilities;
import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppPayCreateAPI extends BaseAPI{
    private final String TAG = getClass().getSimpleName();
    PaymentInitResponseListener _listener = null;
    public InAppPayCreateAPI(Context context, String productId, String roleId, String serverId, String userName) {
        super(context);
        url = "api/inapp/pay-create";
        Method = Request.Method.POST;
        // An exception while gathering these values is printed and swallowed, leaving APIParams
        // with only the entries put before it.
        try{
            String _uniqueID = Utilities.getDeviceId(context);
            int _userId = DatabaseHelper.getInstance().getUserId();
            String _accessToken = DatabaseHelper.getInstance().getAccessToken();
            APIParams.put("access_token", _accessToken);
            APIParams.put("client_id", "YG");
            APIParams.put("type", "google");
            APIParams.put("user_id", String.valueOf(_userId));
            APIParams.put("udid", _uniqueID);
            APIParams.put("sid", serverId);
            APIParams.put("role_id", roleId);
            APIParams.put("user_name", userName);
            APIParams.put("package_name", context.getPackageName());
            APIParams.put("product_id", productId);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public void setListener(PaymentInitResponseListener listener) {
        _listener = listener;
    }

    @Override
    public void onSuccess(String response, JSONObject msg) {
        Log.d(TAG, response);
        try {
            int code = msg.getInt("code");
            String message = msg.getString("message");
            int status = msg.getInt("status");
            // Only status 200 together with code 1 reaches the listener; any other reply, or a
            // missing data or game_orderId field, calls no listener method at all.
            if (status == 200 && code == 1){
                JSONObject data = msg.getJSONObject("data");
                int game_orderId = data.getInt("game_orderId");
                _listener.onSuccess(game_orderId,message);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(int statusCode, JSONObject msg) {
        Log.e(TAG, msg.toString());
        try {
            // setListener must be called before a reply arrives, as _listener is used here without
            // a null check.
            String message = msg.getString("message");
            _listener.onError(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
