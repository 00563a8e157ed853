/*
 * Asks the server whether this installed build may sign in, sending the package name and the
 * version read from PackageManager. The constructor fills APIParams once, and BaseAPI posts them
 * and calls onSuccess or onError. onSuccess reports a valid version only when status is 200 and
 * allow_login is true. onError turns the server's update fields into the arguments of
 * onVersionInvalid. Unlike the other API classes, every callback checks the listener for null, so
 * a check run without setListener finishes with no callback.
 */
package com.BraleDor.sdk_android.apis;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.BraleDor.sdk_android.apis.core.BaseAPI;
import com.BraleDor.sdk_android.apis.listener.VersionCheckListener;
import com.android.volley.Request;

import org.json.JSONObject;

public class VersionCheckAPI extends BaseAPI {
    private final String TAG = this.getClass().getSimpleName();
    VersionCheckListener _listener = null;

    public VersionCheckAPI(Context context) {
        super(context);
        url = "api/game/check_version";
        Method = Request.Method.POST;
        try {
            // Get package name and version information
            PackageManager pm = context.getPackageManager();
            // Flags of 0 ask for the basic PackageInfo, which already holds versionCode and
            // versionName.
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            String applicationId = context.getPackageName();
            // versionCode is sent as a decimal string, so build 42 becomes "42".
            String versionCode = String.valueOf(packageInfo.versionCode);
            String versionName = packageInfo.versionName;

            // Set API parameters
            APIParams.put("applicationId", applicationId);
            APIParams.put("versionCode", versionCode);
            APIParams.put("versionName", versionName);
            
            Log.d(TAG, "Version Check API initialized:");
            Log.d(TAG, "  applicationId: " + applicationId);
            Log.d(TAG, "  versionCode: " + versionCode);
            Log.d(TAG, "  versionName: " + versionName);

        } catch (PackageManager.NameNotFoundException e) {
            // When the package lookup fails no fields are put, and the request is still sent with
            // empty parameters.
            Log.e(TAG, "Error getting package info: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void setListener(VersionCheckListener listener) {
        _listener = listener;
    }

    @Override
    public void onSuccess(String result, JSONObject response) {
        // Log SUCCESS response
        Log.d(TAG, "Version Check Success Response: " + result);
        try {
            // Parse success response
            // Example: {"allow_login":true,"status":200}
            int status = response.optInt("status", 0);
            // Missing fields fall back to values that fail the check: status becomes 0 and
            // allow_login becomes false.
            boolean allowLogin = response.optBoolean("allow_login", false);
            
            // For example, {"allow_login":true,"status":200} gives onVersionValid. {"status":200}
            // and {"allow_login":false,"status":200} both give onVersionInvalid with forceUpdate
            // false.
            if (status == 200 && allowLogin) {
                // Version is valid
                if (_listener != null) {
                    _listener.onVersionValid();
                }
            } else {
                // Unexpected success response format
                if (_listener != null) {
                    // No download URL is passed here, and forceUpdate is false, whereas the
                    // fallbacks in onError pass true.
                    _listener.onVersionInvalid("Unknown error", "", false);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error parsing success response: " + e.getMessage());
            e.printStackTrace();
            if (_listener != null) {
                // A parse failure on this path also passes forceUpdate false.
                _listener.onVersionInvalid("Error parsing response", "", false);
            }
        }
    }

    @Override
    public void onError(int statusCode, JSONObject response) {
        // Log ERROR response
        // Example: {
        //   "status": "version_mismatch",
        //   "require_update": true,
        //   "update_message": "Vui lòng cập nhật ứng dụng",
        //   "download_url": "https://...",
        //   "force_update": true
        // }
        Log.e(TAG, "Version Check Error Response (statusCode: " + statusCode + "): " + response.toString());
        // Status 0 means no answer at all (timeout, no connection): that is no verdict on the
        // version, so no update dialog closes the game and the player can sign in once online.
        if (statusCode == 0) return;
        
        try {
            // Parse error response fields
            String status = response.optString("status", "");
            // Only require_update chooses the branch below, and a missing flag counts as false.
            // The status value is read as text and used only for logging.
            boolean requireUpdate = response.optBoolean("require_update", false);
            String updateMessage = response.optString("update_message", "Vui lòng cập nhật ứng dụng");
            String downloadUrl = response.optString("download_url", "");
            // A reply that omits force_update is treated as forced. For example,
            // {"require_update":true} yields onVersionInvalid with the default message, an empty
            // URL and true.
            boolean forceUpdate = response.optBoolean("force_update", true);
            
            // Check if version mismatch
            if (requireUpdate) {
                // Log details about version mismatch
                Log.e(TAG, "Version mismatch detected:");
                Log.e(TAG, "  Status: " + status);
                Log.e(TAG, "  Message: " + updateMessage);
                Log.e(TAG, "  Download URL: " + downloadUrl);
                Log.e(TAG, "  Force Update: " + forceUpdate);
                
                // Notify listener about invalid version with detailed info
                if (_listener != null) {
                    _listener.onVersionInvalid(updateMessage, downloadUrl, forceUpdate);
                }
            } else {
                // Fallback for other errors
                String message = response.optString("message", "Không thể kiểm tra version");
                // Any error reply without require_update, such as a plain server error with a
                // message field, is passed on as a forced update with no download URL.
                if (_listener != null) {
                    _listener.onVersionInvalid(message, "", true);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error parsing error response: " + e.getMessage());
            e.printStackTrace();
            if (_listener != null) {
                // A failure while reading the error body also reports forceUpdate true, with no
                // download URL.
                _listener.onVersionInvalid("Unknown error occurred", "", true);
            }
        }
    }
}
