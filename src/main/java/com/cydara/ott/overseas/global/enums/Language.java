package com.cydara.ott.overseas.global.enums;

import android.content.Context;

import java.util.Locale;

/**
 * The app's languages, the identifiers the backend and its web pages take for them, and their
 * alternative (three-letter) identifiers.
 */
public enum Language {
    en("eng"), tc("chi"), sc("chi");

    private final String altIdentifier;

    Language(String altIdentifier) {
        this.altIdentifier = altIdentifier;
    }

    /**
     * The identifier of the language setting; with no setting, that of the device's language
     * (Traditional Chinese for Taiwan, Hong Kong and Macau, Simplified for other Chinese, else English).
     */
    public static String getLangIdentifier(Context context, String language) {
        if (language != null) {
            for (Language value : values()) {
                if (value.name().equalsIgnoreCase(language)) {
                    return value.name();
                }
            }
            return en.name();
        }
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        if (!"zh".equals(locale.getLanguage())) {
            return en.name();
        }
        return "Hant".equals(locale.getScript()) || Locale.TAIWAN.getCountry().equals(locale.getCountry())
                || "HK".equals(locale.getCountry()) || "MO".equals(locale.getCountry()) ? tc.name() : sc.name();
    }

    /** The alternative identifier of the language that getLangIdentifier gives. */
    public static String getAltLangIdentifier(Context context, String language) {
        return valueOf(getLangIdentifier(context, language)).altIdentifier;
    }
}
