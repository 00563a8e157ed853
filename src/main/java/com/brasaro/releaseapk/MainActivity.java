/*
 * Hosts the Unity player and connects it to a game SDK and to the device gallery. Public entry
 * points log their own names and forward login, payment and role-tracking requests to the shared
 * GameSDK, while AuthCallback results go back to Unity through sendCallBack. onCreate sets up the
 * SDK, starts a version check and then starts a main-looper poller. Each time the poller runs, it
 * scans the app's external files directory for new or changed images, copies them to the gallery
 * or wraps them in a FileProvider URI, and posts a share notification. mSeenMtimes holds the
 * poller's state between the startup snapshot and each later scan.
 */
package com.brasaro.releaseapk;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.BraleDor.sdk_android.AuthCallback;
import com.BraleDor.sdk_android.GameSDK;
import com.BraleDor.sdk_android.apis.GamePaymentAPI;
import com.BraleDor.sdk_android.apis.VersionCheckAPI;
import com.BraleDor.sdk_android.apis.listener.MessageResponseListener;
import com.BraleDor.sdk_android.apis.listener.VersionCheckListener;
import com.BraleDor.sdk_android.dialogs.OkamiAlertDialog;
import com.BraleDor.sdk_android.models.UserLogin;
import com.BraleDor.sdk_android.services.AccountListenerService;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity implements AuthCallback 
{
    private static final String SUBJECT = "MainActivity";
    private static final String SUBJECT_SDK = SUBJECT + ".sdkCall";
    /**
     * Log tag used by every debug and error line in the SDK bridge and payment code; the
     * screenshot code logs under its own tag instead.
     */
    private static final String TAG = "OkamiDebug";

    /**
     * Assigned in onCreate. The lifecycle overrides check it for null, but sdkLogin, the
     * role-tracking methods and the auth callbacks use it directly, so they rely on onCreate
     * having run first.
     */
    public static GameSDK SDK;

    /**
     * Created in startScreenshotObserver on the main looper and cleared in onDestroy, so every
     * poll runs on the UI thread.
     */
    private Handler mScreenshotPoller;

    /**
     * Delay between two scans of the directory, so a new image is reported about 1.5 s after it
     * appears at the latest, plus the time the scan takes.
     */
    private static final long POLL_INTERVAL_MS = 1500;
    /**
     * Maps a bare file name to the last-modified time last accepted for it. Keys are names rather
     * than paths because only one directory is scanned. It is read and written only on the main
     * thread.
     */
    private final HashMap<String, Long> mSeenMtimes = new HashMap<>();

    /**
     * Name of the Unity scene object that receives every UnitySendMessage call from sendCallBack,
     * so a scene object with exactly this name must exist for callbacks to arrive.
     */
    public static final String CALLBACK_GAME_OBJECT_NAME = "(sdk_callback)";

    private String uid = "";

    private void logMethodName() {
        Log.d(TAG, "Method: " + new Exception().getStackTrace()[0].getMethodName());
    }

    public boolean initCallbackStartGame()
    {
        // Stack trace element 0 is the frame that built the Exception, which is the enclosing
        // method, so the log names the method it sits in. The method always reports false.
        Log.d(TAG, "Đang chạy method: " + new Exception().getStackTrace()[0].getMethodName());
        return false;
    }

    //#region Eoms
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // SDK is assigned before the listener is registered and before init, because the callbacks
        // that init may trigger read the static SDK.
        SDK = GameSDK.getInstance();
        AccountListenerService.getInstance().setAuthListener(this);
        SDK.init(this);
        // The version check is only started here; its result comes back later through the listener
        // set in checkAppVersion.
        checkAppVersion();

        // Started last, after the SDK calls, so the initial snapshot is taken once the activity is
        // otherwise set up.
        startScreenshotObserver();
    }


    public void sdkExit() {
        // Only logs; no SDK exit call is made.
        Log.d(TAG, "Đang chạy method: " + new Exception().getStackTrace()[0].getMethodName());
    }

    // Records the current images in the app's external files directory, then polls it for new or changed ones
    private void startScreenshotObserver() {
        // getExternalFilesDir(null) is the app-specific external directory. It is created if
        // missing so that listFiles can return an empty array instead of null.
        final File dir = new File(getExternalFilesDir(null).getAbsolutePath());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Records the images that already exist before polling begins. Without this, every
        // existing image would look unseen on the first poll and trigger a notification.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (isScreenshotFile(file)) {
                    mSeenMtimes.put(file.getName(), file.lastModified());
                }
            }
        }

        // The runnable reposts itself after each scan. It is posted at once, so the first scan
        // runs on the next loop pass and the later ones run every POLL_INTERVAL_MS until onDestroy
        // removes it.
        mScreenshotPoller = new Handler(Looper.getMainLooper());
        mScreenshotPoller.post(new Runnable() {
            @Override
            public void run() {
                pollScreenshots(dir);
                mScreenshotPoller.postDelayed(this, POLL_INTERVAL_MS);
            }
        });
        Log.i("PHOTO_SAVE", "Polling " + dir.getAbsolutePath()
                + " every " + POLL_INTERVAL_MS + "ms");
    }

    /**
     * Null entries and directories are rejected. The extension test is case-insensitive, so
     * "A.PNG" and "b.jpeg" match, while "c.webp" or a file with no extension do not.
     */
    private static boolean isScreenshotFile(File f) {
        if (f == null || !f.isFile()) {
            return false;
        }
        String n = f.getName().toLowerCase();
        return n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png");
    }

    private void pollScreenshots(File dir) {
        // listFiles returns null when the directory is missing or unreadable; that scan is then
        // skipped and the next one tries again.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (!isScreenshotFile(f)) {
                continue;
            }
            long mtime = f.lastModified();
            Long seen = mSeenMtimes.get(f.getName());
            // A file is new when no time is stored for its name. It counts as changed only when
            // its mtime is strictly later. For example, with 1000 stored, an mtime of 1000 is
            // skipped and 1500 passes. A renamed file counts as new.
            if (seen != null && mtime <= seen) {
                continue;
            }
            // The time is stored before the size check. So a file first seen empty is skipped and
            // is reported later only if a write moves its mtime past the stored value.
            mSeenMtimes.put(f.getName(), mtime);
            if (f.length() <= 0) {
                continue;
            }
            Log.i("PHOTO_SAVE", "Detected: " + f.getName() + " (" + f.length() + " bytes)");
            // Each new or changed non-empty image triggers its own gallery copy and notification.
            handleScreenshotSaved(f);
        }
    }

    private void handleScreenshotSaved(final File src) {
        // pollScreenshots already runs on the main looper, so runOnUiThread runs this body at once
        // instead of queuing it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Uri uri = null;
                // On API 29 and later the image is first copied into MediaStore. If that fails, or
                // on older versions, a FileProvider URI for the original file is used. If both
                // give null, no notification is posted.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    uri = copyToGallery(src);
                }
                if (uri == null) {
                    uri = fileProviderUri(src);
                }
                if (uri != null) {
                    postShareNotification(uri);
                }
            }
        });
    }

    private Uri fileProviderUri(File src) {
        try {
            // The authority must match a FileProvider declared with a path that covers the app's
            // external files directory. Otherwise getUriForFile throws, which is logged here and
            // turned into null.
            return FileProvider.getUriForFile(this,
                    getPackageName() + ".screenshotprovider", src);
        } catch (Exception e) {
            Log.e("PHOTO_SAVE", "fileProviderUri failed", e);
            return null;
        }
    }

    private Uri copyToGallery(File src) {
        try {
            // Display name comes from the current time in ms, e.g. snapshot_123456.jpg, under
            // Pictures/snapshot. The source bytes are copied unchanged, with no re-encoding, so a
            // PNG keeps the .png name and type.
            boolean png = src.getName().toLowerCase().endsWith(".png");
            String fileName = "snapshot_" + System.currentTimeMillis() + (png ? ".png" : ".jpg");
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            cv.put(MediaStore.Images.Media.MIME_TYPE, png ? "image/png" : "image/jpeg");
            // RELATIVE_PATH only exists from API 29, which is why handleScreenshotSaved calls this
            // method only on those versions.
            cv.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/snapshot");
            // Inserting the row returns a content URI to write into. A null result means the row
            // was not created, so nothing is copied.
            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            if (uri == null) {
                return null;
            }
            // Both streams are closed by try-with-resources, even when the copy throws. The
            // exception then reaches the outer catch, and null is returned.
            try (FileInputStream in = new FileInputStream(src);
                 OutputStream out = getContentResolver().openOutputStream(uri)) {
                if (out == null) {
                    return null;
                }
                byte[] buf = new byte[16384];
                int n;
                // read returns -1 at end of file, which ends the loop. Each chunk of up to 16384
                // bytes is written with its real length n, so a short last chunk is not padded.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
            Log.i("PHOTO_SAVE", "Mirrored to gallery: " + uri);
            return uri;
        } catch (Exception e) {
            Log.e("PHOTO_SAVE", "copyToGallery failed", e);
            return null;
        }
    }

    private void postShareNotification(Uri uri) {
        try {
            NotificationManager nm = (NotificationManager)
                    getSystemService(NOTIFICATION_SERVICE);
            // Notification channels exist from API 26. Creating the same "screenshot" channel id
            // again on each call does not duplicate it, and the builder below posts to that id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                        "screenshot", "Screenshots", NotificationManager.IMPORTANCE_DEFAULT);
                nm.createNotificationChannel(channel);
            }

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/jpeg");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            // The read grant lets the app chosen from the chooser open the content or FileProvider
            // URI without its own storage permission.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Masking with 0x7fffffff clears the sign bit, so the id built from the current time
            // is always non-negative.
            int id = (int) (System.currentTimeMillis() & 0x7fffffff);
            // Android 12 and later reject a PendingIntent without an explicit mutability flag;
            // FLAG_IMMUTABLE satisfies that. The request code is the notification's id, so each
            // notification keeps its own PendingIntent and image.
            PendingIntent pi = PendingIntent.getActivity(
                    this, id, Intent.createChooser(share, "Share screenshot"),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            Notification n = new NotificationCompat.Builder(this, "screenshot")
                    .setSmallIcon(android.R.drawable.ic_menu_camera)
                    .setContentTitle("Screenshot saved")
                    .setContentText("Tap to share")
                    .setAutoCancel(true)
                    .setContentIntent(pi)
                    .build();
            // auto-cancel removes the notification once tapped.
            nm.notify(id, n);
        } catch (Exception e) {
            // Any failure here is only logged; the copied image stays in the gallery even if no
            // notification is shown.
            Log.e("PHOTO_SAVE", "postShareNotification failed", e);
        }
    }
    //#endregion Eoms

    //#region OkamiSDK
    @Override
    protected void onResume() {
        super.onResume();
        // Each lifecycle override calls super first and then forwards the same event to the SDK,
        // if onCreate has set one.
        if (SDK != null) {
            SDK.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (SDK != null) {
            SDK.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the screenshot polling, so a destroyed activity is not kept and polled on.
        mScreenshotPoller.removeCallbacksAndMessages(null);
        if (SDK != null) {
            SDK.onDestroy();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is passed to the SDK unchanged, so flows started by the SDK, such as login,
        // can receive their results.
        super.onActivityResult(requestCode, resultCode, data);
        if (SDK != null) {
            SDK.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    /**
     * Sends a string message to a method named functionName on the callback object. A null message
     * becomes "", as when onLogoutSuccess and savePhoto call with null.
     */
    public void sendCallBack(String functionName, String message) {
        if (message == null) {
            message = "";
        }
        
        UnityPlayer.UnitySendMessage(CALLBACK_GAME_OBJECT_NAME, functionName, message);
    }

    public String getChannelCode() {
        Log.d(TAG, "Đang chạy method: " + new Exception().getStackTrace()[0].getMethodName());
        // Returns a fixed string constant; no SDK call is involved.
        return ("com.xy.sh.rxgl5471");
    }

    public void SDKShowUAgreement() {
        Log.d(TAG, "Đang chạy method: " + new Exception().getStackTrace()[0].getMethodName());
    }

    /**
     * The JSON is parsed only to fill the confirmation text. The unchanged string goes to
     * callPaymentAPI once the user confirms, so any parse error is caught here and the declared
     * JSONException does not come from parsing. A null or empty argument only shows a toast.
     */
    public void sdkPay(String paymentJson) throws JSONException
    {
        Log.d(TAG, "Đang chạy method: " + new Exception().getStackTrace()[0].getMethodName());

        if (paymentJson != null && !paymentJson.isEmpty()) {
            try {
                // Extract product information for dialog
                JSONObject orderObj = new JSONObject(paymentJson);
                // Missing keys fall back to these defaults. For example, {"payRmb":"6"} shows
                // "Unknown Product" with price 6.
                final String productName = orderObj.optString("productName", "Unknown Product");
                final String payRmb = orderObj.optString("payRmb", "0");
                
                // Show payment confirmation dialog
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The confirm message resource is formatted with the product name and
                        // price as its two arguments.
                        String message = getString(com.BraleDor.sdk_android.R.string.PAYMENT_confirm_message, productName, payRmb);
                        
                            OkamiAlertDialog dialog = new OkamiAlertDialog(MainActivity.this);
                            dialog.title(com.BraleDor.sdk_android.R.string.PAYMENT_confirm_title)
                                .message(message)
                                .positive(com.BraleDor.sdk_android.R.string.CONFIRM, new Runnable() {
                                @Override
                                public void run() {
                                    // User confirmed, proceed with payment
                                    String msg = getString(com.BraleDor.sdk_android.R.string.PAYMENT_processing);
                                    Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
                                    Log.d(TAG, "User confirmed payment, calling API...");
                                    
                                    // Call payment API to get order from server
                                    callPaymentAPI(paymentJson);
                                }
                            })
                                .negative(com.BraleDor.sdk_android.R.string.CANCEL, null) // Just dismiss
                            .show();
                    }
                });
            } catch (org.json.JSONException e) {
                Log.e(TAG, "ERROR parsing JSON in sdkPay!");
                Log.e(TAG, "JSON string: " + paymentJson);
                Log.e(TAG, "Error message: " + e.getMessage());
                e.printStackTrace();
                Toast.makeText(this, "Invalid payment data!", Toast.LENGTH_SHORT).show();
            }
        } else {
            Log.e(TAG, "ERROR: str is null or empty!");
            Toast.makeText(this, "Payment data is empty!", Toast.LENGTH_SHORT).show();
        }
    }

    private void callPaymentAPI(String paymentJson) {
        Log.d(TAG, "Calling GamePaymentAPI with JSON: " + paymentJson);
        
        // The API object is built from the raw payment JSON. No request is sent until Request is
        // called at the end of this method.
        final GamePaymentAPI paymentAPI = new GamePaymentAPI(this, paymentJson);
        
        // An invalid auth state skips the request entirely and opens the SDK login instead, so the
        // user must start the payment again after logging in.
        if (!paymentAPI.isValidAuth()) {
            Log.e(TAG, "Authentication invalid, redirecting to login");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String message = getString(com.BraleDor.sdk_android.R.string.SIGN_IN);
                    Toast.makeText(MainActivity.this, "Please login first!", Toast.LENGTH_LONG).show();
                    SDK.login();
                }
            });
            return;
        }
        
        // The listener is set before Request so that any response reaches it. Each branch switches
        // to the UI thread because it shows toasts or dialogs.
        paymentAPI.setListener(new MessageResponseListener() {
            @Override
            public void onSuccess(final String message) {
                Log.d(TAG, "Payment API Success: " + message);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                });
            }
            
            @Override
            public void onError(final String error) {
                Log.e(TAG, "Payment API Error: " + error);
                
                // Error strings are compared exactly. REQUIRE_LOGIN reopens login,
                // INSUFFICIENT_BALANCE opens the SDK balance dialog, and any other text is shown
                // as a toast.
                if ("REQUIRE_LOGIN".equals(error)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, "Session expired. Please login again!", Toast.LENGTH_LONG).show();
                            SDK.login();
                        }
                    });
                } else if ("INSUFFICIENT_BALANCE".equals(error)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SDK.showInsufficientBalanceDialog();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, error, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
        
        paymentAPI.Request();
    }

    /**
     * Turns the caller's camelCase role JSON into the snake_case record sent to trackEventRole,
     * tagged create_role. serverId becomes "area". Parse errors are caught and only logged.
     */
    public void sdkCreateRole(String roleinfo) throws JSONException, UnsupportedEncodingException
    {
        Log.d(TAG, "Đang chạy method: " + new Exception().getStackTrace()[0].getMethodName());
        Log.d(TAG, "Input JSON: " + roleinfo);

        try {
            JSONObject roleObj = new JSONObject(roleinfo);
            
            // Prepare data for SDK role event tracking
            JSONObject trackData = new JSONObject();
            trackData.put("upload_type", "create_role");

            // optString turns numbers into strings and uses the defaults for missing keys. For
            // example, {"roleName":"A","level":5} gives role_name "A", level "5", vip "0" and
            // empty strings for the rest.
            trackData.put("role_name", roleObj.optString("roleName", ""));
            trackData.put("role_id", roleObj.optString("roleId", ""));
            trackData.put("area", roleObj.optString("serverId", ""));
            trackData.put("server_name", roleObj.optString("serverName", ""));
            trackData.put("level", roleObj.optString("level", "1"));
            trackData.put("vip", roleObj.optString("vipLevel", "0"));
            trackData.put("create_time", roleObj.optString("createTime", ""));

            SDK.trackEventRole(trackData.toString());
            
            Log.d(TAG, "Tracked create_role event: " + trackData.toString());
            
        } catch (JSONException e) {
            Log.e(TAG, "Sdk create role error, jsonStr = " + roleinfo);
            Log.e(TAG, "Sdk create role error, error = " + e.getMessage());
        }
    }

    public void sdkLogin() {
        Log.d(TAG, "Đang chạy method: " + new Exception().getStackTrace()[0].getMethodName());
        // Like every method that uses SDK without a null check, this requires onCreate to have
        // run.
        SDK.login();
    }

    public void sdkLogout() {
        Log.d(TAG, "Đang chạy method: " + new Exception().getStackTrace()[0].getMethodName());
        // Calls the SDK's showInfo rather than a logout method; onLogoutSuccess is the callback
        // that tells Unity about a logout.
        SDK.showInfo();
    }

    public void sdkEnterGame(String roleInfo) throws JSONException {
        // Only logs; the role info is not read.
        Log.d(TAG, "Đang chạy method: " + new Exception().getStackTrace()[0].getMethodName());
    }

    public void sdkPlayLog(String playLog) throws JSONException, UnsupportedEncodingException {
        Log.d(TAG, "Đang chạy method: " + new Exception().getStackTrace()[0].getMethodName());
    }

    /**
     * Same mapping and defaults as sdkCreateRole, tagged level_achieved. The level is read from
     * the "level" key.
     */
    public void sdkRoleLevelUp(String strLevelInfo) throws JSONException, NumberFormatException {
        Log.d(TAG, "Đang chạy method: " + new Exception().getStackTrace()[0].getMethodName());
        Log.d(TAG, "Input JSON: " + strLevelInfo);

        try {
            JSONObject levelObj = new JSONObject(strLevelInfo);
            
            // Prepare data for SDK role event tracking
            JSONObject trackData = new JSONObject();
            trackData.put("upload_type", "level_achieved");
            trackData.put("role_name", levelObj.optString("roleName", ""));
            trackData.put("role_id", levelObj.optString("roleId", ""));
            trackData.put("area", levelObj.optString("serverId", ""));
            trackData.put("server_name", levelObj.optString("serverName", ""));
            trackData.put("level", levelObj.optString("level", "1"));
            trackData.put("vip", levelObj.optString("vipLevel", "0"));
            trackData.put("create_time", levelObj.optString("createTime", ""));

            SDK.trackEventRole(trackData.toString());

            Log.d(TAG, "Tracked level_achieved event: " + trackData.toString());
            
        } catch (JSONException e) {
            Log.e(TAG, "Sdk role level up error, jsonStr = " + strLevelInfo);
            Log.e(TAG, "Sdk role level up error, error = " + e.getMessage());
        }
    }

    public void showFloatBall() {
        Log.d(TAG, "Đang chạy method: " + new Exception().getStackTrace()[0].getMethodName());
    }

    /**
     * Same mapping as sdkCreateRole, tagged game_tutorial. The parameter carries role data despite
     * its name.
     */
    public void sdkGameTutorial(String strLevelInfo) throws JSONException, UnsupportedEncodingException {
        Log.d(TAG, "Đang chạy method: " + new Exception().getStackTrace()[0].getMethodName());
        Log.d(TAG, "Input JSON: " + strLevelInfo);

        try {
            JSONObject tutorialObj = new JSONObject(strLevelInfo);
            
            // Prepare data for SDK role event tracking
            JSONObject trackData = new JSONObject();
            trackData.put("upload_type", "game_tutorial");
            trackData.put("role_name", tutorialObj.optString("roleName", ""));
            trackData.put("role_id", tutorialObj.optString("roleId", ""));
            trackData.put("area", tutorialObj.optString("serverId", ""));
            trackData.put("server_name", tutorialObj.optString("serverName", ""));
            trackData.put("level", tutorialObj.optString("level", "1"));
            trackData.put("vip", tutorialObj.optString("vipLevel", "0"));
            trackData.put("create_time", tutorialObj.optString("createTime", ""));

            SDK.trackEventRole(trackData.toString());

            Log.d(TAG, "Tracked game_tutorial event: " + trackData.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Sdk game tutorial error, jsonStr = " + strLevelInfo);
            Log.e(TAG, "Sdk game tutorial error, error = " + e.getMessage());
        }
    }

    public void showAccountCenter() {
        Log.d(TAG, "Đang chạy method: " + new Exception().getStackTrace()[0].getMethodName());
    }

    @Override
    public void onDeleteAccountSuccess() {
    }

    /**
     * Unlike the other tracking methods, the level is read from "roleLevel", not "level". The
     * record also carries gid, balance, role_sum, party_name, power, level_time and op_type, with
     * "0" defaults for the numeric ones.
     */
    public void sdkRoleInfoUpdate(String str) {
        Log.d(TAG, "Đang chạy method: " + new Exception().getStackTrace()[0].getMethodName());
        Log.d(TAG, "Input JSON: " + str);

        try {
            JSONObject roleObj = new JSONObject(str);
            
            // Prepare data for SDK role event tracking
            JSONObject trackData = new JSONObject();
            trackData.put("upload_type", "role_info_update");
            trackData.put("role_name", roleObj.optString("roleName", ""));
            trackData.put("role_id", roleObj.optString("roleId", ""));
            trackData.put("area", roleObj.optString("serverId", ""));
            trackData.put("server_name", roleObj.optString("serverName", ""));
            trackData.put("level", roleObj.optString("roleLevel", "1"));
            trackData.put("vip", roleObj.optString("vipLevel", "0"));
            trackData.put("gid", roleObj.optString("gid", ""));
            trackData.put("balance", roleObj.optString("balance", "0"));
            trackData.put("role_sum", roleObj.optString("roleSum", "0"));
            trackData.put("party_name", roleObj.optString("partyName", ""));
            trackData.put("power", roleObj.optString("power", "0"));
            trackData.put("level_time", roleObj.optString("levelTime", ""));
            trackData.put("create_time", roleObj.optString("createTime", ""));
            trackData.put("op_type", roleObj.optString("opType", ""));

            SDK.trackEventRole(trackData.toString());
            
            Log.d(TAG, "Tracked role_info_update event: " + trackData.toString());
            
        } catch (JSONException e) {
            Log.e(TAG, "Sdk role info update error, jsonStr = " + str);
            Log.e(TAG, "Sdk role info update error, error = " + e.getMessage());
        }
    }

    /**
     * Replies to Unity through SetSDKOpType with "0" instead of returning a value, so the caller
     * gets the flag asynchronously.
     */
    public void GetAArFlag() {
        Log.d(TAG, "Đang chạy method: " + new Exception().getStackTrace()[0].getMethodName());
        sendCallBack("SetSDKOpType", "0");
    }
    //#endregion OkamiSDK

    //#region AuthCallback
    @Override
    public void onPaymentInit(String message) {
    }

    
    @Override
    public void onLoginSuccess(UserLogin data) {
        // Status 0 goes with a record in which the user id, as a string, fills verify_id, uid and
        // nick_name, and the access token fills the six token-style fields the receiver may read.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("status", 0);
            jsonObject.put("verify_id", String.valueOf(data.getUserId()));
            jsonObject.put("uid", String.valueOf(data.getUserId()));
            jsonObject.put("nick_name", String.valueOf(data.getUserId()));
            jsonObject.put("token", data.getAccessToken());
            jsonObject.put("auto_token", data.getAccessToken());
            jsonObject.put("user_game_token", data.getAccessToken());
            jsonObject.put("password", data.getAccessToken());
            jsonObject.put("game_open_id", data.getAccessToken());
            jsonObject.put("bang_wx", data.getAccessToken());


            // The login data holds the access token, so only the user id is logged
            Log.d(TAG, "Login success, uid: " + data.getUserId());

            // Unity receives the record through OnLoginSuc before the success toast is shown.
            sendCallBack("OnLoginSuc", jsonObject.toString());

            String message = getString(com.BraleDor.sdk_android.R.string.LOGIN_success);

            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

        } catch (JSONException e) {
            Log.e(TAG, "Lỗi tạo JSON: " + e.getMessage());
            e.printStackTrace();
            Toast.makeText(this, "Lỗi xử lý dữ liệu!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onLoginFail(String e) { 
        SDK.login();
        String message = getString(com.BraleDor.sdk_android.R.string.LOGIN_fail);

        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onLogoutSuccess() {
        // Unity's OnLogout method receives "" because sendCallBack replaces the null message.
        sendCallBack("OnLogout", null);

        String message = getString(com.BraleDor.sdk_android.R.string.LOGOUT_success);

        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    // Payment callbacks from the AuthCallback interface
    @Override
    public void onPaymentFail(String msg) {
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("code", 101);
        resultMap.put("result", "ThatBai");
    }

    @Override
    public void onPaymentCompleted(String msg) {
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("code", 100);
        resultMap.put("result", "ThanhCong");
    }
    //#endregion AuthCallback

    public boolean savePhoto(String filePath, String albumName)
    {
        // Unlike copyToGallery, this decodes the file into a Bitmap and encodes it again. It
        // returns true only on the two success paths and also reports success to Unity through
        // OnSavePhotoSuccess.
        Log.d(TAG, "Đang chạy method: " + new Exception().getStackTrace()[0].getMethodName()
                + ", filePath: " + filePath + ", albumName: " + albumName);
        
        try {
            // Check if file path is valid
            if (filePath == null || filePath.isEmpty()) {
                Log.e(TAG, "File path is null or empty");
                return false; // Return false for invalid input
            }
            
            // Load the image from the provided file path
            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
            // BitmapFactory returns null for a missing or undecodable file, so this also covers
            // paths that do not exist.
            if (bitmap == null) {
                Log.e(TAG, "Failed to decode image file: " + filePath);
                return false; // Return false if unable to decode image
            }

            // Determine folder and filename
            String folderName = "GamePhotos"; // Default folder
            String photoName = System.currentTimeMillis() + ".jpg"; // Default filename

            // albumName has two meanings. A name ending in .jpg, .jpeg or .png becomes the file
            // name inside GamePhotos; any other text becomes the folder. For example, "shot.png"
            // gives Pictures/GamePhotos/shot.png as PNG, and "Trip" gives
            // Pictures/Trip/<millis>.jpg as JPEG.
            if (albumName != null && !albumName.isEmpty()) {
                // If albumName contains file extension (.jpg, .jpeg, .png), use it as filename
                if (albumName.toLowerCase().endsWith(".jpg") || 
                    albumName.toLowerCase().endsWith(".jpeg") || 
                    albumName.toLowerCase().endsWith(".png")) {
                    photoName = albumName;
                    Log.d(TAG, "Using albumName as filename: " + albumName);
                } else {
                    // Otherwise use it as folder name
                    folderName = albumName;
                    Log.d(TAG, "Using albumName as folder: " + albumName);
                }
            } else {
                Log.d(TAG, "Using default filename: " + photoName);
            }

            // A .png name gets PNG data; any other name gets JPEG.
            boolean png = photoName.toLowerCase().endsWith(".png");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Use media store for Android 10 (API 29) and above
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, photoName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, png ? "image/png" : "image/jpeg");
                // The folder is created under Pictures by MediaStore itself, so no mkdirs is
                // needed on this path.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + folderName);
                
                Uri imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                // If the insert or openOutputStream returns null, the method falls through to
                // return false with no toast and no callback.
                if (imageUri != null) {
                    try (OutputStream fos = getContentResolver().openOutputStream(imageUri)) {
                        if (fos != null) {
                            // The quality of 90 affects JPEG only, because PNG is lossless and
                            // ignores it.
                            bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, fos);
                            Log.d(TAG, "Photo saved successfully to " + folderName);
                            Toast.makeText(this, "Photo saved to gallery", Toast.LENGTH_SHORT).show();
                            sendCallBack("OnSavePhotoSuccess", null);
                            return true; // Return true if photo is saved successfully
                        }
                    }
                }
            } else {
                // Save the photo to external storage for devices running Android 9 and below
                File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                File albumDir = new File(picturesDir, folderName);
                if (!albumDir.exists()) {
                    // If the folder cannot be created, the FileOutputStream below throws
                    // FileNotFoundException. The IOException catch handles it, shows the failure
                    // toast and returns false.
                    albumDir.mkdirs();
                }

                File imageFile = new File(albumDir, photoName);
                try (FileOutputStream fos = new FileOutputStream(imageFile)) {
                    bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, fos);
                    fos.flush();
                    fos.close();

                    // Add the photo to the gallery
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    mediaScanIntent.setData(Uri.fromFile(imageFile));
                    this.sendBroadcast(mediaScanIntent);
                    
                    Log.d(TAG, "Photo saved successfully to " + imageFile.getAbsolutePath());
                    Toast.makeText(this, "Photo saved to gallery", Toast.LENGTH_SHORT).show();
                    sendCallBack("OnSavePhotoSuccess", null);
                    
                    return true; // Return true if saved successfully
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Error saving photo: " + e.getMessage());
            e.printStackTrace();
            // Only I/O failures show a toast; any other exception is just logged before returning
            // false.
            Toast.makeText(this, "Failed to save photo", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e(TAG, "Unexpected error: " + e.getMessage());
            e.printStackTrace();
        }
        
        return false; // Return false if operation failed
    }

    private void checkAppVersion() {
        Log.d(TAG, "Checking app version...");
        
        // Started from onCreate. The listener is set before Request, so the result always reaches
        // it.
        VersionCheckAPI versionAPI = new VersionCheckAPI(this);
        
        versionAPI.setListener(new VersionCheckListener() {
            @Override
            public void onVersionValid() {
                // A valid version only logs, and the activity goes on as normal.
                Log.d(TAG, "Version is valid. User can login.");
            }
            
            @Override
            public void onVersionInvalid(String message, String downloadUrl, boolean forceUpdate) {
                Log.e(TAG, "Version is invalid!");
                Log.e(TAG, "Message: " + message);
                Log.e(TAG, "Download URL: " + downloadUrl);
                Log.e(TAG, "Force Update: " + forceUpdate);
                
                // The dialog is built on the UI thread whichever thread delivers the callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showUpdateDialog(message, downloadUrl, forceUpdate);
                    }
                });
            }
        });
        
        versionAPI.Request();
    }

    private void showUpdateDialog(String message, final String downloadUrl, boolean forceUpdate) {
        String title = getString(com.BraleDor.sdk_android.R.string.VERSION_CHECK_update_required_title);
        String downloadBtn = getString(com.BraleDor.sdk_android.R.string.VERSION_CHECK_download_apk);
        String laterBtn = getString(com.BraleDor.sdk_android.R.string.VERSION_CHECK_later);
        
        // Use message from API if available
        if (message == null || message.isEmpty()) {
            // An empty or null server message is replaced by the local default text.
            message = getString(com.BraleDor.sdk_android.R.string.VERSION_CHECK_update_required_message);
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        // With a forced update, back and outside touches cannot close the dialog, so the download
        // button is the only way out.
        builder.setCancelable(!forceUpdate); // Không cho phép dismiss nếu force update
        
        builder.setPositiveButton(downloadBtn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The URL is opened only if one was given, but the activity finishes in both
                // cases, so pressing download always closes the game.
                if (downloadUrl != null && !downloadUrl.isEmpty()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                    startActivity(intent);
                }
                finish(); // Đóng activity
            }
        });
        
        // An optional update adds a "later" button that just closes the dialog and leaves the
        // activity running.
        if (!forceUpdate) {
            builder.setNegativeButton(laterBtn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        } else {
            // Force update - chỉ có nút download
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // With a forced update, any dismissal finishes the activity, including the
                    // dismissal after the download button.
                    finish();
                }
            });
        }
        
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
