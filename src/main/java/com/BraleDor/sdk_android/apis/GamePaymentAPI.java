/*
 * Builds a POST payment request from the stored uid and access token plus selected fields of a
 * caller-supplied JSON payload, and maps the server's reply to a MessageResponseListener. The
 * constructor records in isValidAuth whether the stored credentials passed validation and the
 * payload parsed, so callers can check isValidAuth() before sending. Replies with status 401 or
 * 403 become the token REQUIRE_LOGIN, 402 becomes INSUFFICIENT_BALANCE, and other errors pass the
 * server's msg text.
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

public class GamePaymentAPI extends BaseAPI {
    private final String TAG = getClass().getSimpleName();
    MessageResponseListener _listener = null;
    /**
     * Stays false unless the credentials are valid and the payload parses; the early return on bad
     * credentials leaves APIParams without uid, token or payload fields.
     */
    private boolean isValidAuth = false;

    public GamePaymentAPI(Context context, String jsonPayload) {
        super(context);
        url = "api/game/payment";
        Method = Request.Method.POST;
        
        try {
            // Lấy thông tin auth từ database
            int uid = DatabaseHelper.getInstance().getUserId();
            String accessToken = DatabaseHelper.getInstance().getAccessToken();
            
            // Validate auth info
            if (uid <= 0 || accessToken == null || accessToken.isEmpty()) {
                Log.e(TAG, "Invalid authentication: uid=" + uid + ", accessToken=" + 
                      (accessToken == null ? "null" : (accessToken.isEmpty() ? "empty" : "exists")));
                isValidAuth = false;
                return;
            }
            
            // Set before parsing so that a JSONException from the payload below can turn it back
            // to false in the catch block.
            isValidAuth = true;
            
            JSONObject jsonObject = new JSONObject(jsonPayload);
            
            APIParams.put("uid", String.valueOf(uid));
            APIParams.put("access_token", accessToken);
            APIParams.put("client_id", "YG");
            
            // Thêm các tham số từ JSON payload
            if (jsonObject.has("payRmb")) {
                APIParams.put("payRmb", jsonObject.getString("payRmb"));
            }
            if (jsonObject.has("orderId")) {
                APIParams.put("orderId", jsonObject.getString("orderId"));
            }
            if (jsonObject.has("productId")) {
                APIParams.put("productId", jsonObject.getString("productId"));
            }
            if (jsonObject.has("productName")) {
                APIParams.put("productName", jsonObject.getString("productName"));
            }
            if (jsonObject.has("serverId")) {
                APIParams.put("serverId", jsonObject.getString("serverId"));
            }
            if (jsonObject.has("serverName")) {
                APIParams.put("serverName", jsonObject.getString("serverName"));
            }
            if (jsonObject.has("roleId")) {
                APIParams.put("roleId", jsonObject.getString("roleId"));
            }
            if (jsonObject.has("roleName")) {
                APIParams.put("roleName", jsonObject.getString("roleName"));
            }
            if (jsonObject.has("level")) {
                APIParams.put("level", jsonObject.getString("level"));
            }
            if (jsonObject.has("extra")) {
                APIParams.put("extra", jsonObject.getString("extra"));
            }
            
            Log.d(TAG, "Payment API initialized with uid: " + uid);
            
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing JSON payload: " + e.getMessage());
            e.printStackTrace();
            isValidAuth = false;
        }
    }

    public void setListener(MessageResponseListener listener) {
        _listener = listener;
    }

    public boolean isValidAuth() {
        return isValidAuth;
    }

    @Override
    public void onSuccess(String response, JSONObject msg) {
        Log.d(TAG, "Payment Success Response: " + response);
        try {
            // optString falls back to the default text when msg is absent, so a success reply
            // without msg still reaches onSuccess.
            String message = msg.optString("msg", "Payment successful");
            
            if (_listener != null) {
                _listener.onSuccess(message);
            }

        } catch (Exception e) {
            Log.e(TAG, "Error parsing success response: " + e.getMessage());
            e.printStackTrace();
            if (_listener != null) {
                _listener.onError("Error parsing response");
            }
        }
    }

    @Override
    public void onError(int statusCode, JSONObject msg) {
        Log.e(TAG, "Payment Error Response (statusCode: " + statusCode + "): " + msg.toString());
        
        try {
            // REQUIRE_LOGIN and INSUFFICIENT_BALANCE are fixed tokens, not server text, so a
            // listener can tell these cases apart by comparing the string.
            if (statusCode == 403 || statusCode == 401) {
                // Authentication failed - cần đăng nhập lại
                Log.e(TAG, "Authentication failed (403/401), redirecting to login");
                if (_listener != null) {
                    _listener.onError("REQUIRE_LOGIN");
                }
            } else if (statusCode == 402) {
                Log.e(TAG, "Insufficient balance (402), showing top-up dialog");
                if (_listener != null) {
                    _listener.onError("INSUFFICIENT_BALANCE");
                }
            } else {
                // Các lỗi khác
                String message = msg.optString("msg", "Payment failed");
                if (_listener != null) {
                    _listener.onError(message);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error parsing error response: " + e.getMessage());
            e.printStackTrace();
            if (_listener != null) {
                _listener.onError("Unknown error occurred");
            }
        }
    }
}
