// Stand-in for Firebase Dynamic Links (com.google.firebase.dynamiclinks.FirebaseDynamicLinks).
// The link is the launching intent's data Uri; without one the Task's result is null.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseDynamicLinks {
    private static FirebaseDynamicLinks instance;

    public static synchronized FirebaseDynamicLinks getInstance() {
        if (instance == null) {
            instance = new FirebaseDynamicLinks();
        }
        return instance;
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri link = intent != null ? intent.getData() : null;
        return Tasks.forResult(link != null ? new PendingDynamicLinkData(link) : null);
    }
}
