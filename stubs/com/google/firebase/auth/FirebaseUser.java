// Stand-in for Firebase Auth's com.google.firebase.auth.FirebaseUser.
// The user is computed from the credential it signed in with: uid is the MD5 (hex) of
// "provider:token", email is the credential's email (Google only), and the ID token is made from
// the uid and provider.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FirebaseUser {
    private final String uid;
    private final String email;
    private final String idToken;

    FirebaseUser(AuthCredential credential) {
        uid = md5Hex(credential.provider + ":" + credential.token);
        email = credential.email;
        idToken = "firebase." + credential.provider + "." + uid;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    /**
     * forceRefresh is ignored and the token is fixed, not a signed JWT as Firebase returns.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult(idToken));
    }

    private static String md5Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
