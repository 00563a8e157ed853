/*
 * Wraps sign-in, billing, Remote Config and analytics behind one lazily created instance that an
 * Activity sets up through init. init stores that Activity as the shared context, starts Firebase,
 * Facebook, Google sign-in and billing, and begins a Remote Config fetch whose completion starts
 * TikTok and Adjust. The track methods parse a JSON string for the event name and pass it to
 * Firebase with the Facebook logger, TikTok and Adjust as each method chooses, adding device id
 * and country code. Login, info and top-up flows run on the stored Activity's UI thread using the
 * token and user id held by DatabaseHelper.
 */
package com.BraleDor.sdk_android;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.BraleDor.sdk_android.apis.QuickLoginAPI;
import com.BraleDor.sdk_android.apis.UserInfoAPI;
import com.BraleDor.sdk_android.apis.listener.PaymentResponseListener;
import com.BraleDor.sdk_android.apis.listener.UserInformationResponseListener;
import com.BraleDor.sdk_android.dialogs.LinkAccountWithNextIdDialog;
import com.BraleDor.sdk_android.dialogs.LoadingDialog;
import com.BraleDor.sdk_android.dialogs.LoginDialog;
import com.BraleDor.sdk_android.dialogs.OkamiAlertDialog;
import com.BraleDor.sdk_android.dialogs.TopUpDialog;
import com.BraleDor.sdk_android.dialogs.UserInformationDialog;
import com.BraleDor.sdk_android.helpers.CustomToast;
import com.BraleDor.sdk_android.helpers.DatabaseHelper;
import com.BraleDor.sdk_android.helpers.Utilities;
import com.BraleDor.sdk_android.models.UserInfo;
import com.BraleDor.sdk_android.models.UserLogin;
import com.BraleDor.sdk_android.models.enums.LoginType;
import com.BraleDor.sdk_android.services.AccountListenerService;
import com.BraleDor.sdk_android.services.GooglePlayBillingService;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.tiktok.TikTokBusinessSdk;
import com.tiktok.appevents.base.EventName;
import com.tiktok.appevents.base.TTBaseEvent;
import com.tiktok.appevents.contents.TTContentsEventConstants;
import com.tiktok.appevents.contents.TTPurchaseEvent;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single instance carries all state between calls. Fields are written by init and by
 * asynchronous callbacks, then read by the tracking and UI methods, so values from the
 * asynchronous fetches may still be null just after init returns.
 */
public class GameSDK {
    /**
     * Log tag used by sendFCMTokenToServer. TAG2 below is shared by the FCM token fetch, the
     * dynamic link listener and the event-sending log lines.
     */
    private static final String TAG = "PushNotificationService";
    private static final String TAG2 = "ContentValues";

    /**
     * volatile lets the unlocked first check in getInstance see a fully built object once another
     * thread has published it.
     */
    private static volatile GameSDK instance = null;
    /**
     * Rebuilt by each init from the Activity passed in, so it belongs to the latest Activity.
     */
    LoadingDialog loadingDialog;
    private Context appContext;
    /**
     * Kept on the singleton, which outlives any one Activity, so the notification prompt is asked
     * for at most once per process even when init runs again for a recreated Activity.
     */
    private boolean hasRequestedNotificationPermission = false;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * The latest dialog opened by login or showInfo. onActivityResult forwards results to it only
     * while it is a LoginDialog.
     */
    private Dialog dialog;
    /**
     * Null until the first init. onResume and onDestroy check for that, while payment and the
     * price queries call it directly and so need init to have run.
     */
    private GooglePlayBillingService billingInApp;
    /**
     * Taken from AccountListenerService at each init and checked for null before the login and
     * logout callbacks fire. When it is null, login also skips the welcome toast, tracking and
     * link prompt.
     */
    private AuthCallback authCallback;
    /**
     * Public sign-in handles created by init and used by logout: mAuth and mLoginManager are
     * signed out there, and mGoogleSignInClient is built in googleInitialize.
     */
    public FirebaseAuth mAuth;
    public CallbackManager mCallbackManager;
    public GoogleSignInClient mGoogleSignInClient;
    public LoginManager mLoginManager;

    /**
     * Filled on a background thread by fetchGAID and null until then. Every sender uses
     * Utilities.getDeviceId while it is null, so early events can carry a different device id from
     * later ones.
     */
    public String GAID;
    /**
     * Set by GetID when the Firebase app instance id arrives; a failed fetch keeps the earlier
     * value.
     */
    public String FirebaseID;
    /**
     * Set only by fetchFCMToken; sendFCMTokenToServer fetches a token too but just logs it.
     */
    public String FCMTOKEN;
    /**
     * A Handler built with no Looper argument binds to the thread that first calls getInstance, so
     * the posts in fetchGAID, sendFCMTokenToServer and GetID run there. That thread needs a
     * Looper, such as the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Created in initTrackingFacebookEvent. The Firebase senders log the same bundles to it, so
     * they need init to have run first.
     */
    private AppEventsLogger fbLogger;
    /**
     * Null before init. The Remote Config getters, getTopupProductIds and isWebTopUpEnabled check
     * for that and return their fallbacks.
     */
    private FirebaseRemoteConfig mFirebaseRemoteConfig;

    // Adjust Event Token Mapping
    private java.util.Map<String, String> adjustEventTokens = new java.util.HashMap<>();

    // Default topup product IDs (used when Remote Config is unavailable)
    private static final String[] DEFAULT_TOPUP_PRODUCT_IDS = {
        "coin.usd2",
        "coin.usd5",
        "coin.usd20",
        "coin.usd50",
        "coin.usd100",
        "coin.usd200"
    };

    /**
     * Double-checked locking. The outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from each building one.
     */
    public static GameSDK getInstance() {
        if (instance == null) {
            synchronized (GameSDK.class) {
                if (instance == null) {
                    instance = new GameSDK();
                }
            }
        }

        return instance;
    }

    /**
     * appContext is the Activity passed to the latest call, so a recreated Activity replaces the
     * destroyed one. loadingDialog is rebuilt from the Activity passed each time.
     * handleDynamicLinkIntent casts appContext to Activity, which holds because only an Activity
     * is stored.
     */
    public void init(Activity context) {
        // Stored first because most setup steps below read appContext rather than the parameter.
        appContext = context;

        if(!hasRequestedNotificationPermission){
            requestNotificationPermission(context);
            hasRequestedNotificationPermission = true;
        }

        loadingDialog = new LoadingDialog(context);

        Utilities.setLocal(appContext, Utilities.getLanguageCode());
        // The default Firebase app must exist before the FirebaseAuth, Analytics, Messaging and
        // Remote Config instances are requested below.
        FirebaseApp.initializeApp(appContext);
        // Given the context here. The rest of this class calls the no-argument getInstance(), so
        // those calls come after init.
        DatabaseHelper.getInstance(appContext);

        mAuth = FirebaseAuth.getInstance();
        mLoginManager = LoginManager.getInstance();
        authCallback = AccountListenerService.getInstance().getAuthListener();
        // A repeated init releases the earlier billing service before building one for the new
        // Activity.
        if (billingInApp != null) billingInApp.onDestroy();
        billingInApp = new GooglePlayBillingService(appContext);
        // Order matters here. mFirebaseAnalytics must exist before GetID and the dynamic link
        // listener use it, fbLogger before any Firebase sender, and Remote Config before TikTok
        // and Adjust, which start only inside its fetch callback.
        initTrackingFirebase(appContext);
        initTrackingFacebookEvent(appContext);
        initRemoteConfig(appContext);

        googleInitialize(appContext);
        facebookInitialize(appContext);
        // These four calls are asynchronous. The FCM token, app instance id and GAID land in their
        // fields some time after init returns.
        sendFCMTokenToServer();
        GetID();
        fetchGAID();
        fetchFCMToken();
        // Reads the launching Activity's intent, so campaign parameters are logged for the link
        // that opened this Activity.
        handleDynamicLinkIntent(context);
    }


    /**
     * Sanitize remote config key by replacing non-alphanumeric characters with underscores
     * Remote Config keys only allow letters, numbers, and underscores
     * @param packageName Package name
     * @param suffix Key suffix
     * @return Sanitized key
     */
    private String getValidRemoteConfigKey(String packageName, String suffix) {
        // Example: package com.example.game with suffix tiktok_app_id gives
        // com_example_game_tiktok_app_id. Each character outside letters, digits and underscore
        // becomes one underscore.
        return packageName.replaceAll("[^A-Za-z0-9_]", "_") + "_" + suffix;
    }

    /**
     * Sets a one-hour minimum fetch interval and package-prefixed defaults, then fetches. The
     * defaults answer every read until a fetch activates server values, and they keep answering
     * for any key the server leaves out.
     */
    private void initRemoteConfig(Context context) {
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600) // 1 hour
                .build();
        // The settings and defaults calls return tasks that are not waited on; fetchRemoteConfig
        // starts right after.
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);

        String packageName = context.getPackageName();
        Map<String, Object> defaults = new HashMap<>();
        defaults.put(getValidRemoteConfigKey(packageName, "tiktok_app_id"), "YOUR_TIKTOK_APP_ID");
        defaults.put(getValidRemoteConfigKey(packageName, "adjust_app_token"), "YOUR_ADJUST_APP_TOKEN");
        defaults.put(getValidRemoteConfigKey(packageName, "adjust_environment"), "sandbox");
        defaults.put(getValidRemoteConfigKey(packageName, "adjust_event_tokens"), "{}");
        defaults.put(getValidRemoteConfigKey(packageName, "topup_product_ids"), "[\"coin.usd2\",\"coin.usd5\",\"coin.usd20\",\"coin.usd50\",\"coin.usd100\",\"coin.usd200\"]");
        // Stored as a Boolean. isWebTopUpEnabled reads it with getBoolean, so it stays false
        // unless the server supplies true.
        defaults.put(getValidRemoteConfigKey(packageName, "web_topup_enabled"), false);

        mFirebaseRemoteConfig.setDefaultsAsync(defaults);

        fetchRemoteConfig();
    }

    private void fetchRemoteConfig() {
        // Both branches start TikTok and Adjust, so a failed fetch still starts them with the last
        // activated values or the defaults. Since init calls this each time, a repeated init
        // starts both SDKs again.
        mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // True only when newly fetched values were activated by this call.
                boolean updated = task.getResult();
                Log.d("RemoteConfig", "Config params updated: " + updated);
                initTrackingTikTokSdk(appContext);
                initAdjustSdk(appContext);

            } else {
                Log.e("RemoteConfig", "Fetch failed");
                initTrackingTikTokSdk(appContext);
                initAdjustSdk(appContext);

            }
        });
    }

    private void initTrackingTikTokSdk(Context context) {
        String packageName = context.getPackageName();
        // Reads the package-prefixed key, so before any successful fetch this is the default value
        // from initRemoteConfig.
        String tiktokAppId = mFirebaseRemoteConfig.getString(getValidRemoteConfigKey(packageName, "tiktok_app_id"));
        Log.d("TikTokSDK", "Initializing TikTok SDK with App ID: " + tiktokAppId);
        // setAppId gets the package name and setTTAppId gets the Remote Config id. Tracking starts
        // only in the success callback, and a failure is just logged.
        TikTokBusinessSdk.initializeSdk(
                new TikTokBusinessSdk.TTConfig(context)
                        .setAppId(context.getPackageName())
                        .setTTAppId(tiktokAppId)
                        .enableAutoIapTrack(),
                new TikTokBusinessSdk.TTInitCallback() {
                    @Override
                    public void success() {
                        Log.d("TikTokSDK", "TikTok Business SDK initialized successfully");
                        TikTokBusinessSdk.startTrack();
                    }

                    @Override
                    public void fail(int code, String msg) {
                        Log.e("TikTokSDK", "TikTok Business SDK initialization failed: " + msg);
                    }
                }
        );
    }

    /**
     * Initialize Adjust SDK
     */
    private void initAdjustSdk(Context context) {
        String packageName = context.getPackageName();
        // Both values come from the package-prefixed keys and fall back to the defaults from
        // initRemoteConfig.
        String appToken = mFirebaseRemoteConfig.getString(getValidRemoteConfigKey(packageName, "adjust_app_token"));
        String environmentStr = mFirebaseRemoteConfig.getString(getValidRemoteConfigKey(packageName, "adjust_environment"));

        String adjustEnvironment;
        // Only the exact text production picks the production environment. The default sandbox, an
        // empty string or Production with a capital letter all pick sandbox.
        if ("production".equals(environmentStr)) {
            adjustEnvironment = AdjustConfig.ENVIRONMENT_PRODUCTION;
        } else {
            adjustEnvironment = AdjustConfig.ENVIRONMENT_SANDBOX;
        }

        Log.d("AdjustSDK", "Initializing Adjust SDK with token: " + appToken + ", environment: " + environmentStr);

        AdjustConfig adjustConfig = new AdjustConfig(context, appToken, adjustEnvironment);
        adjustConfig.setLogLevel(LogLevel.WARN);
        try {
            // A missing string resource throws here. The error is logged and Adjust is still
            // started without the Facebook id.
            String facebookAppId = context.getString(R.string.APP_facebook_id);
            adjustConfig.setFbAppId(facebookAppId);
            Log.d("AdjustSDK", "Setting Facebook App ID: " + facebookAppId);
        } catch (Exception e) {
            Log.e("AdjustSDK", "Error getting Facebook App ID: " + e.getMessage());
        }

        Adjust.initSdk(adjustConfig);

        // Tokens load after Adjust.initSdk. A Remote Config mapping with entries replaces tokens
        // passed to setAdjustEventTokens before this point; the default "{}" leaves them.
        loadAdjustEventTokensFromRemoteConfig();

        Log.d("AdjustSDK", "Adjust SDK initialized successfully");
    }

    /**
     * Set Adjust event tokens for mapping event_name to Adjust event tokens
     * @param tokens Map with event name as key and Adjust event token as value
     * Example: adjustEventTokens.put("login", "ADJUST_TOKEN_LOGIN");
     */
    public void setAdjustEventTokens(java.util.Map<String, String> tokens) {
        // Replaces the whole map rather than merging, so after a call only the given names map to
        // tokens, and other names fall back to the fixed tokens in getAdjustEventToken. A null map
        // throws at putAll.
        adjustEventTokens.clear();
        adjustEventTokens.putAll(tokens);
        Log.d("AdjustSDK", "Adjust event tokens configured: " + tokens.size() + " tokens");
    }

    /**
     * Load Adjust event tokens from Firebase Remote Config
     * JSON format: {"event_name": "adjust_token", ...}
     * Example: {"login":"ADJUST_TOKEN_LOGIN","complete_registration":"ADJUST_TOKEN_COMPLETE_REGISTRATION"}
     */
    private void loadAdjustEventTokensFromRemoteConfig() {
        // Runs from initAdjustSdk and after forceRefreshRemoteConfig activates. A JSON error is
        // logged and the current map is kept.
        try {
            String packageName = appContext.getPackageName();
            String tokensJson = mFirebaseRemoteConfig.getString(getValidRemoteConfigKey(packageName, "adjust_event_tokens"));
            // An empty string or an empty object leaves the current map as it is. Malformed JSON
            // throws before setAdjustEventTokens, so the current map is kept in that case too.
            if (!tokensJson.isEmpty()) {
                org.json.JSONObject jsonObject = new org.json.JSONObject(tokensJson);
                java.util.Map<String, String> tokens = new java.util.HashMap<>();

                java.util.Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    tokens.put(key, jsonObject.getString(key));
                }

                // Example: {"login":"T1"} yields a one-entry map that replaces the current one, so
                // login then resolves to T1 and every other name to its fixed fallback.
                if (!tokens.isEmpty()) setAdjustEventTokens(tokens);
                // The count logged is the number parsed, so it also reads 0 when an object with no
                // entries left the map untouched.
                Log.d("AdjustSDK", "Successfully loaded " + tokens.size() + " event tokens from Remote Config");
            }
        } catch (org.json.JSONException e) {
            Log.e("AdjustSDK", "Error parsing event tokens JSON from Remote Config: " + e.getMessage());
        }
    }

    private void requestNotificationPermission(Activity activity) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so on older
        // versions nothing is asked. The answer goes to the Activity's own permission callback
        // under request code 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
            }
        }
    }

    public void fetchFCMToken() {
        // Writes the token to FCMTOKEN on success. On failure the warning is logged and the field
        // keeps its earlier value.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.w(TAG2, "Fetching FCM registration token failed", task.getException());
                    return;
                }

                String token = task.getResult();
                FCMTOKEN = token;
                Log.d(TAG2, "FCM Token: " + token);
            }
        });
    }

    public void fetchGAID() {
        // getAdvertisingIdInfo blocks on Google Play services and may not be called on the main
        // thread, so it runs on a new thread. Any failure, such as missing Play services, is
        // logged and leaves GAID unchanged.
        Runnable task = () -> {
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
                // A null Info gives a null GAID, which the senders replace with
                // Utilities.getDeviceId.
                GAID = adInfo != null ? adInfo.getId() : null;
                Log.d("GameSDK", "GAID: " + GAID);
                String finalGaid = GAID;
                // Copied to a final local so the posted lambda logs the value read here, on the
                // handler's thread.
                handler.post(() -> Log.d("GameSDK UI Thread", "GAID: " + finalGaid));
            } catch (Exception e) {
                Log.e("GameSDK", "Error fetching GAID", e);
            }
        };
        new Thread(task).start();
    }

    private void handleDynamicLinkIntent(Activity activity) {
        // Listeners are registered with the Activity, so Firebase removes them when that Activity
        // stops. The cast holds because init only stores an Activity.
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(activity.getIntent())
                .addOnSuccessListener((Activity) appContext, pendingDynamicLinkData -> {
                    if (pendingDynamicLinkData != null) {
                        Uri deepLink = pendingDynamicLinkData.getLink();
                        // Extract UTM parameters
                        String utmSource = deepLink.getQueryParameter("utm_source");
                        String utmMedium = deepLink.getQueryParameter("utm_medium");
                        String utmCampaign = deepLink.getQueryParameter("utm_campaign");

                        // getQueryParameter returns null for an absent parameter, so nothing is
                        // logged unless source, medium and campaign are all present. When they
                        // are, the same bundle goes out as campaign_details and as the standard
                        // app open event.
                        if (utmSource != null && utmMedium != null && utmCampaign != null) {
                            // Log to Google Analytics
                            Bundle params = new Bundle();
                            params.putString("source", utmSource);
                            params.putString("medium", utmMedium);
                            params.putString("campaign", utmCampaign);
                            mFirebaseAnalytics.logEvent("campaign_details", params);
                            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, params);
                        }
                    }
                })
                .addOnFailureListener((Activity) appContext, e -> Log.w(TAG2, "getDynamicLink:onFailure", e));
    }

    private void initTrackingFirebase(Context context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    private void initTrackingFacebookEvent(Context context) {
        // The flags are set before fullyInitialize, so automatic app events and advertiser id
        // collection apply from the start.
        FacebookSdk.setAutoLogAppEventsEnabled(true);
        FacebookSdk.setAdvertiserIDCollectionEnabled(true);
        FacebookSdk.setAutoInitEnabled(true);
        FacebookSdk.fullyInitialize();
        fbLogger = AppEventsLogger.newLogger(context);
    }

    private void googleInitialize(Context context) {
        // Requests an ID token for the web client id in the app's resources, plus the user's
        // email. A missing resource throws out of init.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(context.getString(R.string.APP_default_web_client_id))
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(context, gso);
    }

    private void facebookInitialize(Context context) {
        // A new CallbackManager on each init replaces the public field, so callers should read it
        // after init rather than keep an earlier one.
        mCallbackManager = CallbackManager.Factory.create();
    }


    /**
     * Fetches a token on the handler's thread and only logs it; setting FCMTOKEN is left to
     * fetchFCMToken.
     */
    public void sendFCMTokenToServer() {
        Runnable task = () -> {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task2 -> {
                        if (!task2.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task2.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task2.getResult();
                        Log.d(TAG + " SDK", "Token: " + token);
                    });
        };
        handler.post(task);
    }

    /**
     * Posted to the handler, so mFirebaseAnalytics must already be set, which init does before
     * calling this. FirebaseID is set on success, and a failure keeps the earlier value.
     */
    public void GetID() {
        Runnable task = () -> {
            mFirebaseAnalytics.getAppInstanceId()
                    .addOnCompleteListener(task1 -> {
                        if (!task1.isSuccessful()) {
                            Log.w("FirebaseAnalytics", "Fetching FCM registration token failed", task1.getException());
                            return;
                        }

                        // Lấy App Instance ID
                        FirebaseID = task1.getResult();
                        Log.d("App Instance", "ID: " + FirebaseID);
                    });
        };
        handler.post(task);
    }

    /**
     * With no stored token, the login dialog opens directly. Otherwise the stored token is checked
     * by fetching user info: success completes a silent login, and any error falls back to the
     * login dialog.
     */
    public void login() {
        Activity activity = Utilities.getActivity(appContext);
        activity.runOnUiThread(() -> {
            String accessToken = DatabaseHelper.getInstance().getAccessToken();

            if (accessToken.isEmpty()) {
                dialog = new LoginDialog(appContext);
                dialog.show();
            } else {
                // Verify with API, then fire login success.
                UserInfoAPI api = new UserInfoAPI(appContext);
                api.setListener(new UserInformationResponseListener() {
                    @Override
                    public void onSuccess(UserInfo userInfo) {
                        // The user id and name come from the server response, and the token comes
                        // from local storage.
                        UserLogin userLogin = new UserLogin(userInfo.getUserId(), accessToken, userInfo.getUsername());

                        if (authCallback != null) {
                            // Everything below runs only when a callback is registered. That
                            // covers the welcome toast, the link prompt, a login event to
                            // Firebase, Facebook and Adjust through trackEventReg with type
                            // NEXT_ID, a TikTok login event, and a TikTok identify call with an
                            // empty phone number.
                            authCallback.onLoginSuccess(userLogin);

                            // Show welcome message
                            String welcomeMessage;
                            try {
                                // The resource is a format pattern that takes the username as its
                                // argument. A missing resource or a bad pattern falls back to a
                                // plain English greeting.
                                welcomeMessage = String.format(appContext.getString(R.string.APP_welcome_user_messages), userInfo.getUsername());
                            } catch (Exception e) {
                                welcomeMessage = "Welcome " + userInfo.getUsername();
                                Log.e("GameSDK", "Error getting welcome message resource: " + e.getMessage());
                            }
                            CustomToast.makeText(appContext, welcomeMessage, 3).show();
                            handleAskLinkAccountWithNextId(userInfo);

                            // Track login event
                            GameSDK.getInstance().trackEventReg("{\"event\":\"login\"}", userInfo.getUserId(), LoginType.NEXT_ID);
                            // Track login to TikTok
                            TikTokBusinessSdk.trackTTEvent(EventName.LOGIN);

                            // Identify user to TikTok
                            identifyUserToTikTok(String.valueOf(userInfo.getUserId()), userInfo.getUsername(), "", userInfo.getEmail());
                        }
                    }

                    @Override
                    public void onError(String error) {
                        // A token the server rejects, or any other request error, leads to the
                        // manual login dialog.
                        dialog = new LoginDialog(appContext);
                        dialog.show();
                    }
                });

                api.Request();
            }
        });
    }


    /**
     * The event name comes from the event field, and a missing field gives an empty name. Example:
     * {"event":"empty"} goes to Adjust only, while {"event":"join_server"} goes to Firebase with
     * the Facebook logger, to TikTok and to Adjust. JSON that does not parse is logged and nothing
     * is sent.
     */
    public void trackEvent(String jsonString) {
        try {
            JSONObject eventDetails = new JSONObject(jsonString);
            String eventName = eventDetails.optString("event");
            if (isAdjustOnlyEvent(eventName)) {
                sendEventToAdjust(eventName);
            } else {
                sendEventToFirebase(eventName);
                sendEventToTikTok(eventName);
                sendEventToAdjust(eventName);
            }

        } catch (JSONException e) {
            Log.e(TAG2, "Error parsing JSON in trackEvent: " + e.getMessage());
        }
    }
    /**
     * The event name comes from upload_type rather than event, and the user id from local storage.
     * The role fields stay in the JSON, and each sender reads what it needs. Example:
     * {"upload_type":"create_role","role_id":"7"} reaches Firebase and Facebook, TikTok as its
     * create-role event, and Adjust.
     */
    public void trackEventRole(String jsonString) {
        try {
            JSONObject eventDetails = new JSONObject(jsonString);
            String eventName = eventDetails.optString("upload_type");
            // String.valueOf of the stored int, so the user id always reaches the role senders as
            // text.
            String user_id =  String.valueOf(DatabaseHelper.getInstance().getUserId());

            if (isAdjustOnlyEvent(eventName)) {
                sendEventToAdjustRole(eventName, eventDetails, user_id);
            } else {
                sendEventToFirebaseRole(eventName, eventDetails, user_id);
                sendEventToTikTokRole(eventName, eventDetails, user_id);
                sendEventToAdjustRole(eventName, eventDetails, user_id);
            }

        } catch (JSONException e) {
            Log.e(TAG2, "Error parsing JSON in trackEvent: " + e.getMessage());
        }
    }
    /**
     * Each core role field is always added, as an empty string when the JSON lacks it, while the
     * optional fields below are added only when non-empty. The JSON field area is sent as
     * server_id. The finished bundle goes to both Firebase and the Facebook logger.
     */
    private void sendEventToFirebaseRole(String eventName, JSONObject eventDetails, String user_id) {
        String deviceId =  GAID != null ? GAID : Utilities.getDeviceId(appContext);
        Bundle params = new Bundle();
        params.putString("country_type", getCountryCode());
        params.putString("device_id", deviceId);
        params.putString("user_id", user_id);
        params.putString("role_id", eventDetails.optString("role_id"));
        params.putString("role_name", eventDetails.optString("role_name"));
        params.putString("server_id", eventDetails.optString("area"));
        params.putString("server_name", eventDetails.optString("server_name"));
        params.putString("level", eventDetails.optString("level"));
        params.putString("vip", eventDetails.optString("vip"));
        // optString returns an empty string for an absent key, so a missing key and an empty value
        // both leave the parameter out.
        if(!eventDetails.optString("create_time").isEmpty())
        {
            params.putString("create_time", eventDetails.optString("create_time"));
        }
        if(!eventDetails.optString("gid").isEmpty())
        {
            params.putString("gid", eventDetails.optString("gid"));
        }
        if(!eventDetails.optString("balance").isEmpty())
        {
            params.putString("balance", eventDetails.optString("balance"));
        }
        if(!eventDetails.optString("role_sum").isEmpty())
        {
            params.putString("role_sum", eventDetails.optString("role_sum"));
        }
        if(!eventDetails.optString("party_name").isEmpty())
        {
            params.putString("party_name", eventDetails.optString("party_name"));
        }
        if(!eventDetails.optString("power").isEmpty())
        {
            params.putString("power", eventDetails.optString("power"));
        }
        if(!eventDetails.optString("level_time").isEmpty())
        {
            params.putString("level_time", eventDetails.optString("level_time"));
        }
        if(!eventDetails.optString("op_type").isEmpty())
        {
            params.putString("op_type", eventDetails.optString("op_type"));
        }

        Log.d(TAG2, "Send Event Role: " + eventName + ", Device: " + deviceId + ", Country: " + getCountryCode()+", user_id: " + user_id  + ", role_id: " + eventDetails.optString("role_id") + ", role_name: " + eventDetails.optString("role_name") + ", server_id: " + eventDetails.optString("area"));
        mFirebaseAnalytics.logEvent(eventName, params);
        fbLogger.logEvent(eventName, params);
    }

    /**
     * There is no TikTok call here, unlike trackEvent. Firebase receives the user_id argument,
     * while the Adjust sender takes its user ids from local storage.
     */
    public void trackEventReg(String jsonString, int user_id, LoginType user_type) {
        try {
            JSONObject eventDetails = new JSONObject(jsonString);
            String eventName = eventDetails.optString("event");
            if (isAdjustOnlyEvent(eventName)) {
                sendEventToAdjustReg(eventName, user_id, user_type);
            } else {
                sendEventToFirebaseReg(eventName, user_id, user_type);
                sendEventToAdjustReg(eventName, user_id, user_type);
            }
        } catch (JSONException e) {
            Log.e(TAG2, "Error parsing JSON in trackEvent: " + e.getMessage());
        }
    }

    /**
     * value arrives as text and is parsed to Float separately for each of the three senders, which
     * run in the order Firebase with Facebook, then TikTok, then Adjust. The catch covers JSON
     * errors in reading the event name.
     */
    public void trackEventPurchase(String jsonString, String user_id, String role_id, String server_id, String level, String value, String currency, String item_id, String item_category, String orderId) {
        try {
            JSONObject eventDetails = new JSONObject(jsonString);
            String eventName = eventDetails.optString("event");
            sendEventToFirebasePurchase(eventName, user_id, role_id, server_id, level, Float.valueOf(value), currency, item_id, item_category, orderId);
            sendEventToTikTokPurchase(eventName, user_id, role_id, server_id, level, Float.valueOf(value), currency, item_id, item_category, orderId);
            sendEventToAdjustPurchase(eventName, user_id, role_id, server_id, level, Float.valueOf(value), currency, item_id, item_category, orderId);
        } catch (JSONException e) {
            Log.e(TAG2, "Error parsing JSON in trackEvent: " + e.getMessage());
        }
    }

    /**
     * The same bundle serves Facebook's purchase log and the Firebase event, so it carries both
     * the generic keys and the fb_ keys. fb_content_type is a fixed label.
     */
    private void sendEventToFirebasePurchase(String eventName, String user_id, String role_id, String server_id, String level, Float value, String currency, String item_id, String item_category, String orderId) {
        String deviceId =  GAID != null ? GAID : Utilities.getDeviceId(appContext);
        Bundle params = new Bundle();
        params.putString("country_type", getCountryCode());
        params.putString("device_id", deviceId);
        params.putString("user_id", user_id);
        params.putString("role_id", role_id);
        params.putString("server_id", server_id);
        params.putString("level", level);
        params.putFloat("value", value);
        params.putString("currency", currency);
        params.putString("item_id", item_id);
        params.putString("item_category", item_category);
        params.putString("orderId", orderId);
        params.putString("fb_currency", currency);
        params.putString("fb_content_type", "foxcoin");

        // Built from the Float's decimal text, so 4.99f gives 4.99, not its binary value.
        BigDecimal purchaseAmount = new BigDecimal(value.toString());
        // Currency.getInstance accepts only an ISO 4217 code such as USD and throws for anything
        // else.
        Currency purchaseCurrency = Currency.getInstance(currency);

        fbLogger.logPurchase(purchaseAmount, purchaseCurrency, params);

        Log.d(TAG2, "Send Event Purchase: " + eventName + ", Device: " + deviceId + ", Country: " + getCountryCode()+", user_id: " + user_id  + ", role_id: " + role_id + ", role_name: " + item_id + ", server_id: " + server_id);
        mFirebaseAnalytics.logEvent(eventName, params);
    }

    /**
     * Puts the id as an int and the login type as the enum's string form, then logs the same
     * bundle to Firebase and the Facebook logger.
     */
    private void sendEventToFirebaseReg(String eventName, int user_id, LoginType user_type) {
                String deviceId =  GAID != null ? GAID : Utilities.getDeviceId(appContext);
                Bundle params = new Bundle();
                params.putString("country_type", getCountryCode());
                params.putString("device_id", deviceId);
                params.putInt("user_id", user_id);
                params.putString("user_type", String.valueOf(user_type));
                Log.d(TAG2, "Send Event: " + eventName + ", Device: " + deviceId + ", Country: " + getCountryCode()+", user_type: " + user_type  + ", user_id: " + user_id);
                mFirebaseAnalytics.logEvent(eventName, params);
                fbLogger.logEvent(eventName, params);
    }

    /**
     * getNetworkCountryIso gives the lowercase ISO country code of the current mobile network,
     * which can be empty when there is none. Null comes only when the service is missing. Each
     * call asks again, so one event can query it several times.
     */
    private String getCountryCode() {
        TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            return tm.getNetworkCountryIso();
        }
        return null;
    }

    /**
     * Only the device id and country go with the name. The same bundle goes to both Firebase and
     * the Facebook logger.
     */
    private void sendEventToFirebase(String eventName) {
        String deviceId =  GAID != null ? GAID : Utilities.getDeviceId(appContext);
        Bundle params = new Bundle();
        params.putString("country_type", getCountryCode());
        params.putString("device_id", deviceId);
        Log.d(TAG2, "Send Event: " + eventName + ", Device: " + deviceId + ", Country: " + getCountryCode());
        mFirebaseAnalytics.logEvent(eventName, params);
        fbLogger.logEvent(eventName, params);
    }

    private void sendEventToTikTok(String eventName) {
        try {
            Log.d("TikTokSDK", "Sending event to TikTok: " + eventName);

            // The second builder argument is the event id, left empty, and the event name is also
            // repeated as a property. Any exception is logged and the event is dropped.
            TTBaseEvent.Builder builder = TTBaseEvent.newBuilder(eventName, "")
                    .addProperty("event_name", eventName)
                    .addProperty("country_type", getCountryCode())
                    .addProperty("device_id", GAID != null ? GAID : Utilities.getDeviceId(appContext));

            TikTokBusinessSdk.trackTTEvent(builder.build());

        } catch (Exception e) {
            Log.e("TikTokSDK", "Error sending event to TikTok: " + e.getMessage(), e);
        }
    }

    /**
     * Send Adjust events with extended parameters
     * @param eventName The event name
     */
    private void sendEventToAdjust(String eventName) {
        try {
            // The token comes from the runtime map first, then from the fixed fallbacks in
            // getAdjustEventToken.
            String eventToken = getAdjustEventToken(eventName);
            AdjustEvent adjustEvent = new AdjustEvent(eventToken);

            adjustEvent.addCallbackParameter("event_name", eventName);
            adjustEvent.addCallbackParameter("device_id", GAID != null ? GAID : Utilities.getDeviceId(appContext));

            int userId = DatabaseHelper.getInstance().getUserId();
            // uid_rf is added only for a stored id above zero, so events sent before login carry
            // no uid_rf.
            if (userId > 0) {
                adjustEvent.addCallbackParameter("uid_rf", String.valueOf(userId));
            }

            addCommonDeviceParameters(adjustEvent);

            Adjust.trackEvent(adjustEvent);

            Log.d("AdjustSDK", "Sending event to Adjust: " + eventName + " with extended parameters");

        } catch (Exception e) {
            Log.e("AdjustSDK", "Error sending event to Adjust: " + e.getMessage());
        }
    }

    /**
     * Add common device and session parameters to Adjust event
     */
    private void addCommonDeviceParameters(AdjustEvent adjustEvent) {
        // Add timestamp
        adjustEvent.addCallbackParameter("timestamp", String.valueOf(System.currentTimeMillis()));

        // Add app info
        adjustEvent.addCallbackParameter("package", appContext.getPackageName());
        // Every Adjust sender adds these parameters: time in milliseconds, package, versionName,
        // manufacturer and model, OS release, network type, free and total bytes on the data
        // partition, and country code. Failing helpers give unknown, an empty string or 0 rather
        // than throwing.
        adjustEvent.addCallbackParameter("game_version", getGameVersion());

        // Add device info
        adjustEvent.addCallbackParameter("device_model", android.os.Build.MANUFACTURER + " - " + android.os.Build.MODEL);
        adjustEvent.addCallbackParameter("os", "Android");
        adjustEvent.addCallbackParameter("os_version", android.os.Build.VERSION.RELEASE);
        adjustEvent.addCallbackParameter("network_type", getNetworkType());
        adjustEvent.addCallbackParameter("free_disk_size", String.valueOf(getFreeDiskSize()));
        adjustEvent.addCallbackParameter("total_disk_size", String.valueOf(getTotalDiskSize()));
        adjustEvent.addCallbackParameter("country_code", getCountryCode());
    }

    /**
     * Send role-related events to Adjust
     * @param eventName The event name
     * @param eventDetails The role event details
     * @param userId The user ID
     */
    private void sendEventToAdjustRole(String eventName, JSONObject eventDetails, String userId) {
        // Unlike the other Adjust senders, user_id and uid_rf here are both the passed id, with no
        // check for a value above zero. The role fields mirror the Firebase role bundle, with area
        // sent as server_id.
        try {
            String eventToken = getAdjustEventToken(eventName);
            AdjustEvent adjustEvent = new AdjustEvent(eventToken);

            adjustEvent.addCallbackParameter("event_name", eventName);
            adjustEvent.addCallbackParameter("device_id", GAID != null ? GAID : Utilities.getDeviceId(appContext));
            adjustEvent.addCallbackParameter("user_id", userId);
            adjustEvent.addCallbackParameter("uid_rf", userId);

            adjustEvent.addCallbackParameter("role_id", eventDetails.optString("role_id"));
            adjustEvent.addCallbackParameter("role_name", eventDetails.optString("role_name"));
            adjustEvent.addCallbackParameter("server_id", eventDetails.optString("area"));
            adjustEvent.addCallbackParameter("server_name", eventDetails.optString("server_name"));
            adjustEvent.addCallbackParameter("level", eventDetails.optString("level"));
            adjustEvent.addCallbackParameter("vip", eventDetails.optString("vip"));

            // Optional fields follow the same rule as the Firebase role bundle: each is added only
            // when non-empty.
            if (!eventDetails.optString("create_time").isEmpty()) {
                adjustEvent.addCallbackParameter("create_time", eventDetails.optString("create_time"));
            }
            if (!eventDetails.optString("gid").isEmpty()) {
                adjustEvent.addCallbackParameter("gid", eventDetails.optString("gid"));
            }
            if (!eventDetails.optString("balance").isEmpty()) {
                adjustEvent.addCallbackParameter("balance", eventDetails.optString("balance"));
            }
            if (!eventDetails.optString("role_sum").isEmpty()) {
                adjustEvent.addCallbackParameter("role_sum", eventDetails.optString("role_sum"));
            }
            if (!eventDetails.optString("party_name").isEmpty()) {
                adjustEvent.addCallbackParameter("party_name", eventDetails.optString("party_name"));
            }
            if (!eventDetails.optString("power").isEmpty()) {
                adjustEvent.addCallbackParameter("power", eventDetails.optString("power"));
            }
            if (!eventDetails.optString("level_time").isEmpty()) {
                adjustEvent.addCallbackParameter("level_time", eventDetails.optString("level_time"));
            }
            if (!eventDetails.optString("op_type").isEmpty()) {
                adjustEvent.addCallbackParameter("op_type", eventDetails.optString("op_type"));
            }

            addCommonDeviceParameters(adjustEvent);

            Adjust.trackEvent(adjustEvent);

            Log.d("AdjustSDK", "Sending role event to Adjust: " + eventName + " with extended parameters");

        } catch (Exception e) {
            Log.e("AdjustSDK", "Error sending role event to Adjust: " + e.getMessage());
        }
    }

    /**
     * Send purchase events to Adjust with revenue tracking
     * @param eventName The event name
     * @param userId The user ID
     * @param roleId The role ID
     * @param serverId The server ID
     * @param level The character level
     * @param value The purchase value
     * @param currency The currency code
     * @param itemId The item ID
     * @param itemCategory The item category
     * @param orderId The order ID
     */
    private void sendEventToAdjustPurchase(String eventName, String userId, String roleId, String serverId, String level, Float value, String currency, String itemId, String itemCategory, String orderId) {
        // Revenue is set from value in the given currency. user_id is the caller's id, and uid_rf
        // is the stored id, added only when above zero. The key here is order_id, while the
        // Firebase bundle uses orderId.
        try {
            String eventToken = getAdjustEventToken(eventName);
            AdjustEvent adjustEvent = new AdjustEvent(eventToken);

            // Revenue is read from the Float's decimal text, as in the Facebook path.
            adjustEvent.setRevenue(Double.parseDouble(value.toString()), currency);

            adjustEvent.addCallbackParameter("event_name", eventName);
            adjustEvent.addCallbackParameter("device_id", GAID != null ? GAID : Utilities.getDeviceId(appContext));
            adjustEvent.addCallbackParameter("user_id", userId);
            int clientUserId = DatabaseHelper.getInstance().getUserId();
            if (clientUserId > 0) {
                adjustEvent.addCallbackParameter("uid_rf", String.valueOf(clientUserId));
            }

            adjustEvent.addCallbackParameter("role_id", roleId);
            adjustEvent.addCallbackParameter("server_id", serverId);
            adjustEvent.addCallbackParameter("level", level);
            adjustEvent.addCallbackParameter("item_id", itemId);
            adjustEvent.addCallbackParameter("item_category", itemCategory);
            adjustEvent.addCallbackParameter("order_id", orderId);
            addCommonDeviceParameters(adjustEvent);

            Adjust.trackEvent(adjustEvent);

            Log.d("AdjustSDK", "Sending purchase event to Adjust: " + eventName +
                  ", value: " + value + " " + currency + " with extended parameters");

        } catch (Exception e) {
            Log.e("AdjustSDK", "Error sending purchase event to Adjust: " + e.getMessage());
        }
    }

    /**
     * Maps the active connected network to WiFi, Mobile, Ethernet or Other. No active network, a
     * disconnected one or an exception gives an empty string.
     */
    private String getNetworkType() {
        try {
            ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                android.net.NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork != null && activeNetwork.isConnected()) {
                    switch (activeNetwork.getType()) {
                        case android.net.ConnectivityManager.TYPE_WIFI:
                            return "WiFi";
                        case android.net.ConnectivityManager.TYPE_MOBILE:
                            return "Mobile";
                        case android.net.ConnectivityManager.TYPE_ETHERNET:
                            return "Ethernet";
                        default:
                            return "Other";
                    }
                }
            }
        } catch (Exception e) {
            Log.e("GameSDK", "Error getting network type: " + e.getMessage());
        }
        return "";
    }

    /**
     * Returns the bytes available to the app on the partition holding the data directory. It
     * returns 0 when StatFs fails, so 0 can mean unknown as well as full.
     */
    private long getFreeDiskSize() {
        try {
            android.os.StatFs stat = new android.os.StatFs(android.os.Environment.getDataDirectory().getPath());
            return stat.getAvailableBytes();
        } catch (Exception e) {
            Log.e("GameSDK", "Error getting free disk size: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Total size in bytes of the same data partition; 0 on failure.
     */
    private long getTotalDiskSize() {
        try {
            android.os.StatFs stat = new android.os.StatFs(android.os.Environment.getDataDirectory().getPath());
            return stat.getTotalBytes();
        } catch (Exception e) {
            Log.e("GameSDK", "Error getting total disk size: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Returns versionName from the installed package, or unknown when the lookup throws.
     */
    private String getGameVersion() {
        try {
            return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.e("GameSDK", "Error getting game version: " + e.getMessage());
            return "unknown";
        }
    }

    /**
     * Exactly two names, empty and empty1, skip Firebase, Facebook and TikTok and go to Adjust
     * only. The comparison is case-sensitive.
     */
    private boolean isAdjustOnlyEvent(String eventName) {
        return "empty".equals(eventName) || "empty1".equals(eventName);
    }

    /**
     * Builds the same device fields as the Adjust common parameters as one JSON text, with sizes
     * as numbers. Any failure returns {}.
     */
    private String getDeviceInfoJson() {
        try {
            org.json.JSONObject deviceInfo = new org.json.JSONObject();
            deviceInfo.put("model", android.os.Build.MANUFACTURER + " - " + android.os.Build.MODEL);
            deviceInfo.put("os", "Android");
            deviceInfo.put("version", android.os.Build.VERSION.RELEASE);
            deviceInfo.put("network_type", getNetworkType());
            deviceInfo.put("free_disk_size", getFreeDiskSize());
            deviceInfo.put("total_disk_size", getTotalDiskSize());
            deviceInfo.put("country_code", getCountryCode());
            return deviceInfo.toString();
        } catch (Exception e) {
            Log.e("GameSDK", "Error creating device info JSON: " + e.getMessage());
            return "{}";
        }
    }

    /**
     * The map filled by setAdjustEventTokens or Remote Config is checked first. Otherwise seven
     * event names have fixed tokens, and any other name gets the token from the default branch.
     * Example: with an empty map, create_role resolves through its own case and show_shop through
     * the default.
     */
    private String getAdjustEventToken(String eventName) {
        if (adjustEventTokens.containsKey(eventName)) {
            return adjustEventTokens.get(eventName);
        }

        // Switching on a null String would throw, but every caller passes an optString result,
        // which is never null. Matching is case-sensitive, so start_cdn falls to the default.
        switch (eventName) {
            case "level_achieved":
                return "abc126"; // Replace with your actual level achieved token
            case "create_role":
                return "abc127"; // Replace with your actual create role token
            case "complete_registration":
                return "ADJUST_TOKEN_COMPLETE_REGISTRATION"; // Replace with your actual complete registration token
            case "login":
                return "ADJUST_TOKEN_LOGIN"; // Replace with your actual login token
            case "join_server":
                return "ADJUST_TOKEN_JOIN_SERVER"; // Replace with your actual join server token
            case "START_CDN":
                return "ADJUST_TOKEN_START_CDN"; // Replace with your actual START_CDN token
            case "show_login_form":
                return "ADJUST_TOKEN_SHOW_LOGIN_FORM"; // Replace with your actual show login form token
            default:
                return "abc999"; // Replace with your default/fallback token
        }
    }

    /**
     * Two names, level_achieved and create_role, are mapped to TikTok's standard events, and all
     * others pass through unchanged. The properties mirror the Firebase role bundle, without a
     * separate event_name property.
     */
    private void sendEventToTikTokRole(String eventName, JSONObject eventDetails, String userId) {
        try {
            Log.d("TikTokSDK", "Sending role event to TikTok: " + eventName);

            String finalEventName = eventName;

            if ("level_achieved".equals(eventName)) {
                finalEventName = EventName.ACHIEVE_LEVEL.toString();
            } else if ("create_role".equals(eventName)) {
                finalEventName = EventName.CREATE_ROLE.toString();
            }

            TTBaseEvent.Builder builder = TTBaseEvent.newBuilder(finalEventName, "")
                    .addProperty("country_type", getCountryCode())
                    .addProperty("device_id", GAID != null ? GAID : Utilities.getDeviceId(appContext))
                    .addProperty("user_id", userId)
                    .addProperty("role_id", eventDetails.optString("role_id"))
                    .addProperty("role_name", eventDetails.optString("role_name"))
                    .addProperty("server_id", eventDetails.optString("area"))
                    .addProperty("server_name", eventDetails.optString("server_name"))
                    .addProperty("level", eventDetails.optString("level"))
                    .addProperty("vip", eventDetails.optString("vip"));

            // Add optional properties if they exist
            if (!eventDetails.optString("create_time").isEmpty()) {
                builder.addProperty("create_time", eventDetails.optString("create_time"));
            }
            if (!eventDetails.optString("gid").isEmpty()) {
                builder.addProperty("gid", eventDetails.optString("gid"));
            }
            if (!eventDetails.optString("balance").isEmpty()) {
                builder.addProperty("balance", eventDetails.optString("balance"));
            }
            if (!eventDetails.optString("role_sum").isEmpty()) {
                builder.addProperty("role_sum", eventDetails.optString("role_sum"));
            }
            if (!eventDetails.optString("party_name").isEmpty()) {
                builder.addProperty("party_name", eventDetails.optString("party_name"));
            }
            if (!eventDetails.optString("power").isEmpty()) {
                builder.addProperty("power", eventDetails.optString("power"));
            }
            if (!eventDetails.optString("level_time").isEmpty()) {
                builder.addProperty("level_time", eventDetails.optString("level_time"));
            }
            if (!eventDetails.optString("op_type").isEmpty()) {
                builder.addProperty("op_type", eventDetails.optString("op_type"));
            }

            TikTokBusinessSdk.trackTTEvent(builder.build());

        } catch (Exception e) {
            Log.e("TikTokSDK", "Error sending role event to TikTok: " + e.getMessage(), e);
        }
    }

    /**
     * TikTok gets a standard purchase event with one content line: the item is the content id and
     * description, the price equals the full value, and the quantity is 1. Currency.valueOf throws
     * for a code that is not a TikTok currency constant; the exception is logged and no event is
     * sent.
     */
    private void sendEventToTikTokPurchase(String eventName, String user_id, String role_id, String server_id, String level, Float value, String currency, String item_id, String item_category, String orderId) {
        try {
            org.json.JSONObject params = new org.json.JSONObject();
            params.put("country_type", getCountryCode());
            params.put("device_id", GAID != null ? GAID : Utilities.getDeviceId(appContext));
            params.put("user_id", user_id);
            params.put("role_id", role_id);
            params.put("server_id", server_id);
            params.put("level", level);
            params.put("value", value);
            params.put("currency", currency);
            params.put("item_id", item_id);
            params.put("item_category", item_category);
            params.put("order_id", orderId);

            TikTokBusinessSdk.trackTTEvent(TTPurchaseEvent.newBuilder()
                    .setDescription(item_id)
                    .setCurrency(TTContentsEventConstants.Currency.valueOf(currency))
                    .setValue(value)
                    .setContents(com.tiktok.appevents.contents.TTContentParams.newBuilder()
                            .setContentId(item_id)
                            .setContentCategory(item_category)
                            .setBrand("foxcoin")
                            .setPrice(value)
                            .setQuantity(1)
                            .setContentName("foxcoin")
                            .build())
                    .setContentType("inapp")
                    .build());

        } catch (Exception e) {
            Log.e("TikTokSDK", "Error sending purchase event to TikTok: " + e.getMessage());
        }
    }

    private void handleAskLinkAccountWithNextId(UserInfo userInfo) {
        // Users who are already linked see nothing. Others get a prompt whose Connect button opens
        // the link dialog and whose Cancel only closes it.
        if (userInfo.isLinkNextId()) return;

        Activity activity = Utilities.getActivity(appContext);
        // The dialog is built on the UI thread, and a failure to build or show it is logged
        // instead of thrown.
        activity.runOnUiThread(() -> {
            try {
                OkamiAlertDialog alertDialog = new OkamiAlertDialog(activity);
                alertDialog.title(R.string.APP_ask_link_nextId_title);
                alertDialog.message(R.string.APP_ask_link_nextId_content);
                alertDialog.positive(R.string.Connect, () -> {
                    LinkAccountWithNextIdDialog dialog = new LinkAccountWithNextIdDialog(activity);
                    dialog.show();
                });
                alertDialog.negative(R.string.CANCEL, null);
                alertDialog.show();
            } catch (Exception e) {
                Log.e("GameSDK", "Error showing link-account dialog: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }

    /**
     * Fetches user info first and opens the info dialog only when that succeeds; the fetched
     * object is not passed to the dialog. An error shows the server message as a short toast.
     */
    public void showInfo() {
        Activity activity = Utilities.getActivity(appContext);
        activity.runOnUiThread(() -> {
            UserInfoAPI api = new UserInfoAPI(appContext);
            api.setListener(new UserInformationResponseListener() {
                @Override
                public void onSuccess(UserInfo userInfo) {
                    dialog = new UserInformationDialog(appContext);
                    dialog.show();
                }

                @Override
                public void onError(String error) {
                    Toast.makeText(appContext, error, Toast.LENGTH_SHORT).show();
                }
            });

            api.Request();
        });
    }

    public void setClipboard(String text) {
        Utilities.setClipboard(appContext, text);
    }

    /**
     * TikTok is logged out first for every login type. Google waits for its sign-out task, then
     * signs out of Firebase, clears local data and notifies the callback, whether or not the task
     * succeeded. Facebook logs out of both Facebook and Firebase and falls into the default
     * branch. Any other type only clears local data and notifies.
     */
    public void logout() {
        // Read before signing out because clearDatabase erases it.
        LoginType loginType = DatabaseHelper.getInstance().getLoginType();

        // Trigger TikTok logout event
        TikTokBusinessSdk.logout();

        switch (loginType) {
            case GOOGLE:
                // The callback here fires after Google's sign-out completes, so in this case
                // logout returns before onLogoutSuccess runs.
                mGoogleSignInClient.signOut().addOnCompleteListener(task -> {
                    mAuth.signOut();
                    DatabaseHelper.getInstance().clearDatabase();

                    if (authCallback != null)
                        authCallback.onLogoutSuccess();
                });

                break;
            case FACEBOOK:
                mLoginManager.logOut();
                mAuth.signOut();
                // Falls through to clear local data
            default:
                DatabaseHelper.getInstance().clearDatabase();

                if (authCallback != null)
                    authCallback.onLogoutSuccess();

                break;
        }
    }

    /**
     * Identify user to TikTok for user tracking
     * @param userId User ID
     * @param username Username
     * @param phoneNumber Phone number (optional)
     * @param email Email address (optional)
     */
    public void identifyUserToTikTok(String userId, String username, String phoneNumber, String email) {
        // Nulls become empty strings, so TikTok identify always receives four strings.
        if (userId == null) userId = "";
        if (username == null) username = "";
        if (phoneNumber == null) phoneNumber = "";
        if (email == null) email = "";

        try {
            TikTokBusinessSdk.identify(userId, username, phoneNumber, email);
            Log.d("TikTokSDK", "Identified user to TikTok: " + username + " (ID: " + userId + ")");
        } catch (Exception e) {
            Log.e("TikTokSDK", "Error identifying user to TikTok: " + e.getMessage());
        }
    }

    /**
     * The host Activity forwards its results here. Only a LoginDialog receives them, and nothing
     * happens before a dialog has been shown.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (dialog == null) return;
        if (dialog instanceof LoginDialog)
            ((LoginDialog) dialog).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Resumes billing and Adjust. Before init both steps are skipped because the billing service
     * is still null.
     */
    public void onResume() {
        if (billingInApp == null) return;
        billingInApp.onResume();
        Adjust.onResume();
    }

    /**
     * Adjust is paused whenever the activity leaves the foreground, so background time is not
     * counted as an active session.
     */
    public void onPause() {
        Adjust.onPause();
    }

    /**
     * Releases billing and pauses Adjust. The field still refers to the released service until the
     * next init replaces it.
     */
    public void onDestroy() {
        if (billingInApp == null) return;
        billingInApp.onDestroy();
        Adjust.onPause();
    }

    /**
     * Both payment overloads pass straight to the billing service, so they need init to have run.
     * The second also hands over a listener for the result.
     */
    public void payment(String productId, String serverId, String roleId, String orderId) {
        billingInApp.payment(productId, serverId, roleId, orderId);
    }

    public void payment(String productId, String serverId, String roleId, String orderId, PaymentResponseListener listener) {
        billingInApp.payment(productId, serverId, roleId, orderId, listener);
    }
    
    /**
     * Get price information for a single in-app product
     * @param productId The product ID to query
     * @param listener Callback for product price result
     */
    public void getInAppProductPrice(String productId, com.BraleDor.sdk_android.services.GooglePlayBillingService.ProductPriceListener listener) {
        billingInApp.getProductPrice(productId, listener);
    }
    
    /**
     * Get prices for multiple in-app products
     * @param productIds Array of product IDs to query
     * @param listener Callback for all product prices result
     */
    public void getInAppAllProductPrices(String[] productIds, com.BraleDor.sdk_android.services.GooglePlayBillingService.AllPricesListener listener) {
        billingInApp.getAllProductPrices(productIds, listener);
    }

    /**
     * Get topup product IDs from Firebase Remote Config
     * JSON format: ["product_id_1","product_id_2","product_id_3"]
     * Example: ["coin.usd2","coin.usd5","coin.usd20","coin.usd50","coin.usd100","coin.usd200"]
     * @return Array of product IDs, or default product IDs if Remote Config is unavailable
     */
    public String[] getTopupProductIds() {
        // Falls back to the defaults in four cases: no init yet, an empty config string, text that
        // is not a JSON array, and an empty array. Example: ["coin.usd2","coin.usd5"] gives those
        // two ids, while [] gives the six defaults.
        if (mFirebaseRemoteConfig == null) {
            return DEFAULT_TOPUP_PRODUCT_IDS;
        }

        String packageName = appContext.getPackageName();
        String topupProductIdsJson = mFirebaseRemoteConfig.getString(getValidRemoteConfigKey(packageName, "topup_product_ids"));

        if (topupProductIdsJson == null || topupProductIdsJson.isEmpty()) {
            return DEFAULT_TOPUP_PRODUCT_IDS;
        }

        try {
            org.json.JSONArray jsonArray = new org.json.JSONArray(topupProductIdsJson);
            String[] productIds = new String[jsonArray.length()];

            for (int i = 0; i < jsonArray.length(); i++) {
                productIds[i] = jsonArray.getString(i);
            }

            return productIds.length > 0 ? productIds : DEFAULT_TOPUP_PRODUCT_IDS;
        } catch (org.json.JSONException e) {
            Log.e("GameSDK", "Failed to parse topup_product_ids from Remote Config: " + e.getMessage());
            return DEFAULT_TOPUP_PRODUCT_IDS;
        }
    }

    /**
     * Check if web top-up feature is enabled from Firebase Remote Config
     * @return true if web top-up is enabled, false otherwise
     */
    public boolean isWebTopUpEnabled() {
        // False before init. Afterwards it is the server value, or the default false from
        // initRemoteConfig.
        if (mFirebaseRemoteConfig == null) {
            return false;
        }

        String packageName = appContext.getPackageName();
        return mFirebaseRemoteConfig.getBoolean(getValidRemoteConfigKey(packageName, "web_topup_enabled"));
    }

    /**
     * Open the top-up page in the web browser via the quick login URL
     */
    public void openTopUpPage() {
        Activity activity = Utilities.getActivity(appContext);
        activity.runOnUiThread(() -> {
            try {
                // Both the stored user id and the token must be present; otherwise a toast
                // explains and no page opens.
                int playerId = DatabaseHelper.getInstance().getUserId();
                String token = DatabaseHelper.getInstance().getAccessToken();

                if (playerId <= 0 || token == null || token.isEmpty()) {
                    Toast.makeText(appContext, "Authentication data not available", Toast.LENGTH_SHORT).show();
                    return;
                }

                QuickLoginAPI quickLoginAPI = new QuickLoginAPI(appContext);
                // The URL comes entirely from QuickLoginAPI; this method adds no id or token to
                // it.
                String quickLoginUrl = quickLoginAPI.getFullUrl();

                Log.d("GameSDK", "Opening quick login URL: " + quickLoginUrl);

                // ACTION_VIEW leaves the choice of app to the system. If no app can open the URL,
                // startActivity throws and the catch shows an error toast.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(quickLoginUrl));
                activity.startActivity(intent);
            } catch (Exception e) {
                Log.e("GameSDK", "Error opening quick login: " + e.getMessage());
                e.printStackTrace();
                Toast.makeText(appContext, "Error opening top-up page", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Show insufficient balance dialog with topup option
     */
    public void showInsufficientBalanceDialog() {
        Activity activity = Utilities.getActivity(appContext);
        activity.runOnUiThread(() -> {
            try {
                // Both flags are read when the dialog is built, not when the button is tapped, so
                // a Remote Config change in between does not affect that dialog.
                boolean isFromStore = Utilities.isInstalledFromStore(appContext);
                boolean isWebTopupEnabled = isWebTopUpEnabled();

                OkamiAlertDialog alertDialog = new OkamiAlertDialog(activity);
                alertDialog.title(R.string.PAYMENT_insufficient_balance_title);
                alertDialog.message(R.string.PAYMENT_insufficient_balance_message);
                alertDialog.positive(R.string.PAYMENT_topup_now, () -> {
                    if (!isFromStore && isWebTopupEnabled) {
                        // APK installed + web topup enabled -> open topup web
                        openTopUpPage();
                    } else {
                        // APK installed + web topup disabled -> show topup dialog
                        // Installed from store -> show topup dialog (no web option)
                        TopUpDialog topupDialog = new TopUpDialog(activity, "", "");
                        topupDialog.show();
                    }
                });
                alertDialog.negative(R.string.CANCEL, null);
                alertDialog.show();
            } catch (Exception e) {
                Log.e("GameSDK", "Error showing insufficient balance dialog: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }

    /**
     * Get a string value from Firebase Remote Config
     * @param key The configuration key
     * @return The configuration value or empty string if not found
     */
    public String getRemoteConfigString(String key) {
        // The key is used as given, with no package prefix. To read a value this class stores,
        // pass the full sanitized key, such as com_example_game_web_topup_enabled. Before init
        // this returns an empty string.
        if (mFirebaseRemoteConfig != null) {
            return mFirebaseRemoteConfig.getString(key);
        }
        return "";
    }

    /**
     * Get a boolean value from Firebase Remote Config
     * @param key The configuration key
     * @return The configuration value or false if not found
     */
    public boolean getRemoteConfigBoolean(String key) {
        // Same raw-key rule as getRemoteConfigString; returns false before init.
        if (mFirebaseRemoteConfig != null) {
            return mFirebaseRemoteConfig.getBoolean(key);
        }
        return false;
    }

    /**
     * Get a long value from Firebase Remote Config
     * @param key The configuration key
     * @return The configuration value or 0 if not found
     */
    public long getRemoteConfigLong(String key) {
        // Same raw-key rule; returns 0 before init.
        if (mFirebaseRemoteConfig != null) {
            return mFirebaseRemoteConfig.getLong(key);
        }
        return 0;
    }

    /**
     * Force fetch and activate Firebase Remote Config
     */
    public void forceRefreshRemoteConfig() {
        if (mFirebaseRemoteConfig != null) {
            // fetch(3600) passes a minimum interval of 3600 seconds, so within an hour of the last
            // successful fetch the cached values can come back instead of new ones. A failed fetch
            // activates nothing and keeps the current token map.
            mFirebaseRemoteConfig.fetch(3600).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    Log.d("RemoteConfig", "Force refresh completed successfully");
                    // Only the Adjust event-token map is reloaded here, once the fetched values are
                    // active. The TikTok app id and the Adjust app token and environment were read
                    // when those SDKs started, and they keep those values until init() runs again.
                    mFirebaseRemoteConfig.activate().addOnCompleteListener(activated -> loadAdjustEventTokensFromRemoteConfig());
                } else {
                    Log.e("RemoteConfig", "Force refresh failed");
                }
            });
        }
    }

    private void sendEventToAdjustReg(String eventName, int userId, LoginType userType) {
        try {
            String eventToken = getAdjustEventToken(eventName);
            AdjustEvent adjustEvent = new AdjustEvent(eventToken);

            // The Adjust user_id parameter is the stored id. The userId argument appears only in
            // the log line.
            int clientUserId = DatabaseHelper.getInstance().getUserId();
            if (clientUserId > 0) {
                adjustEvent.addCallbackParameter("uid_rf", String.valueOf(clientUserId));
            }
            adjustEvent.addCallbackParameter("event_name", eventName);
            adjustEvent.addCallbackParameter("device_id", GAID != null ? GAID : Utilities.getDeviceId(appContext));
            adjustEvent.addCallbackParameter("user_id", String.valueOf(clientUserId));
            adjustEvent.addCallbackParameter("user_type", String.valueOf(userType));

            addCommonDeviceParameters(adjustEvent);

            Adjust.trackEvent(adjustEvent);

            Log.d("AdjustSDK", "Sending event to Adjust: " + eventName +
                  ", user_id: " + userId + ", user_type: " + userType + " with extended parameters");

        } catch (Exception e) {
            Log.e("AdjustSDK", "Error sending event to Adjust: " + e.getMessage());
        }
    }

}
