// Stand-in for the Facebook SDK's com.facebook.GraphRequest (a call to Facebook's Graph API).
// There is no Graph server here: executeAsync prints the request and completes it by calling the
// callback on the main looper (a DELETE of /me/permissions, the app's revoke, always succeeds).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    /**
     * Sends nothing: it prints and posts an empty GraphResponse, so every request succeeds, while
     * the SDK calls Facebook over HTTP and can fail.
     */
    public void executeAsync() {
        System.out.println("[Facebook] " + httpMethod + " " + graphPath + " user " + accessToken.getUserId()
                + (parameters != null ? " " + parameters : ""));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) {
                callback.onCompleted(new GraphResponse());
            }
        });
    }
}
