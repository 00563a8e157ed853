// Stand-in for the Facebook SDK's com.facebook.AccessToken: the token of the logged-in user.
// The current token is set by a successful login (LoginManager) and cleared by logOut.
package com.facebook;

public class AccessToken {
    private static AccessToken current;

    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
