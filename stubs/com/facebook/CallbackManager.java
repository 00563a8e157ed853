// Stand-in for the Facebook SDK's com.facebook.CallbackManager: routes onActivityResult to the
// callback registered for the request code (LoginManager registers the login one, 64206).
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {
    public interface Callback {
        boolean onActivityResult(int resultCode, Intent data);
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private final Map<Integer, Callback> callbacks = new HashMap<>();

    public void registerCallback(int requestCode, Callback callback) {
        callbacks.put(requestCode, callback);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = callbacks.get(requestCode);
        return callback != null && callback.onActivityResult(resultCode, data);
    }
}
