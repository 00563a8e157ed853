/*
 * Asks the server for the signed-in user's coin balance by posting the stored uid and access
 * token, and hands the rfcoin value from the reply, as a long, to a CoinResponseListener. Replies
 * without rfcoin, or with one that cannot be read as a number, go to the listener's onError
 * instead.
 */
package com.BraleDor.sdk_android.apis;

import android.content.Context;
import android.util.Log;

import com.BraleDor.sdk_android.apis.core.BaseAPI;
import com.BraleDor.sdk_android.apis.listener.CoinResponseListener;
import com.BraleDor.sdk_android.helpers.DatabaseHelper;
import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCoinAPI extends BaseAPI {
    private final String TAG = getClass().getSimpleName();
    /**
     * Optional; each callback checks it for null, so without a listener the result is only logged.
     */
    private CoinResponseListener listener = null;

    public GetCoinAPI(Context context) {
        super(context);
        url = "api/getcoin";
        Method = Request.Method.POST;

        // Lấy thông tin user từ database
        int userId = DatabaseHelper.getInstance().getUserId();
        String accessToken = DatabaseHelper.getInstance().getAccessToken();

        // Thêm các parameters cần thiết
        APIParams.put("uid", String.valueOf(userId));
        APIParams.put("access_token", accessToken);

        Log.d(TAG, "GetCoinAPI initialized with uid: " + userId);
    }

    public void setListener(CoinResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(String response, JSONObject msg) {
        Log.d(TAG, "GetCoin Success: " + response);
        try {
            if (msg.has("rfcoin")) {
                // getLong also accepts a numeric string, so "150" yields 150; a value such as
                // "abc" throws and is reported through onError.
                long rfCoin = msg.getLong("rfcoin");
                Log.d(TAG, "RF Coin amount: " + rfCoin);
                
                if (listener != null) {
                    listener.onSuccess(rfCoin);
                }
            } else {
                Log.e(TAG, "Response does not contain rfcoin field");
                if (listener != null) {
                    listener.onError("Response does not contain rfcoin field");
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing coin response: " + e.getMessage());
            if (listener != null) {
                listener.onError("Error parsing response: " + e.getMessage());
            }
        }
    }

    @Override
    public void onError(int statusCode, JSONObject msg) {
        Log.e(TAG, "GetCoin Error: " + msg.toString());
        try {
            // The message field wins over error; with neither, the listener gets "Unknown error".
            // If reading fails, the catch below reports the HTTP status instead, e.g. "Network
            // error occurred (Status: 500)".
            String errorMessage = "Unknown error";
            if (msg.has("message")) {
                errorMessage = msg.getString("message");
            } else if (msg.has("error")) {
                errorMessage = msg.getString("error");
            }
            
            Log.e(TAG, "Error message: " + errorMessage);
            if (listener != null) {
                listener.onError(errorMessage);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing error response: " + e.getMessage());
            if (listener != null) {
                listener.onError("Network error occurred (Status: " + statusCode + ")");
            }
        }
    }
}
