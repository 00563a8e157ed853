/*
 * Computes an MD5 digest and writes it as hex. MessageDigest.getInstance returns a new digest on
 * each call, so callers share no state.
 */
package com.BraleDor.sdk_android.helpers.secure;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashing helpers.
 */
public class OSCrypt {
    /**
     * Returns the MD5 of the UTF-8 bytes of the text as lower-case hex.
     *
     * @param text the text to hash
     * @return 32 lower-case hex digits, or null if MD5 is not available
     */
    public static String MD5(String text) {
        try {
            final byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            final StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns a signed byte into 0 to 255, so byte -1 becomes 255 and prints
                // "ff"; %02x pads 10 to "0a".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.e("OSCrypt", "MD5: " + e.getMessage());
        }
        return null;
    }
}
