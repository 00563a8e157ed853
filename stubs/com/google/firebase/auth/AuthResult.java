// Stand-in for Firebase Auth's com.google.firebase.auth.AuthResult: the result of a sign-in (the
// code reads the signed-in user from FirebaseAuth.getCurrentUser instead).
package com.google.firebase.auth;

public class AuthResult {
    AuthResult() {
    }
}
