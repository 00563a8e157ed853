/*
 * Prepares a GET quick-login request carrying the stored uid and access token. Through getFullUrl
 * it turns that into a single URL with those values in the query string. Replies go to a
 * MessageResponseListener, using the msg field or a default text in both success and error cases.
 */
package com.BraleDor.sdk_android.apis;

import android.content.Context;
import android.util.Log;

import com.BraleDor.sdk_android.apis.core.BaseAPI;
import com.BraleDor.sdk_android.apis.listener.MessageResponseListener;
import com.BraleDor.sdk_android.helpers.DatabaseHelper;
import com.android.volley.Request;

import java.util.Map;

import org.json.JSONObject;

public class QuickLoginAPI extends BaseAPI {
    private final String TAG = getClass().getSimpleName();
    MessageResponseListener _listener = null;

    public QuickLoginAPI(Context context) {
        super(context);
        url = "api/game/quicklogin";
        Method = Request.Method.GET;
        
        // Failures reading stored credentials are logged and swallowed, leaving whatever params
        // were put before the failure.
        try {
            // Lấy thông tin user từ database
            int _userId = DatabaseHelper.getInstance().getUserId();
            String _accessToken = DatabaseHelper.getInstance().getAccessToken();
            
            // Thêm các parameters cần thiết
            APIParams.put("uid", String.valueOf(_userId));
            APIParams.put("access_token", _accessToken);
            
            Log.d(TAG, "QuickLogin API initialized with uid: " + _userId);
            
        } catch (Exception ex) {
            Log.e(TAG, "Error initializing QuickLoginAPI: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    public void setListener(MessageResponseListener listener) {
        _listener = listener;
    }

    @Override
    public void onSuccess(String response, JSONObject msg) {
        Log.d(TAG, "QuickLogin Success Response: " + response);
        try {
            // optString keeps a reply without msg from throwing, so the catch below is reached
            // only by exceptions thrown from the listener.
            String message = msg.optString("msg", "Login successful");
            
            if (_listener != null) {
                _listener.onSuccess(message);
            }

        } catch (Exception e) {
            Log.e(TAG, "Error parsing success response: " + e.getMessage());
            e.printStackTrace();
            if (_listener != null) {
                _listener.onError("Error processing login");
            }
        }
    }

    @Override
    public void onError(int statusCode, JSONObject msg) {
        Log.e(TAG, "QuickLogin Error Response (statusCode: " + statusCode + "): " + msg.toString());
        
        try {
            // Same fallback as onSuccess; the status code is only logged, so a 401 and a 500 look
            // alike to the listener.
            String message = msg.optString("msg", "Quick login failed");
            
            if (_listener != null) {
                _listener.onError(message);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error parsing error response: " + e.getMessage());
            e.printStackTrace();
            if (_listener != null) {
                _listener.onError("Unknown error occurred");
            }
        }
    }

    // Builds the request URL with the parameters as a query string
    public String getFullUrl() {
        // putBundleId runs first so that anything it adds to APIParams appears in the query
        // string.
        putBundleId();
        StringBuilder builder = new StringBuilder(quickBase());
        builder.append(url);
        
        // Thêm query parameters vào URL nếu có
        if (!APIParams.isEmpty()) {
            // Example: with uid 42 and access_token abc the result is quickBase() followed by
            // api/game/quicklogin?uid=42&access_token=abc. Keys follow APIParams' iteration order
            // and values are appended exactly as stored. With no params, no ? is added.
            builder.append("?");
            boolean first = true;
            for (Map.Entry<String, String> entry : APIParams.entrySet()) {
                if (!first) {
                    builder.append("&");
                }
                builder.append(entry.getKey()).append("=").append(entry.getValue());
                first = false;
            }
        }
        
        return builder.toString();
    }
}
