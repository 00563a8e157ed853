// Stand-in for the Adjust SDK's com.adjust.sdk.AdjustConfig (app token, environment and options
// handed to Adjust.initSdk).
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "production";

    final String appToken;
    final String environment;
    LogLevel logLevel;
    String fbAppId;

    /**
     * The context is ignored here; Adjust's config keeps it for the SDK.
     */
    public AdjustConfig(Context context, String appToken, String environment) {
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public void setFbAppId(String fbAppId) {
        this.fbAppId = fbAppId;
    }
}
