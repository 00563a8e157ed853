/*
 * Base class for the SDK's HTTP calls: a subclass sets url, Method and APIParams, then calls
 * Request(). Request() adds the app's package name, rebuilds the query string for GET and POST,
 * and sends a Volley StringRequest to ID_DOMAIN plus url. Results come back through the
 * APIListener methods onSuccess and onError, which each subclass implements. The first 401 on an
 * instance starts a token refresh through RefreshTokenAPI and then re-runs Request(), tracked by
 * isRetry. All instances share one static request queue. sign() hashes the parameter values in key
 * order together with a client key.
 */
package com.BraleDor.sdk_android.apis.core;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.BraleDor.sdk_android.AuthCallback;
import com.BraleDor.sdk_android.apis.RefreshTokenAPI;
import com.BraleDor.sdk_android.apis.listener.MessageResponseListener;
import com.BraleDor.sdk_android.helpers.DatabaseHelper;
import com.BraleDor.sdk_android.helpers.secure.Guard;
import com.BraleDor.sdk_android.helpers.secure.OSCrypt;
import com.BraleDor.sdk_android.services.AccountListenerService;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract because onSuccess and onError from APIListener are left to subclasses; the Volley
 * callbacks in Request() call them.
 */
public abstract class BaseAPI implements APIListener {
    protected static final String CLIENT_ID = "YG";
    /**
     * Simple name of the concrete subclass, so log lines show which API they came from.
     */
    private final String TAG = getClass().getSimpleName();
    private final Context _context;
    /**
     * Read once from assets in the constructor and put in front of url on every send.
     */
    private final String ID_DOMAIN;
    /**
     * Fetched once at construction, so a listener registered later is not seen by this instance.
     */
    private final AuthCallback authCallback;
    public String url = "";
    /**
     * Volley method constant; only GET and POST get APIParams appended to the URL.
     */
    public int Method = Request.Method.GET;
    public Map<String, String> APIParams = new HashMap<>();
    public Map<String, String> Headers = new HashMap<>();
    public Map<String, Object> Body = new HashMap<>();
    /**
     * Set when a 401 starts a token refresh; a 401 while it is set goes to onError and clears it.
     */
    private boolean isRetry = false;
    /**
     * Static, so every BaseAPI subclass shares one queue; it is built from the application context
     * so it does not hold on to an activity.
     */
    private static RequestQueue requestQueue;

    /**
     * The context must be non-null, since assets are read from it here.
     */
    protected BaseAPI(Context _context) {
        this._context = _context;
        ID_DOMAIN = Guard.authBase(_context.getAssets());
        authCallback  = AccountListenerService.getInstance().getAuthListener();
    }

    public void Request() {
        putBundleId();

        if (Method == Request.Method.GET || Method == Request.Method.POST) {
            // Only the part before the first "?" is kept and the query is rebuilt from APIParams,
            // so a re-run after a refresh does not stack old parameters. Example:
            // "/info?access_token=a" with {access_token=b, bundleid=pkg} becomes
            // "/info?access_token=b&bundleid=pkg", in HashMap order. For other methods url is sent
            // unchanged and APIParams are not added.
            url = buildURI(url.split("\\?")[0], APIParams).toString();
        }

        // Only the path is logged; the query may carry tokens or passwords
        Log.d(TAG, "URL: " + ID_DOMAIN + Uri.parse(url).getPath());
        // Domain and path are joined by plain concatenation, with no separator added. Volley
        // delivers both callbacks below on the main thread.
        StringRequest request = new StringRequest(Method, ID_DOMAIN+url,
                response -> {
                    try {
                        onSuccess(response, new JSONObject(response));
                    } catch (JSONException e) {
                        // A body that is not valid JSON goes to onError with the body as its message.
                        e.printStackTrace();
                        // Status 200 is passed because the HTTP call itself succeeded; only the
                        // parsing failed.
                        onError(200, errorBody(200, response));
                    }
                },
                error -> {
                    // Failures with no response body, such as timeouts or no connection, go to
                    // onError with status 0 and the error as the message.
                    if(error.networkResponse != null && error.networkResponse.data != null) {
                        String json = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            // The status comes from the JSON "status" field, else the HTTP code. A
                            // body without a message gets the body itself as its message.
                            int status = jsonObject.optInt("status", error.networkResponse.statusCode);
                            if (!jsonObject.has("message")) jsonObject.put("message", json);
                            // On the first 401, onError is not called; the listener hears only
                            // from the retried request or from the refresh path.
                            if (status == 401) {
                                if (isRetry) {
                                    isRetry = false;
                                    onError(status, jsonObject);
                                } else {
                                    isRetry = true;
                                    refreshTokenRequest();
                                }
                            } else {
                                onError(status, jsonObject);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(TAG, e.getMessage());
                            // A body that is present but not JSON is reported with the HTTP status
                            // and the raw text as the message.
                            onError(error.networkResponse.statusCode, errorBody(error.networkResponse.statusCode, json));
                        }
                    } else {
                        Log.e(TAG,"NetworkResponse Err: "+ Uri.parse(url).getPath());
                        onError(0, errorBody(0, String.valueOf(error)));
                    }
                })
        {
            @Override
            public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
                // A new map is returned, so each request sends only this one header.
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                return params;
            }

            @Override
            public byte[] getBody() throws com.android.volley.AuthFailureError {
                return super.getBody();
            }
        };
        // 60-second timeout with zero retries, so Volley never resends; the 401 refresh above is
        // the only repeat.
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        // One queue serves every request, so its dispatcher threads are started only once.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(_context.getApplicationContext());
        }
        requestQueue.add(request);

    }

    /**
     * On success, the stored access token replaces the access_token parameter and Request() runs
     * again. On failure, the stored access token is cleared, so the next login shows the form, and
     * authCallback hears of it if one is registered.
     */
    private void refreshTokenRequest() {
        // RefreshTokenAPI is itself a BaseAPI, so it goes through the same shared queue.
        RefreshTokenAPI api = new RefreshTokenAPI(_context);
        api.setListener(new MessageResponseListener() {
            @Override
            public void onSuccess(String message) {
                Log.d("RefreshTokenAPI", message);

                String access_token = DatabaseHelper.getInstance().getAccessToken();
                // Overwrites the old token; Request() rebuilds the query from APIParams, so the
                // new one is sent.
                APIParams.put("access_token", access_token);

                //Retry Request
                Request();
            }

            @Override
            public void onError(String message) {
                Log.e("RefreshTokenAPI", message);
                DatabaseHelper.getInstance().setAccessToken("");
                if (authCallback != null) authCallback.onLoginFail(message);
            }
        });  api.Request();
    }

    /**
     * The body handed to onError when the server sent none that can be read.
     */
    private static JSONObject errorBody(int status, String message) {
        // Uses the same "status" and "message" keys as the server's JSON, so onError handlers read
        // both alike. Example: errorBody(0, "timeout") gives {"status":0,"message":"timeout"}.
        Map<String, Object> body = new HashMap<>();
        body.put("status", status);
        body.put("message", message);
        return new JSONObject(body);
    }

    /**
     * Copies each entry into a JSONObject; an entry that put() rejects, such as a NaN or infinite
     * number, is logged and left out.
     */
    private String buildJSONBody(Map<String, Object> params) {
        final JSONObject result = new JSONObject();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            try {
                result.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result.toString();
    }

    protected String buildString(Map<String, String> params) {
        final StringBuilder result = new StringBuilder();
        // The TreeMap orders entries by key, so the result does not depend on HashMap order; a
        // null key throws here.
        Map<String, String> treeMap = new TreeMap<>(params);

        for (Map.Entry<String, String> entry : treeMap.entrySet()) {
            // Only the values are appended, with no separators; {b="2", a="1"} gives "12", and a
            // null value appends "null".
            result.append(entry.getValue());
        }

        return result.toString();
    }

    protected String sign(Map<String, String> params) {

        // MD5 of the key-ordered values followed by the client key from assets; for {a="1", b="2"}
        // this is MD5("12" + clientKey).
        return OSCrypt.MD5(buildString(params) + Guard.clientKey(_context.getAssets()));
    }

    protected void putBundleId() {
        // Overwrites any earlier bundleid; Request() calls this before building the query so the
        // value is always included.
        APIParams.put("bundleid", _context.getPackageName());
    }

    protected String quickBase() {
        return Guard.quickBase(_context.getAssets());
    }

    /**
     * appendQueryParameter encodes keys and values; their order follows the map's iteration order.
     */
    private Uri buildURI(String url, Map<String, String> params) {
        Uri.Builder builder = Uri.parse(url)
                .buildUpon();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build();
    }
}
