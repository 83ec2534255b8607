/*
 * Turns stored events into JSON or CSV text and records each export in a history keyed by a random
 * UUID. Both formats use matching, which selects events whose type equals the query string and
 * orders them by ascending timestamp, reading a fresh copy of the shared ingestor's events each
 * time. Scheduled exports run on one background thread and only refresh their history record.
 * cancelExport stops the task and marks the record cancelled.
 */
package com.mivetix.core.analyticsservice;

import com.google.gson.Gson;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Exports analytics data. A query names an event type; its ingested events are exported oldest
 * first.
 */
public class DataExporter {

    private static final Logger log = LoggerFactory.getLogger(DataExporter.class);
    private static final Gson GSON = new Gson();

    private final Map<String, ExportRecord> exports = new ConcurrentHashMap<>();
    /**
     * Holds the futures of scheduled exports by id so cancelExport can stop them; one-off exports
     * never appear here.
     */
    private final Map<String, ScheduledFuture<?>> scheduledExports = new ConcurrentHashMap<>();
    /**
     * One thread runs every scheduled export, so runs of different exports never overlap but can
     * delay each other.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    private final EventIngestor eventIngestor;

    public DataExporter(EventIngestor eventIngestor) {
        this.eventIngestor = eventIngestor;
    }

    private List<AnalyticsEvent> matching(String query) {
        // The type match is exact and case-sensitive. The source copy comes from an unordered map,
        // so events with equal timestamps have no set relative order.
        return eventIngestor.getEvents().stream()
                .filter(e -> query.equals(e.eventType()))
                .sorted(Comparator.comparingLong(AnalyticsEvent::timestamp))
                .toList();
    }

    /**
     * Export query results as JSON string.
     */
    public String exportToJson(String query) {
        if (query == null) return "[]";
        String id = UUID.randomUUID().toString();
        long now = Instant.now().toEpochMilli();
        ExportRecord record = new ExportRecord(id, query, "json", "completed", now);
        exports.put(id, record);
        log.info("Exported query {} to JSON as {}", query, id);
        // Backslashes are escaped before quotes so that the backslash added for a quote is not
        // doubled: a"b becomes a\"b. Only these two characters are escaped.
        String escapedQuery = query.replace("\\", "\\\\").replace("\"", "\\\"");
        return "{\"exportId\":\"" + id + "\",\"query\":\"" + escapedQuery + "\",\"data\":"
                + GSON.toJson(matching(query)) + "}";
    }

    /**
     * Export query results as CSV string, one line per event.
     */
    public String exportToCsv(String query) {
        if (query == null) return "";
        String id = UUID.randomUUID().toString();
        long now = Instant.now().toEpochMilli();
        ExportRecord record = new ExportRecord(id, query, "csv", "completed", now);
        exports.put(id, record);
        log.info("Exported query {} to CSV as {}", query, id);
        // The header is always present, so a type with no events gives only that line. Rows are
        // joined with '\n' and there is no trailing newline.
        StringBuilder csv = new StringBuilder("eventId,userId,eventType,timestamp");
        for (AnalyticsEvent e : matching(query)) {
            csv.append('\n').append(e.eventId()).append(',').append(e.userId()).append(',')
                    .append(e.eventType()).append(',').append(e.timestamp());
        }
        return csv.toString();
    }

    /**
     * Schedule a periodic export.
     */
    public void scheduleExport(String query, String format, long intervalMs) {
        if (query == null || format == null) return;
        String id = UUID.randomUUID().toString();
        long now = Instant.now().toEpochMilli();
        ExportRecord record = new ExportRecord(id, query, format, "scheduled", now);
        exports.put(id, record);
        // The initial delay is 0, so the first run is immediate. intervalMs must be positive or
        // scheduleAtFixedRate throws IllegalArgumentException. Each run writes a fresh "completed"
        // record with the current time, unless the export has been cancelled meanwhile.
        scheduledExports.put(id, scheduler.scheduleAtFixedRate(() -> {
            log.info("Running scheduled export {} for query {}", id, query);
            ExportRecord completed = new ExportRecord(id, query, format, "completed",
                    Instant.now().toEpochMilli());
            exports.computeIfPresent(id, (k, r) -> "cancelled".equals(r.status()) ? r : completed);
        }, 0, intervalMs, TimeUnit.MILLISECONDS));
        log.info("Scheduled export {} for query {} format {} interval {}ms", id, query, format, intervalMs);
    }

    public List<ExportRecord> getExportHistory() {
        return List.copyOf(exports.values());
    }

    public void cancelExport(String exportId) {
        if (exportId == null) return;
        ScheduledFuture<?> task = scheduledExports.remove(exportId);
        // Passing false lets a run already in progress finish. That run's computeIfPresent may
        // write "completed" before the put below, which then overwrites it, and any later run sees
        // "cancelled" and keeps it.
        if (task != null) task.cancel(false);
        ExportRecord record = exports.get(exportId);
        if (record != null) {
            // createdAt is taken from the current record, which for a scheduled export is the time
            // of its latest run. Any id in the history, including a one-off export, can be marked
            // cancelled.
            ExportRecord updated = new ExportRecord(record.id(), record.query(), record.format(),
                    "cancelled", record.createdAt());
            exports.put(exportId, updated);
            log.info("Cancelled export {}", exportId);
        }
    }
}
