/*
 * Checks how LocalizationManager resolves a key: first the current locale's bundle, then the EN_US
 * bundle, then the key itself, with format arguments applied to the text found. It also shows that
 * choosing an unregistered locale leaves EN_US current, and that registering EN_US again gives the
 * bundle used as fallback.
 */
package com.mivetix.core.localization;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class LocalizationManagerTest {

    @Test
    void keysTranslateInTheCurrentLocaleThenEnglishThenAsThemselves() {
        LocalizationManager localization = new LocalizationManager();
        localization.getBundle(LocaleCode.EN_US).put("menu.play", "Play");
        localization.getBundle(LocaleCode.EN_US).put("menu.quit", "Quit");
        localization.getBundle(LocaleCode.EN_US).put("hello", "Hello %s");
        localization.registerLocale(LocaleCode.DE_DE).put("menu.play", "Spielen");

        localization.setLocale(LocaleCode.DE_DE);
        assertEquals("Spielen", localization.translate("menu.play"));
        assertEquals("Quit", localization.translate("menu.quit"), "falls back to English");
        assertEquals("menu.none", localization.translate("menu.none"));
        assertEquals("-", localization.translateOrDefault("menu.none", "-"));
        // The "%s" in the English text is filled with the single argument passed after the key.
        assertEquals("Hello Steve", localization.translate("hello", "Steve"));

        localization.setLocale(LocaleCode.FR_FR);
        assertEquals(LocaleCode.EN_US, localization.getCurrentLocale(), "an unregistered locale gives English");
        assertEquals("Play", localization.translate("menu.play"));

        localization.registerLocale(LocaleCode.EN_US).put("menu.back", "Back");
        localization.setLocale(LocaleCode.DE_DE);
        assertEquals("Back", localization.translate("menu.back"), "a registered EN_US bundle is the fallback");
    }
}
