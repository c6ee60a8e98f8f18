/*
 * Checks Utils.getDuration under an Arabic default locale, and restores the saved default in
 * finally so later tests keep theirs.
 */
package com.cydara.ott.overseas.global.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Locale;

public class UtilsTest {

    /** Durations are shown with ASCII digits whatever the device's language. */
    @Test
    public void durationUsesAsciiDigitsInEveryLocale() {
        Locale saved = Locale.getDefault();
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            assertEquals("02:05", Utils.getDuration(125));
            // 3725.9 s is 1 h 2 min 5.9 s, so the expected text drops the fraction.
            assertEquals("1:02:05", Utils.getDuration(3725.9));
        } finally {
            Locale.setDefault(saved);
        }
    }
}
