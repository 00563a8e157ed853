// Stand-in for the TikTok Business SDK's com.tiktok.appevents.base.EventName (standard events the
// code tracks); toString is the event's TikTok name.
package com.tiktok.appevents.base;

public enum EventName {
    ACHIEVE_LEVEL("AchieveLevel"),
    CREATE_ROLE("CreateRole"),
    LOGIN("Login"),
    REGISTRATION("Registration");

    private final String eventName;

    EventName(String eventName) {
        this.eventName = eventName;
    }

    @Override
    public String toString() {
        return eventName;
    }
}
