/*
 * Reports a completed Google Play purchase to the server, posting the game order id from the
 * create step, the user, role, server and the purchase's original JSON receipt. On a reply, the
 * purchase details it returns are forwarded to GameSDK's purchase tracking, and then the server
 * message goes to a PaymentSuccessResponseListener. Error replies pass the message field to
 * onError.
 */
package com.BraleDor.sdk_android.apis;

import android.content.Context;
import android.util.Log;

import com.BraleDor.sdk_android.GameSDK;
import com.BraleDor.sdk_android.apis.core.BaseAPI;
import com.BraleDor.sdk_android.apis.listener.PaymentSuccessResponseListener;
import com.BraleDor.sdk_android.helpers.DatabaseHelper;
import com.BraleDor.sdk_android.helpers.Utilities;
import com.android.billingclient.api.Purchase;
import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppPaySuccessAPI extends BaseAPI{
    private final String TAG = getClass().getSimpleName();
    PaymentSuccessResponseListener _listener = null;
    public InAppPaySuccessAPI(Context context, int GameOrderId, String productId, Purchase purchase, String uName, String rId, String sId) {
        super(context);
        url = "api/inapp/pay-success";
        Method = Request.Method.POST;
        try{
            String _uniqueID = Utilities.getDeviceId(context);
            int _userId = DatabaseHelper.getInstance().getUserId();
            String _accessToken = DatabaseHelper.getInstance().getAccessToken();
            APIParams.put("access_token", _accessToken);
            APIParams.put("client_id", "YG");
            APIParams.put("type", "google");
            APIParams.put("user_id", String.valueOf(_userId));
            APIParams.put("udid", _uniqueID);
            APIParams.put("username", uName);
            APIParams.put("roleId", rId);
            APIParams.put("serverId", sId);
            APIParams.put("game_orderId", String.valueOf(GameOrderId));
            APIParams.put("package_name", context.getPackageName());
            // getOriginalJson is the purchase data as Google Play returned it; a null purchase
            // throws here and is swallowed by the catch below.
            APIParams.put("receipt_string", purchase.getOriginalJson());
            APIParams.put("product_id", productId);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
    public void setListener(PaymentSuccessResponseListener listener) {
        _listener = listener;
    }
    @Override
    public void onSuccess(String response, JSONObject msg) {
        Log.d(TAG, response);
        // Every one of the fields read below is required: a single missing key throws
        // JSONException, which skips both the tracking call and the listener.
        try {
            int code = msg.getInt("code");
            String message = msg.getString("message");

            String userId = msg.getString("userid");
            String roleId = msg.getString("roleid");
            String serverid = msg.getString("server_id");
            String level = msg.getString("level");
            String value = msg.getString("value");
            String unit = msg.getString("currency");
            String product_id = msg.getString("item_id");
            String category = msg.getString("item_category");
            String orderId = msg.getString("orderId");

            // Tracking runs before the listener, so an exception from trackEventPurchase also
            // keeps onSuccess from being called. The reply's item_id and currency map to the
            // product_id and unit arguments.
            GameSDK.getInstance().trackEventPurchase("{\"event\":\"purchase\"}", userId, roleId, serverid, level, value, unit, product_id, category, orderId);

            _listener.onSuccess(message);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(int statusCode, JSONObject msg) {
        Log.e(TAG, msg.toString());
        try {
            String message = msg.getString("message");
            // _listener must be set before a reply arrives; it is called without a null check.
            _listener.onError(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
