/*
 * Runs the localization service through a bootstrapped core. Locales and translations are added,
 * looked up and searched. A project's status is then computed from how many source-locale keys
 * each target locale already has, and the translation memory is queried for best matches.
 */
package com.mivetix.core.localizationservice;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class LocalizationServiceManagerTest {

    @TempDir
    Path configDir;

    @Test
    void projectStatusCountsTheKeysStillMissingInTargetLocales() {
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            LocalizationServiceManager localization = core.services().require(LocalizationServiceManager.class);
            assertTrue(localization.addLocale("de", "Deutsch"));
            // A locale code can be added once; a second call with a new display name is refused.
            assertFalse(localization.addLocale("de", "German"));
            localization.addTranslation("en", "menu.play", "Play");
            localization.addTranslation("en", "menu.quit", "Quit");
            localization.addTranslation("de", "menu.play", "Spielen");
            // This key is not among the en source keys, so it adds nothing to the project counted
            // below.
            localization.addTranslation("fr", "menu.extra", "not in the source");
            assertEquals("Spielen", localization.getTranslation("de", "menu.play"));
            assertEquals(Map.of("menu.play", "Spielen"), localization.getTranslations("de"));
            assertEquals(List.of(new TranslationEntry("en", "menu.quit", "Quit")),
                    localization.searchTranslations("QUIT"));

            LocalizationProject project = localization.createProject("HUD", "en", List.of("de", "fr"));
            ProjectStatus status = localization.getProjectStatus(project.projectId());
            assertEquals(2, status.totalKeys());
            assertEquals(1, status.translatedKeys());
            // Progress is translated keys over source keys times target locales. Two keys across
            // de and fr make 4 slots, and only de has menu.play, so 1 / 4 = 0.25.
            assertEquals(0.25, status.progress());
            assertNull(localization.getProjectStatus("unknown"));

            TranslationMemory memory = localization.translationMemory();
            memory.storeEntry("de", "menu.play", "Spielen");
            memory.storeEntry("de", "menu.multi", "Mehrspieler spielen");
            // Of the two stored values, the expected best match for "spielen" is the one holding
            // that exact lowercase word. A query found in neither value gives null.
            assertEquals("Mehrspieler spielen", memory.findBestMatch("spielen").value());
            assertNull(memory.findBestMatch("Beenden"));
        } finally {
            core.shutdown();
        }
    }
}
