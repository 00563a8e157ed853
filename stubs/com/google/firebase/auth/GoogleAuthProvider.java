// Stand-in for Firebase Auth's com.google.firebase.auth.GoogleAuthProvider.
// The credential keeps the Google ID token and the email written in it: the token's middle part
// is base64url JSON (see the GoogleSignIn stand-in), read here for "email".
package com.google.firebase.auth;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class GoogleAuthProvider {
    public static AuthCredential getCredential(String idToken, String accessToken) {
        // Requires the idToken and ignores accessToken, while Firebase accepts either one.
        if (idToken == null || idToken.isEmpty()) {
            throw new IllegalArgumentException("Must specify an idToken");
        }
        String email = null;
        try {
            String payload = new String(Base64.getUrlDecoder().decode(idToken.split("\\.")[1]), StandardCharsets.UTF_8);
            email = new JSONObject(payload).optString("email", null);
        } catch (Exception e) {
            // not a token with a readable payload: the credential has no email
        }
        return new AuthCredential("google.com", idToken, email);
    }
}
