/*
 * Bundles the user id, access token and user name of a completed sign-in; all three fields are
 * final, so a value never changes after construction.
 */
package com.BraleDor.sdk_android.models;

/**
 * The account that has just signed in, as reported to the host.
 */
public class UserLogin {
    private final int userId;
    private final String accessToken;
    private final String userName;

    public UserLogin(int userId, String accessToken, String userName) {
        this.userId = userId;
        this.accessToken = accessToken;
        this.userName = userName;
    }

    public int getUserId() {
        return userId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getUserName() {
        return userName;
    }
}
