// Stand-in for the Adjust SDK's com.adjust.sdk.AdjustEvent (an event token with callback
// parameters and an optional revenue). As in Adjust, a parameter with a null or empty key or
// value is left out.
package com.adjust.sdk;

import java.util.Map;
import java.util.TreeMap;

public class AdjustEvent {
    final String eventToken;
    final Map<String, String> callbackParameters = new TreeMap<>();
    Double revenue;
    String currency;

    /**
     * Any token is accepted here; Adjust checks the event token and drops invalid events.
     */
    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    public void addCallbackParameter(String key, String value) {
        if (key == null || key.isEmpty() || value == null || value.isEmpty()) {
            return;
        }
        callbackParameters.put(key, value);
    }

    public void setRevenue(double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }
}
