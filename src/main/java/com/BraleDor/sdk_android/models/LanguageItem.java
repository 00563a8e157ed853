/*
 * Immutable holder filled once by the constructor; only the language and the name have getters.
 */
package com.BraleDor.sdk_android.models;

import com.BraleDor.sdk_android.models.enums.Language;

/**
 * One row of the language list: the language, its display name and its icon.
 */
public class LanguageItem {
    private final Language language;
    private final String name;
    private final String icon;

    public LanguageItem(Language language, String name, String icon) {
        this.language = language;
        this.name = name;
        this.icon = icon;
    }

    public Language getLanguage() {
        return language;
    }

    public String getName() {
        return name;
    }
}
