/*
 * Names the stored keys; each constant's name() is its key.
 */
package com.BraleDor.sdk_android.helpers.database;

/**
 * Keys of the values kept in {@link AppPreferencesEnum}.
 */
public enum AppKey {
    ACCESS_TOKEN,
    REFRESH_TOKEN,
    USER_ID,
    LOGIN_TYPE,
    AUTH,
    NOTIFY
}
