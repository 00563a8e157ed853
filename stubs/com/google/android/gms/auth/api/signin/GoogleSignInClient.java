// Stand-in for Google Sign-In's com.google.android.gms.auth.api.signin.GoogleSignInClient.
// getSignInIntent is the intent of the account chooser (its result: see GoogleSignIn); it
// carries the requested options as extras "serverClientId" and "requestEmail". signOut and
// revokeAccess complete at once.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
                .putExtra("serverClientId", options.serverClientId)
                .putExtra("requestEmail", options.requestEmail);
    }

    /**
     * Only prints; no account is cached here, so there is nothing to clear.
     */
    public Task<Void> signOut() {
        System.out.println("[Google] signOut");
        return Tasks.forResult(null);
    }

    public Task<Void> revokeAccess() {
        System.out.println("[Google] revokeAccess");
        return Tasks.forResult(null);
    }
}
