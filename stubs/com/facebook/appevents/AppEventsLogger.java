// Stand-in for the Facebook SDK's com.facebook.appevents.AppEventsLogger (app event tracking).
// Each event is recorded in `events` and printed as "[Facebook] name {key=value, ...}" (keys
// sorted); a purchase is the event "fb_mobile_purchase" with its amount and currency.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AppEventsLogger {
    /** Every logged event, in order, as printed without the prefix. */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<>());

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    /**
     * Records and prints the event but sends nothing, while the SDK queues events for upload to
     * Facebook.
     */
    public void logEvent(String eventName, Bundle parameters) {
        record(eventName + " " + format(parameters));
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        record("fb_mobile_purchase " + purchaseAmount.toPlainString() + " " + currency.getCurrencyCode() + " " + format(parameters));
    }

    private static void record(String line) {
        events.add(line);
        System.out.println("[Facebook] " + line);
    }

    private static String format(Bundle parameters) {
        Map<String, Object> sorted = new TreeMap<>();
        if (parameters != null) {
            for (String key : parameters.keySet()) {
                sorted.put(key, parameters.get(key));
            }
        }
        return sorted.toString();
    }
}
