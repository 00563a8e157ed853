// Stand-in for the Adjust SDK's com.adjust.sdk.Adjust (attribution and event tracking).
// trackEvent records each event in `events` and prints it as
// "[Adjust] token {key=value, ...}" plus " revenue amount currency" when one was set.
package com.adjust.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Only records and prints; the Adjust SDK sends tracked events to Adjust's servers instead.
 */
public class Adjust {
    /** Every tracked event, in order, as printed without the prefix. */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<>());

    public static void initSdk(AdjustConfig config) {
        System.out.println("[Adjust] initSdk app token " + config.appToken + ", environment " + config.environment
                + ", log level " + config.logLevel + ", fb app id " + config.fbAppId);
    }

    public static void trackEvent(AdjustEvent event) {
        String line = event.eventToken + " " + event.callbackParameters
                + (event.revenue != null ? " revenue " + event.revenue + " " + event.currency : "");
        events.add(line);
        System.out.println("[Adjust] " + line);
    }

    public static void onResume() {
        System.out.println("[Adjust] onResume");
    }

    public static void onPause() {
        System.out.println("[Adjust] onPause");
    }
}
