package com.cydara.ott.overseas.global.enums;

import android.content.Context;

/**
 * The app's display languages: the identifier the backend takes for each, and its alternative
 * (three-letter) identifier.
 */
public enum Language {
    ENGLISH("en", "eng"), CHINESE("zh", "chi");

    private final String identifier;
    private final String altIdentifier;

    Language(String identifier, String altIdentifier) {
        this.identifier = identifier;
        this.altIdentifier = altIdentifier;
    }

    /** The language whose identifier is the given one; English when none is. */
    private static Language of(String language) {
        for (Language l : values()) {
            if (l.identifier.equals(language)) {
                return l;
            }
        }
        return ENGLISH;
    }

    public static String getLangIdentifier(Context context, String language) {
        return of(language).identifier;
    }

    public static String getAltLangIdentifier(Context context, String language) {
        return of(language).altIdentifier;
    }
}
