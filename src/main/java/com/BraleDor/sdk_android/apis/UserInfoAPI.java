/*
 * Fetches the signed-in user's profile with a POST carrying the stored access token and the device
 * identifiers from GameSDK. BaseAPI sends the request and calls onSuccess or onError. A valid
 * profile is first saved through DatabaseHelper.setUserInfo and then handed to the listener set by
 * setListener. Failures reach the listener only as the server message.
 */
package com.BraleDor.sdk_android.apis;

import android.content.Context;
import android.util.Log;

import com.BraleDor.sdk_android.GameSDK;
import com.BraleDor.sdk_android.apis.core.BaseAPI;
import com.BraleDor.sdk_android.apis.listener.UserInformationResponseListener;
import com.BraleDor.sdk_android.helpers.DatabaseHelper;
import com.BraleDor.sdk_android.models.UserInfo;
import com.android.volley.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoAPI  extends BaseAPI{
    private final String TAG = this.getClass().getSimpleName();
    UserInformationResponseListener _listener = null;

    public UserInfoAPI(Context context)
    {
        super(context);
        url = "api/users";
        Method = Request.Method.POST;
        try {
            // The token is read once, when the object is built. If the stored token changes
            // afterwards, this request still sends the one read here.
            String accessToken = DatabaseHelper.getInstance().getAccessToken();
            String firebase_id = GameSDK.getInstance().FirebaseID;
            String gaid = GameSDK.getInstance().GAID;
            String fcmToken = GameSDK.getInstance().FCMTOKEN;
            APIParams.put("access_token", accessToken);
            APIParams.put("client_id", "YG");
            APIParams.put("app_instance_id", firebase_id);
            // The fcm and gaid fields are optional and are left out when null or empty, while
            // app_instance_id is always put.
            if(fcmToken != null && !fcmToken.isEmpty()){
                APIParams.put("fcm", fcmToken);
            }

            if(gaid!= null && !gaid.isEmpty())
            {
                APIParams.put("gaid", gaid);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void setListener(UserInformationResponseListener listener)
    {
        _listener = listener;
    }


    @Override
    public void onSuccess(String result, JSONObject response) {
        Log.d(TAG, result);
        try {

            int code = response.getInt("code");
            String message = response.getString("message");
            int status = response.getInt("status");
            // Both status 200 and code 1 are needed. Otherwise the server message goes to the
            // listener's onError.
            if(status == 200&&code == 1)
            {
                JSONObject data = response.getJSONObject("data");
                int userID = data.getInt("user_id");
                String username = data.getString("username");
                // optString returns an empty string when email is absent. By contrast, user_id,
                // username and next_id are required, and if any is missing the code lands in the
                // catch with no callback.
                String email = data.optString("email");
                String phone = data.optString("phone");
                boolean next_id = data.getBoolean("next_id");

                UserInfo userInfo = new UserInfo(userID, username, email, next_id);
                // The profile is saved before the listener call, so anything the listener reads
                // back from DatabaseHelper already sees it.
                DatabaseHelper.getInstance().setUserInfo(userInfo);
                _listener.onSuccess(userInfo);
            }
            else {
                _listener.onError(message);
            }
        }
        catch (Exception ex)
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
