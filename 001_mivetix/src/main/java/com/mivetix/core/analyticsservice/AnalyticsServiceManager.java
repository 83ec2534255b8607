/*
 * Wires the analytics components into one pipeline and serves as the entry point for callers. An
 * event passes a null check, schema validation and enrichment, then is stored in EventIngestor,
 * and each stored event adds 1.0 to the metric named after its type. Each outcome is counted in
 * AnalyticsDiagnostics. The same EventIngestor instance is handed to DataExporter, so exports see
 * the events ingested here, and anomaly checks read the running sums that ingestion builds up in
 * MetricsAggregator.
 */
package com.mivetix.core.analyticsservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Facade for the AnalyticsService pipeline.
 */
public class AnalyticsServiceManager {

    private static final Logger log = LoggerFactory.getLogger(AnalyticsServiceManager.class);

    private final EventIngestor eventIngestor;
    private final SchemaValidator schemaValidator;
    private final EventEnricher eventEnricher;
    private final MetricsAggregator metricsAggregator;
    private final AnomalyDetector anomalyDetector;
    private final DataExporter dataExporter;
    private final AnalyticsDiagnostics diagnostics;

    private final AtomicInteger eventsProcessed = new AtomicInteger();
    private final long startTime = Instant.now().toEpochMilli();

    public AnalyticsServiceManager() {
        this.eventIngestor = new EventIngestor();
        this.schemaValidator = new SchemaValidator();
        this.eventEnricher = new EventEnricher();
        this.metricsAggregator = new MetricsAggregator();
        this.anomalyDetector = new AnomalyDetector();
        // DataExporter must share this ingestor rather than own one, or its queries would find
        // none of the events ingested through this manager.
        this.dataExporter = new DataExporter(eventIngestor);
        this.diagnostics = new AnalyticsDiagnostics();
        // The schema clients send by default.
        schemaValidator.registerSchema("1.0",
                new EventSchema(List.of("eventId", "userId", "eventType", "timestamp")));
    }

    public IngestResult ingestEvent(AnalyticsEvent event) {
        if (event == null) {
            diagnostics.recordEventRejected();
            diagnostics.recordError("ingestEvent", "null event");
            return new IngestResult(false, null, "null event");
        }
        // Validation runs on the event as sent, before any enricher runs, so fields set by an
        // enricher cannot satisfy the schema.
        ValidationResult validation = schemaValidator.validate(event);
        if (!validation.valid()) {
            diagnostics.recordEventRejected();
            diagnostics.recordError("ingestEvent", "validation failed: " + String.join(",", validation.errors()));
            return new IngestResult(false, event.eventId(), "validation failed");
        }
        AnalyticsEvent enriched = eventEnricher.enrich(event);
        // Enrichers may replace the event, so storage and the metric name use the enriched copy.
        // If an enricher clears the id or type, the ingestor rejects the event and only the
        // rejected counter moves, with no error entry.
        IngestResult result = eventIngestor.ingest(enriched);
        if (result.success()) {
            // Each event counts one toward the metric named after its type.
            metricsAggregator.recordValue(enriched.eventType(), 1.0);
            eventsProcessed.incrementAndGet();
            diagnostics.recordEventIngested();
            log.info("Event {} ingested successfully", event.eventId());
        } else {
            diagnostics.recordEventRejected();
        }
        return result;
    }

    public List<IngestResult> ingestBatch(List<AnalyticsEvent> events) {
        if (events == null) return List.of();
        List<IngestResult> results = new ArrayList<>();
        for (AnalyticsEvent e : events) {
            results.add(ingestEvent(e));
        }
        return List.copyOf(results);
    }

    public EventSchema getSchema(String version) {
        if (version == null) return null;
        return schemaValidator.getSchema(version);
    }

    public ServiceHealth getHealth() {
        long uptime = Instant.now().toEpochMilli() - startTime;
        double rate = eventIngestor.getIngestionRate();
        List<String> warnings = new ArrayList<>();
        // This count comes from the ingestor, so it covers only events rejected inside ingest.
        // Null events and schema failures are recorded only by the diagnostics counter.
        long rejected = eventIngestor.getRejectedCount();
        if (rejected > 0) {
            warnings.add(rejected + " events rejected");
        }
        return new ServiceHealth("healthy", uptime, eventsProcessed.get(), rate, warnings);
    }

    public AggregatedMetric getAggregatedMetrics(String metricName, String period) {
        if (metricName == null || period == null) {
            diagnostics.recordError("getAggregatedMetrics", "null arguments");
            return new AggregatedMetric(metricName == null ? "unknown" : metricName,
                    period == null ? "unknown" : period, 0.0, 0L, Instant.now().toEpochMilli());
        }
        diagnostics.recordAggregation();
        return metricsAggregator.aggregate(metricName, period);
    }

    public List<AnomalyReport> detectAnomalies(String metricName) {
        if (metricName == null) return List.of();
        // Without a threshold for the metric, no check is made at all; getThresholds copies the
        // whole map on each call.
        ThresholdConfig config = anomalyDetector.getThresholds().get(metricName);
        if (config == null) return List.of();
        // The current value is a cumulative sum, so for a type fed only by ingestEvent it equals
        // the number of events ingested. Three "click" events give 3.0, which a threshold of [0,
        // 2] flags as "high".
        double currentValue = metricsAggregator.getCurrentValue(metricName);
        AnomalyReport report = anomalyDetector.detect(metricName, currentValue);
        if (report == null) return List.of();
        // The single report is returned even when its severity is "none".
        return List.of(report);
    }

    public EventEnricher getEventEnricher() {
        return eventEnricher;
    }

    public AnomalyDetector getAnomalyDetector() {
        return anomalyDetector;
    }

    public DataExporter getDataExporter() {
        return dataExporter;
    }
}
