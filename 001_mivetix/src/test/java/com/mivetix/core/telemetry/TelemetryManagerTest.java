/*
 * Checks that telemetry keeps nothing until consent is given, drops the events of disabled
 * categories and strips a personal-data key from event data. It then checks the numeric and
 * categorical summaries, and that `flush()` empties the event buffer. The core is bootstrapped
 * against a temporary config directory and shut down in `finally`.
 */
package com.mivetix.core.telemetry;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class TelemetryManagerTest {

    @TempDir
    Path dir;

    @Test
    void collectsOnlyWithConsentFiltersPersonalDataAndFlushesBatch() {
        System.setProperty("hero.client.config.dir", dir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            TelemetryManager telemetry = core.services().require(TelemetryManager.class);
            telemetry.record(MetricCategory.USAGE, "opened-menu", Map.of("menu", "main"));
            // Consent starts off, so the first event is not kept.
            assertTrue(telemetry.getAllEvents().isEmpty());

            telemetry.config().setConsent(true);
            telemetry.config().setCategoryEnabled(MetricCategory.ERROR, false);
            // The "Username" entry is removed before storage, and only "menu" reaches the stored
            // data.
            telemetry.record(MetricCategory.USAGE, "opened-menu", Map.of("menu", "main", "Username", "steve"));
            telemetry.record(MetricCategory.ERROR, "crash", Map.of());
            assertEquals(Map.of("menu", "main"), telemetry.getEvents(MetricCategory.USAGE).get(0).data());
            // ERROR was disabled before the crash event, so nothing is stored under it.
            assertTrue(telemetry.getEvents(MetricCategory.ERROR).isEmpty());

            telemetry.recordNumeric("fps", 60);
            telemetry.recordNumeric("fps", 30);
            telemetry.recordCategorical("gpu", "nvidia");
            // The mean of 60 and 30 is 45.0, and the minimum is 30.0.
            assertEquals(45.0, telemetry.getNumericSummary("fps").mean());
            assertEquals(30.0, telemetry.getNumericSummary("fps").min());
            assertEquals(Map.of("nvidia", 1L), telemetry.getCategoricalCounts("gpu"));

            telemetry.flush();
            // After a flush no events remain, whatever their category.
            assertTrue(telemetry.getAllEvents().isEmpty());
        } finally {
            core.shutdown();
        }
    }
}
