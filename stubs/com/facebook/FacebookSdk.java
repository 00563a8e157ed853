// Stand-in for the Facebook SDK's com.facebook.FacebookSdk (SDK-wide switches and start-up).
// It keeps the switches and prints them when the SDK is started.
package com.facebook;

public class FacebookSdk {
    private static boolean autoLogAppEvents;
    private static boolean advertiserIdCollection;
    private static boolean autoInit;

    public static void setAutoLogAppEventsEnabled(boolean enabled) {
        autoLogAppEvents = enabled;
    }

    public static void setAdvertiserIDCollectionEnabled(boolean enabled) {
        advertiserIdCollection = enabled;
    }

    public static void setAutoInitEnabled(boolean enabled) {
        autoInit = enabled;
    }

    /**
     * Only prints the switches here; the Facebook SDK's fullyInitialize performs its start-up.
     */
    public static void fullyInitialize() {
        System.out.println("[Facebook] fullyInitialize autoLogAppEvents=" + autoLogAppEvents
                + " advertiserIdCollection=" + advertiserIdCollection + " autoInit=" + autoInit);
    }
}
