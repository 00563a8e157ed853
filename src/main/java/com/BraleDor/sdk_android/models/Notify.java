/*
 * Carries a notification's title and body, set once by the constructor and read back through the
 * two getters.
 */
package com.BraleDor.sdk_android.models;

/**
 * A received notification, kept as a list by DatabaseHelper.
 */
public class Notify {
    private String title;
    private String body;

    public Notify(String title, String body) {
        this.title = title;
        this.body = body;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }
}
