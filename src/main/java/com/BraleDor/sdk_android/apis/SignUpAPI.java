/*
 * Registers an account, or signs in an existing one, through a signed POST and stores the tokens
 * it returns. The constructor records the login type, builds APIParams from the form fields and
 * from GameSDK device identifiers, then signs them. BaseAPI delivers the reply to onSuccess or
 * onError, and both forward to the listener set by setListener. On success DatabaseHelper receives
 * the login type, user id and tokens before the listener is told, and the data.newuser flag then
 * chooses between registration and login analytics.
 */
package com.BraleDor.sdk_android.apis;

import android.content.Context;
import android.util.Log;

import com.BraleDor.sdk_android.GameSDK;
import com.BraleDor.sdk_android.apis.core.BaseAPI;
import com.BraleDor.sdk_android.apis.listener.LoginResponseListener;
import com.BraleDor.sdk_android.helpers.DatabaseHelper;
import com.BraleDor.sdk_android.models.UserLogin;
import com.BraleDor.sdk_android.models.enums.LoginType;
import com.android.volley.Request;
import com.tiktok.TikTokBusinessSdk;
import com.tiktok.appevents.base.EventName;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpAPI extends BaseAPI{
    private final String TAG = this.getClass().getSimpleName();
    LoginResponseListener _listener = null;
    /**
     * Kept from the constructor so that onSuccess saves and reports the same type that was sent as
     * source.
     */
    LoginType _loginType;

    public SignUpAPI(Context context, String userName, String password, String repeatPassword, LoginType type, String sourceId, String email)
    {
        super(context);
        url = "api/users/register";
        Method = Request.Method.POST;
        _loginType= type;
        try {

            // Locale.ROOT makes the lowercasing the same whatever the device language, so
            // "NewUser" is always sent as "newuser". The password and confirm_password are sent
            // exactly as typed.
            String loweruserName = userName.toLowerCase(Locale.ROOT);
            String firebase_id = GameSDK.getInstance().FirebaseID;
            String gaid = GameSDK.getInstance().GAID;
            String fcmToken = GameSDK.getInstance().FCMTOKEN;

            APIParams.put("client_id", "YG");
            APIParams.put("username", loweruserName);
            APIParams.put("password", password);
            APIParams.put("email", email);
            // The source field carries the enum's toString, which is the same type that
            // setLoginType stores later.
            APIParams.put("source", type.toString());
            APIParams.put("confirm_password", repeatPassword);
            APIParams.put("app_instance_id", firebase_id);
            if(fcmToken != null && !fcmToken.isEmpty()){
                APIParams.put("fcm", fcmToken);
            }
            if(gaid!= null && !gaid.isEmpty())
            {
                APIParams.put("gaid", gaid);
            }

            // An empty sourceId leaves source_id out. A null sourceId throws here, and the catch
            // leaves the request unsigned.
            if(!sourceId.isEmpty())
            {
                APIParams.put("source_id", sourceId);
            }

            // Signing comes after every other put, so the map passed to sign holds all the fields.
            APIParams.put("signature", sign(APIParams));
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void setListener(LoginResponseListener listener)
    {
        _listener = listener;
    }

    @Override
    public void onSuccess(String result, JSONObject response) {
        // The response carries the new tokens, so its body is not logged
        Log.d(TAG, "Sign-up response received");
        try {

            int code = response.getInt("code");
            int newuser = response.optInt("newuser");
            String message = response.getString("message");
            int status = response.getInt("status");
            // Success needs status 200 and code 1 together. Any other combination passes the
            // server message to the listener's onError.
            if(status == 200&&code == 1)
            {
                JSONObject data = response.getJSONObject("data");
                int userID = data.getInt("user_id");
                String access_token = data.getString("access_token");
                String refresh_token = data.getString("refresh_token");
                DatabaseHelper.getInstance().setLoginType(_loginType);
                DatabaseHelper.getInstance().setUserId(userID);
                DatabaseHelper.getInstance().setAccessToken(access_token);
                DatabaseHelper.getInstance().setRefreshToken(refresh_token);
                String userName = data.getString("user_name");
                UserLogin newLogin = new UserLogin(userID,  access_token, userName);
                _listener.onSuccess(newLogin);
                // The flag is read from the data object, not from the top level. Only newuser
                // equal to 1 counts as a registration, so a missing flag or a 0 is reported as a
                // login. The user is identified to TikTok in both branches.
                if(data.has("newuser") && data.getInt("newuser") == 1)
                {
                    GameSDK.getInstance().identifyUserToTikTok(String.valueOf(newLogin.getUserId()), newLogin.getUserName(), "", "");
                    GameSDK.getInstance().trackEventReg("{\"event\":\"complete_registration\"}", userID, _loginType);
                    TikTokBusinessSdk.trackTTEvent(EventName.REGISTRATION);
                }
                else {
                    GameSDK.getInstance().identifyUserToTikTok(String.valueOf(newLogin.getUserId()), newLogin.getUserName(), "", "");
                    GameSDK.getInstance().trackEventReg("{\"event\":\"login\"}", userID, _loginType);
                    TikTokBusinessSdk.trackTTEvent(EventName.LOGIN);
                }
            }
            else {
                _listener.onError(message);
            }

        }
        catch (Exception ex)
        {
            // A missing required field such as data.user_name ends here with no listener call,
            // even though the tokens above were already stored.
            ex.printStackTrace();
        }
    }

    @Override
    public void onError(int statusCode, JSONObject response) {
        Log.e(TAG, response.toString());
        try {
            // Only the message is forwarded and statusCode is ignored. A body without a message
            // leaves the listener uninformed.
            String message = response.getString("message");
            _listener.onError(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
