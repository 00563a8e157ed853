// Stand-in for Firebase Auth's com.google.firebase.auth.FirebaseAuth.
// signInWithCredential signs in the user computed from the credential (see FirebaseUser);
// getCurrentUser is null until then and again after signOut.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Never fails and verifies nothing; Firebase Auth checks the credential on its servers and can
     * fail.
     */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        currentUser = new FirebaseUser(credential);
        System.out.println("[Firebase] signInWithCredential " + credential.provider + " -> uid " + currentUser.getUid()
                + ", email " + currentUser.getEmail());
        return Tasks.forResult(new AuthResult());
    }

    public void signOut() {
        currentUser = null;
    }
}
