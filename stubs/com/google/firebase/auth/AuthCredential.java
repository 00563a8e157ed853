// Stand-in for Firebase Auth's com.google.firebase.auth.AuthCredential: what a provider
// (GoogleAuthProvider, FacebookAuthProvider) hands to FirebaseAuth.signInWithCredential.
package com.google.firebase.auth;

public class AuthCredential {
    final String provider;
    final String token;
    final String email;

    AuthCredential(String provider, String token, String email) {
        this.provider = provider;
        this.token = token;
        this.email = email;
    }
}
