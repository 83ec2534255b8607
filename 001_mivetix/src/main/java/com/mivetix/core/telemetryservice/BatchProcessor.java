/*
 * Validates batches of telemetry events and converts them to and from bytes using Java object
 * serialization. processBatch counts a null event or an event without an id as failed, adds the
 * remaining events to a running total and sums a per-event size estimate. serializeBatch and
 * deserializeBatch are a pair: one writes a list with ObjectOutputStream and the other reads it
 * back under BATCH_FILTER. Both turn any exception into an empty result.
 */
package com.mivetix.core.telemetryservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Batch processor for efficient telemetry ingestion.
 */
public class BatchProcessor {

    private static final Logger log = LoggerFactory.getLogger(BatchProcessor.class);
    /**
     * The filter accepts classes in java.lang, java.util, java.time and this package. The trailing
     * !* rejects every other class, which makes readObject throw, and deserializeBatch catches
     * that.
     */
    private static final ObjectInputFilter BATCH_FILTER = ObjectInputFilter.Config.createFilter(
            "java.lang.*;java.util.*;java.time.*;com.mivetix.core.telemetryservice.*;!*");
    private final AtomicLong processedCount = new AtomicLong();

    /**
     * Process a batch of telemetry events.
     */
    public BatchResult processBatch(List<TelemetryEvent> events) {
        if (events == null || events.isEmpty()) {
            return new BatchResult(0, 0, 0, 0);
        }

        long start = System.currentTimeMillis();
        int failed = 0;

        for (TelemetryEvent event : events) {
            // Null events and events with no id are failed. Every other event counts as processed,
            // with no further checks.
            if (event == null || event.eventId() == null) {
                failed++;
            }
        }

        int processed = events.size() - failed;
        processedCount.addAndGet(processed);

        // The size sum covers all events, including failed ones, and estimateSize gives 0 for a
        // null event.
        long sizeBytes = events.stream()
                .mapToLong(e -> estimateSize(e))
                .sum();

        long durationMs = System.currentTimeMillis() - start;

        log.debug("Processed batch: {} processed, {} failed, {}ms", processed, failed, durationMs);
        return new BatchResult(processed, failed, sizeBytes, durationMs);
    }

    /**
     * Serialize a batch for transmission.
     */
    public byte[] serializeBatch(List<TelemetryEvent> events) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            // The events are copied into an ArrayList before writing. If any element cannot be
            // serialized, writeObject throws and the catch below returns an empty array.
            oos.writeObject(new ArrayList<>(events));
            oos.flush();
            return bos.toByteArray();
        } catch (Exception e) {
            log.error(e, "Failed to compress batch");
            // An empty array on failure is mapped back to an empty list by deserializeBatch.
            return new byte[0];
        }
    }

    /**
     * Deserialize a batch.
     */
    @SuppressWarnings("unchecked")
    public List<TelemetryEvent> deserializeBatch(byte[] data) {
        if (data == null || data.length == 0) {
            return List.of();
        }

        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            ObjectInputStream ois = new ObjectInputStream(bis);
            // The filter must be set before readObject is called so that it applies to every
            // object read from this stream.
            ois.setObjectInputFilter(BATCH_FILTER);
            // The cast checks only that the result is a List. A non-List object throws
            // ClassCastException inside the try and yields an empty list.
            return (List<TelemetryEvent>) ois.readObject();
        } catch (Exception e) {
            log.error(e, "Failed to decompress batch");
            return List.of();
        }
    }

    /**
     * Get the total processed count.
     */
    public long getProcessedCount() {
        return processedCount.get();
    }

    // Rough size estimate: two bytes per character of each string field.
    private long estimateSize(TelemetryEvent event) {
        if (event == null) return 0;
        long size = 0;
        // For example, an eventId of "ab12" adds 8 bytes.
        if (event.eventId() != null) size += event.eventId().length() * 2L;
        if (event.sessionId() != null) size += event.sessionId().length() * 2L;
        if (event.deviceId() != null) size += event.deviceId().length() * 2L;
        if (event.component() != null) size += event.component().length() * 2L;
        if (event.metricName() != null) size += event.metricName().length() * 2L;
        if (event.unit() != null) size += event.unit().length() * 2L;
        if (event.severity() != null) size += event.severity().length() * 2L;
        if (event.platform() != null) size += event.platform().length() * 2L;
        if (event.buildVersion() != null) size += event.buildVersion().length() * 2L;
        if (event.correlationId() != null) size += event.correlationId().length() * 2L;
        return size;
    }
}
