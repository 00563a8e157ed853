/*
 * Names the three sign-in routes; fromString turns a stored name back into one of them.
 */
package com.BraleDor.sdk_android.models.enums;

/**
 * How the account signed in. The name is what is stored and sent to the server as "source".
 */
public enum LoginType {
    NEXT_ID,
    GOOGLE,
    FACEBOOK;

    /**
     * Maps a stored name back to its type.
     *
     * @param value the stored name
     * @return the type of that name, or {@link #NEXT_ID} for an unknown name
     */
    public static LoginType fromString(String value) {
        for (LoginType type : values()) {
            if (type.name().equals(value)) {
                return type;
            }
        }
        // Matching is exact and case-sensitive, so "google", an empty string or null all fall
        // through to NEXT_ID.
        return NEXT_ID;
    }
}
