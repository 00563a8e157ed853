// Stand-in for Firebase's com.google.firebase.FirebaseApp (the app-wide Firebase setup).
// Here it only remembers that it was set up, once per process.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp app;

    /**
     * Never null here; Firebase answers null without configured options.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (app == null) {
            app = new FirebaseApp();
            System.out.println("[Firebase] initializeApp " + context.getPackageName());
        }
        return app;
    }
}
