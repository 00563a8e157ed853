// Stand-in for Google Sign-In's com.google.android.gms.auth.api.signin.GoogleSignIn.
//
// The sign-in result Intent (the data of onActivityResult for the sign-in intent) carries the
// chosen account as extras:
//   "email" (required): the account's email;
//   "id" (optional): the Google account id; when absent it is made from the email.
// A test or the start builds it, e.g. new Intent().putExtra("email", "ann@example.com").
// The account's ID token is an unsigned JWT whose middle part is base64url JSON
// {"iss":"https://accounts.google.com","sub":id,"email":email}, so the same account always gets
// the same token (the Firebase Auth stand-in reads the email back from it).
// Without an intent or an email the Task fails with ApiException status 12501 (sign-in cancelled).
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class GoogleSignIn {
    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data != null ? data.getStringExtra("email") : null;
        if (email == null || email.isEmpty()) {
            return Tasks.forException(new ApiException(new Status(12501)));
        }
        String id = data.getStringExtra("id");
        if (id == null || id.isEmpty()) {
            id = idFromEmail(email);
        }
        try {
            JSONObject payload = new JSONObject()
                    .put("iss", "https://accounts.google.com")
                    .put("sub", id)
                    .put("email", email);
            Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
            // The header {"alg":"none"} and the empty part after the last dot mean nothing can
            // verify it, unlike Google's signed tokens.
            String idToken = encoder.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                    + encoder.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8)) + ".";
            return Tasks.forResult(new GoogleSignInAccount(email, idToken));
        } catch (JSONException e) {
            return Tasks.forException(e);
        }
    }

    // 21 decimal digits, like a Google account id, from the MD5 of the lower-cased email.
    private static String idFromEmail(String email) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(email.toLowerCase().getBytes(StandardCharsets.UTF_8));
            // The 128-bit digest has at most 39 decimal digits, so "%040d" pads it to 40 and
            // dropping the first 19 leaves the last 21.
            return String.format("%040d", new BigInteger(1, digest)).substring(19);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
