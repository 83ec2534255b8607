/*
 * Covers the analytics service. Events pass schema validation, run through the registered
 * enrichers and are stored, and the aggregates, anomaly checks and JSON and CSV exports all read
 * those stored events. A second test checks that a cancelled scheduled export keeps its cancelled
 * status. A third checks that validation lists every missing required field instead of stopping at
 * the first.
 */
package com.mivetix.core.analyticsservice;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class AnalyticsTest {

    @TempDir
    Path dir;

    /**
     * Builds an event with a fixed timestamp of 1000 and no properties, so the CSV row below is
     * predictable.
     */
    private static AnalyticsEvent event(String id, String userId, String type, String schema) {
        return new AnalyticsEvent(id, userId, type, 1_000L, schema, Map.of());
    }

    @Test
    void eventsAreValidatedEnrichedAggregatedCheckedForAnomaliesAndExported() {
        System.setProperty("hero.client.config.dir", dir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            AnalyticsServiceManager analytics = core.services().require(AnalyticsServiceManager.class);
            // Copies the properties into a HashMap because the helper builds events with Map.of(),
            // which is immutable, then returns a new event carrying the added region.
            analytics.getEventEnricher().addEnricher("region", e -> {
                Map<String, String> properties = new HashMap<>(e.properties());
                properties.put("region", "eu");
                return new AnalyticsEvent(e.eventId(), e.userId(), e.eventType(), e.timestamp(),
                        e.schemaVersion(), properties);
            });
            // With the bounds 0 and 2, the three failed logins below are expected to produce a
            // high-severity anomaly with value 3.0.
            analytics.getAnomalyDetector().setThreshold("login_failed", 0, 2);

            for (String id : new String[]{"e1", "e2", "e3"}) {
                assertTrue(analytics.ingestEvent(event(id, "alex", "login_failed", "1.0")).success());
            }
            assertTrue(analytics.ingestEvent(event("e4", "alex", "login", "1.0")).success());
            // An empty user id and an unknown schema version 9.9 are both rejected, and rejected
            // events are left out of the 4 processed.
            assertFalse(analytics.ingestEvent(event("e5", "", "login", "1.0")).success());
            assertFalse(analytics.ingestEvent(event("e6", "alex", "login", "9.9")).success());

            // The count is 3, matching the three failed logins ingested above.
            AggregatedMetric failures = analytics.getAggregatedMetrics("login_failed", "1h");
            assertEquals(3, failures.count());
            AnomalyReport anomaly = analytics.detectAnomalies("login_failed").get(0);
            assertEquals("high", anomaly.severity());
            assertEquals(3.0, anomaly.value());
            // Plain logins have no threshold set, and no anomaly is reported for them.
            assertTrue(analytics.detectAnomalies("login").isEmpty());

            // The JSON export holds only login_failed events and carries the enriched region
            // property.
            String json = analytics.getDataExporter().exportToJson("login_failed");
            assertTrue(json.contains("\"eventId\":\"e1\"") && json.contains("\"eventId\":\"e3\""));
            assertTrue(json.contains("\"region\":\"eu\""));
            assertFalse(json.contains("\"e4\""));
            // The CSV has a header row plus one row per event and leaves the properties out; e4 is
            // the only accepted login.
            String[] csv = analytics.getDataExporter().exportToCsv("login").split("\n");
            assertArrayEquals(new String[]{"eventId,userId,eventType,timestamp", "e4,alex,login,1000"}, csv);
            assertEquals(4, analytics.getHealth().eventsProcessed());
        } finally {
            core.shutdown();
        }
    }

    @Test
    void aCancelledScheduledExportStopsAndStaysCancelled() throws InterruptedException {
        System.setProperty("hero.client.config.dir", dir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            DataExporter exporter = core.services().require(AnalyticsServiceManager.class).getDataExporter();
            // The history entry is read right after scheduling, so scheduleExport must record it
            // before returning.
            exporter.scheduleExport("login", "json", 5);
            String id = exporter.getExportHistory().get(0).id();
            exporter.cancelExport(id);
            // The pause gives any pending run time to fire, so the check shows that a cancelled
            // job does not overwrite its status.
            Thread.sleep(50);
            assertEquals("cancelled", exporter.getExportHistory().get(0).status());
        } finally {
            core.shutdown();
        }
    }

    @Test
    void everyMissingRequiredFieldIsReported() {
        SchemaValidator validator = new SchemaValidator();
        validator.registerSchema("2", new EventSchema(List.of("eventId", "userId", "eventType", "region")));
        // eventId is present, while a null userId and an empty eventType both count as missing,
        // and region is absent from the empty properties, giving three errors in schema order.
        ValidationResult result = validator.validate(new AnalyticsEvent("e1", null, "", 1L, "2", Map.of()));
        assertEquals(List.of("missing required field: userId", "missing required field: eventType",
                "missing required field: region"), result.errors());
    }
}
