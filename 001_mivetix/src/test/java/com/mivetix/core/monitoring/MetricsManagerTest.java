/*
 * Checks that the metrics service from a bootstrapped core stores samples for registered metrics
 * and raises alerts from threshold rules. Samples go to the shared MetricsStorage with the
 * namespace of their descriptor. Samples for a name that was never registered are not stored.
 * Alerts move from ACTIVE to RESOLVED through the alert manager.
 */
package com.mivetix.core.monitoring;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class MetricsManagerTest {

    @TempDir
    Path configDir;

    @Test
    void recordedSamplesAreStoredAndRaiseAlertsPastTheirThreshold() {
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            MetricsManager metrics = core.services().require(MetricsManager.class);
            MetricsStorage storage = core.services().require(MetricsStorage.class);
            metrics.registerMetric(new MetricDescriptor("frame.ms", "render", Map.of("unit", "ms")));
            // The rule fires when a frame.ms value is above 33.0. Its last argument holds back
            // repeat alerts, so 50.0 raises an alert and 70.0, recorded right after, does not.
            metrics.alertManager().addRule(new AlertRule("slow", "frame.ms", ">", 33.0, "warning", 60_000));

            metrics.recordSample("frame.ms", 16.0);
            metrics.recordSample("frame.ms", 50.0);
            metrics.recordSample("frame.ms", 70.0);
            // "unknown" has no descriptor, so it is dropped and the storage total stays at three.
            metrics.recordSample("unknown", 1.0);

            assertEquals(List.of(16.0, 50.0, 70.0),
                    storage.getSamples("frame.ms").stream().map(MetricSample::value).toList());
            assertEquals("render", storage.getSamples("frame.ms").get(0).namespace());
            assertEquals(3, storage.totalCount());

            List<Alert> active = metrics.alertManager().getAlerts(AlertState.ACTIVE);
            assertEquals(1, active.size(), "the cooldown holds back the second crossing");
            assertEquals(50.0, active.get(0).value());
            // Resolving by alert id moves the alert to RESOLVED, sets resolvedAt and removes it
            // from the active list.
            metrics.alertManager().resolve(active.get(0).alertId());
            Alert resolved = metrics.alertManager().getAlerts(AlertState.RESOLVED).get(0);
            assertNotNull(resolved.resolvedAt());
            assertTrue(metrics.alertManager().getAlerts(AlertState.ACTIVE).isEmpty());
        } finally {
            core.shutdown();
        }
    }
}
