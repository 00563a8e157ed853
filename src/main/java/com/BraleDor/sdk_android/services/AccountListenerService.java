/*
 * Keeps one process-wide holder for the host's AuthCallback, so code that was never handed the
 * callback can still fetch it through getInstance().
 */
package com.BraleDor.sdk_android.services;

import com.BraleDor.sdk_android.AuthCallback;

/**
 * Holds the host's {@link AuthCallback} so that the SDK's parts can report to it.
 */
public class AccountListenerService {
    /**
     * Created lazily by getInstance(); the tests set it back to null through reflection so that
     * each test starts without a callback.
     */
    private static volatile AccountListenerService _instance = null;
    private AuthCallback authListener;

    /**
     * Returns the singleton instance of {@link AccountListenerService}, creating it on first use.
     *
     * @return the singleton instance
     */
    public static AccountListenerService getInstance() {
        // The first call creates the instance and later calls return that same object, so a
        // listener set once is seen everywhere until it is replaced.
        if (_instance == null) {
            _instance = new AccountListenerService();
        }
        return _instance;
    }

    /**
     * Sets the callback that receives login, logout and payment results.
     *
     * @param listener the callback of the host
     */
    public void setAuthListener(AuthCallback listener) {
        authListener = listener;
    }

    /**
     * Returns the callback set by {@link #setAuthListener(AuthCallback)}, or null if none was set.
     *
     * @return the callback of the host
     */
    public AuthCallback getAuthListener() {
        return authListener;
    }
}
