/*
 * Maps schema version strings to lists of required field names and checks each event against the
 * schema its own version names. validate collects every missing field rather than stopping at the
 * first, so a result lists all gaps in the schema's field order. Schemas can be registered at any
 * time, and an event whose version has not been registered fails.
 */
package com.mivetix.core.analyticsservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Validates event schemas.
 */
public class SchemaValidator {

    private static final Logger log = LoggerFactory.getLogger(SchemaValidator.class);

    private final Map<String, EventSchema> schemas = new ConcurrentHashMap<>();
    /**
     * Counts registration calls, not distinct versions: registering "1.0" twice replaces the
     * schema but makes schemaCount return 2.
     */
    private final AtomicInteger count = new AtomicInteger();

    public SchemaValidator() {}

    /**
     * Register an event schema.
     */
    public void registerSchema(String version, EventSchema schema) {
        if (version == null || schema == null) {
            log.warn("Cannot register schema with null arguments");
            return;
        }
        schemas.put(version, schema);
        count.incrementAndGet();
        log.info("Registered schema version {}", version);
    }

    /**
     * Validate an event against its declared schema.
     */
    public ValidationResult validate(AnalyticsEvent event) {
        if (event == null || event.schemaVersion() == null) {
            return new ValidationResult(false, List.of("null event or schema version"));
        }
        EventSchema schema = schemas.get(event.schemaVersion());
        if (schema == null) {
            return new ValidationResult(false, List.of("unknown schema version: " + event.schemaVersion()));
        }
        List<String> errors = new ArrayList<>();
        for (String field : schema.requiredFields()) {
            // Only these four names map to event fields. Any other name yields null and is always
            // reported missing, so a schema listing such a field rejects every event.
            String value = switch (field) {
                case "eventId" -> event.eventId();
                case "userId" -> event.userId();
                case "eventType" -> event.eventType();
                // String.valueOf never gives null or an empty string, so timestamp is never
                // reported missing.
                case "timestamp" -> String.valueOf(event.timestamp());
                default -> null;
            };
            // An empty string counts as missing, the same as null.
            if (value == null || value.isEmpty()) {
                errors.add("missing required field: " + field);
            }
        }
        if (errors.isEmpty()) {
            log.info("Event {} validated against schema {}", event.eventId(), event.schemaVersion());
            return new ValidationResult(true, List.of());
        }
        log.warn("Event {} failed validation: {}", event.eventId(), errors);
        // For example, an event with userId "" under schema 1.0 fails with the single error
        // "missing required field: userId".
        return new ValidationResult(false, List.copyOf(errors));
    }

    /**
     * Validate a batch of events.
     */
    public List<ValidationResult> validateBatch(List<AnalyticsEvent> events) {
        if (events == null) return List.of();
        List<ValidationResult> results = new ArrayList<>();
        for (AnalyticsEvent e : events) {
            results.add(validate(e));
        }
        return List.copyOf(results);
    }

    /**
     * Get a schema by version.
     */
    public EventSchema getSchema(String version) {
        if (version == null) return null;
        return schemas.get(version);
    }

    /**
     * Get schema count.
     */
    public int schemaCount() {
        return count.get();
    }
}
