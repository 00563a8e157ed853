// Stand-in for Google Sign-In's com.google.android.gms.auth.api.signin.GoogleSignInAccount:
// the account chosen on the sign-in screen (see GoogleSignIn for how it is made).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String email;
    private final String idToken;

    /**
     * Both are set even without requestEmail or requestIdToken, unlike Google Sign-In.
     */
    GoogleSignInAccount(String email, String idToken) {
        this.email = email;
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getEmail() {
        return email;
    }
}
