/*
 * Drives a four-key translation job from English to French and checks that submitted entries set
 * the job's progress and the French bundle. A repeated key replaces its earlier text and is
 * counted once. Unknown job ids and locales give empty results rather than errors, and a review
 * can be filed on the job.
 */
package com.mivetix.core.translation;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class TranslationPlatformManagerTest {

    @TempDir
    Path configDir;

    @Test
    void submittedEntriesDriveProgressAndTheLocaleBundle() {
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            TranslationPlatformManager platform = core.services().require(TranslationPlatformManager.class);
            TranslationJob job = platform.createTranslationJob("hud", "en", "fr",
                    List.of("menu.play", "menu.quit", "menu.options", "menu.mods"));
            assertTrue(platform.submitTranslation(job.jobId(), "menu.play", "Jouer"));
            assertTrue(platform.submitTranslation(job.jobId(), "menu.quit", "Quitter"));
            // A second text for "menu.quit" replaces the first and does not add another translated
            // key.
            assertTrue(platform.submitTranslation(job.jobId(), "menu.quit", "Quitter le jeu"));
            // An unknown job id is rejected.
            assertFalse(platform.submitTranslation("tj-99", "menu.play", "Jouer"));

            // Two of the four keys are translated, so the completion fraction is 2 / 4 = 0.5.
            assertEquals(new ProjectProgress(job.jobId(), 4, 2, 0, 0.5), platform.getProjectProgress(job.jobId()));
            // An unknown job gives a progress with zero counts under the queried id, not null.
            assertEquals(new ProjectProgress("none", 0, 0, 0, 0.0), platform.getProjectProgress("none"));

            TranslationBundle bundle = platform.getBundle("fr");
            // The bundle holds the latest text for each key.
            assertEquals(Map.of("menu.play", "Jouer", "menu.quit", "Quitter le jeu"), bundle.translations());
            assertEquals("v1", bundle.version());
            assertTrue(platform.publishBundle("fr"));
            // A locale with no job gives an empty bundle.
            assertTrue(platform.getBundle("de").translations().isEmpty());

            ReviewOutcome review = platform.submitReview(job.jobId(), "rev", "approved");
            assertEquals(job.jobId(), review.jobId());
            assertEquals("approved", review.decision());
        } finally {
            core.shutdown();
        }
    }
}
