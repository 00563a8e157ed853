/*
 * Maps each offered language to a two-letter code held in a final field, so printing a constant
 * such as KOREAN yields "ko" rather than its name.
 */
package com.BraleDor.sdk_android.models.enums;

import androidx.annotation.NonNull;

/**
 * The languages the SDK offers. {@link #toString()} gives the locale language code.
 */
public enum Language {
    VIETNAMESE("vi"),
    ENGLISH("en"),
    THAI("th"),
    INDONESIAN("id"),
    PORTUGUESE_BR("pt"),
    CHINESE("zh"),
    SPANISH("es"),
    KOREAN("ko");

    private final String code;

    Language(String code) {
        this.code = code;
    }

    @NonNull
    @Override
    public String toString() {
        return code;
    }
}
