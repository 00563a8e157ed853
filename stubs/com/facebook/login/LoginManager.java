// Stand-in for the Facebook SDK's com.facebook.login.LoginManager.
//
// logInWithReadPermissions starts the login screen for a result with request code 64206 (an
// Intent with action "com.facebook.LOGIN" and the permissions in the extra "permissions"). Its
// result reaches the registered FacebookCallback through CallbackManager.onActivityResult:
//   RESULT_OK with the extra "access_token" (and optionally "user_id"; when absent it is made
//     from the token) -> onSuccess(LoginResult), and that token becomes the current AccessToken;
//   RESULT_CANCELED -> onCancel();
//   anything else, or RESULT_OK without "access_token" -> onError.
// A test or the start builds the result, e.g. new Intent().putExtra("access_token", "EAAB-ann").
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    private static final int LOGIN_REQUEST_CODE = 64206;
    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent("com.facebook.LOGIN")
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, (resultCode, data) -> {
            String token = data != null ? data.getStringExtra("access_token") : null;
            if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else if (resultCode != Activity.RESULT_OK || token == null || token.isEmpty()) {
                callback.onError(new FacebookException("Login failed: result " + resultCode + " without an access token"));
            } else {
                String userId = data.getStringExtra("user_id");
                if (userId == null || userId.isEmpty()) {
                    // Without a "user_id" extra, the id is the token's hash made non-negative plus
                    // 10^14, so the same token always gives the same id; the SDK gets the id from
                    // Facebook.
                    userId = Long.toString(Math.abs((long) token.hashCode()) + 100000000000000L);
                }
                AccessToken accessToken = new AccessToken(token, userId);
                AccessToken.setCurrentAccessToken(accessToken);
                System.out.println("[Facebook] login user " + userId);
                callback.onSuccess(new LoginResult(accessToken));
            }
            return true;
        });
    }

    public void logOut() {
        // Clears only the access token, while the SDK's logOut also clears the current profile and
        // authentication token.
        AccessToken.setCurrentAccessToken(null);
    }
}
