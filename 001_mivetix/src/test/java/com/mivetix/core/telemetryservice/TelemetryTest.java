/*
 * Covers the consent-gated telemetry service and the batch byte format. Emitted events are
 * accepted only for sessions that have consent, and each accepted event feeds the per-metric
 * aggregate and the health counter. A separate test checks that serialized batches round-trip and
 * that unrecognised bytes read back as an empty list.
 */
package com.mivetix.core.telemetryservice;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class TelemetryTest {

    @TempDir
    Path dir;

    /**
     * Builds an fps event from a fixed device, component, unit, level, OS and version; only the
     * id, session and value change.
     */
    private static TelemetryEvent fps(String id, String session, double value) {
        return new TelemetryEvent(id, session, "pc-1", "renderer", "fps", value, "frames", "info", "linux", "1.0.0", null);
    }

    @Test
    void onlyConsentedEventsAreCollectedBatchedAndAggregated() {
        System.setProperty("hero.client.config.dir", dir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            TelemetryServiceManager telemetry = core.services().require(TelemetryServiceManager.class);
            // No session has consent yet, so even a valid event is refused with this message.
            EmitResult refused = telemetry.emit(fps("t0", "s1", 120));
            assertFalse(refused.success());
            assertEquals("Consent not granted", refused.message());

            telemetry.getConsentFilter().setConsent("s1", true);
            // Only s1 has consent; t3 belongs to s2, and the null entry gets its own failed result
            // instead of stopping the batch.
            List<EmitResult> results = telemetry.emitBatch(Arrays.asList(fps("t1", "s1", 60), fps("t2", "s1", 30),
                    fps("t3", "s2", 90), null));
            // Results come back in input order, one per entry, including the null.
            assertEquals(List.of(true, true, false, false), results.stream().map(EmitResult::success).toList());
            AggregatedTelemetry aggregated = telemetry.getAggregatedMetric("fps", "1m");
            assertEquals(2, aggregated.count());
            // Only t1 and t2 were accepted, so the aggregate is (60 + 30) / 2 = 45.0 over two
            // events.
            assertEquals(45.0, aggregated.average());
            // Refused events are not counted as processed.
            assertEquals(2, telemetry.getHealth().eventsProcessed());

            telemetry.getConsentFilter().setConsent("s1", false);
            // Withdrawing consent blocks later events from the same session.
            assertFalse(telemetry.emit(fps("t4", "s1", 10)).success());
        } finally {
            core.shutdown();
        }
    }

    @Test
    void aPackedBatchReadsBackAndARejectedOneReadsEmpty() {
        BatchProcessor batches = new BatchProcessor();
        List<TelemetryEvent> events = List.of(fps("t1", "s1", 60));
        assertEquals(events, batches.deserializeBatch(batches.serializeBatch(events)));
        // Bytes that did not come from `serializeBatch` give an empty list rather than an error.
        assertEquals(List.of(), batches.deserializeBatch(new byte[]{1, 2, 3}));
    }
}
