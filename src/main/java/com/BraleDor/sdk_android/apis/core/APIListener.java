/*
 * Callbacks through which BaseAPI reports each HTTP result, parsed as JSON.
 */
package com.BraleDor.sdk_android.apis.core;

import org.json.JSONObject;

public interface APIListener {
    void onError(int statusCode, JSONObject response);

    void onSuccess(String result, JSONObject json);
}
