// Stand-in for Firebase Auth's com.google.firebase.auth.FacebookAuthProvider.
// The credential keeps the Facebook access token; it carries no email.
package com.google.firebase.auth;

public class FacebookAuthProvider {
    public static AuthCredential getCredential(String accessToken) {
        if (accessToken == null || accessToken.isEmpty()) {
            throw new IllegalArgumentException("Must specify an accessToken");
        }
        return new AuthCredential("facebook.com", accessToken, null);
    }
}
