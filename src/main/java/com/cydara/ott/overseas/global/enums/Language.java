package com.cydara.ott.overseas.global.enums;

import android.content.Context;

import java.util.Locale;

/**
 * The app's languages and the identifiers the backend and its web pages take for them.
 */
public enum Language {
    en, tc, sc;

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
}
