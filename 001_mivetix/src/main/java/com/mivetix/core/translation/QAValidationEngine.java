/*
 * Grades each translation value by severity, records every result in an in-memory history under a
 * generated "vi-" id, and summarises that history by severity. validateBundle sends each entry
 * through validateTranslation, so bundle checks land in the same history and count in the same
 * stats. The history only grows, and each validation call adds one entry even when the value is
 * valid.
 */
package com.mivetix.core.translation;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Validates quality and accuracy of translations
 */
public class QAValidationEngine {
    private static final Logger log = LoggerFactory.getLogger(QAValidationEngine.class);

    private final ConcurrentHashMap<String, ValidationIssue> validationHistory = new ConcurrentHashMap<>();
    private final AtomicLong counter = new AtomicLong();
    private final ConcurrentHashMap<String, String> rules = new ConcurrentHashMap<>();

    public ValidationIssue validateTranslation(String jobId, String key, String value) {
        String id = "vi-" + counter.incrementAndGet();
        String message;
        String severity;
        // The order of checks matters: a null or whitespace-only value such as "  " is an error
        // before its length is looked at. A single visible character such as "a" gives a warning,
        // and "ok" is info.
        if (value == null || value.isBlank()) {
            message = "Translation value is empty";
            severity = "error";
        } else if (value.length() < 2) {
            message = "Translation value too short";
            severity = "warning";
        } else {
            message = "Translation valid";
            severity = "info";
        }
        ValidationIssue issue = new ValidationIssue(id, jobId, key, message, severity);
        validationHistory.put(id, issue);
        log.info("Validation result for {} key {}: {}", jobId, key, severity);
        return issue;
    }

    public List<ValidationIssue> validateBundle(String locale, Map<String, String> translations) {
        ArrayList<ValidationIssue> issues = new ArrayList<>();
        for (Map.Entry<String, String> entry : translations.entrySet()) {
            // Each entry is recorded under the job id "bundle-" plus the locale, e.g. "bundle-fr",
            // rather than a generated bundle id. An empty map gives an empty list and leaves the
            // history unchanged.
            issues.add(validateTranslation("bundle-" + locale, entry.getKey(), entry.getValue()));
        }
        return issues;
    }

    public List<ValidationIssue> getValidationHistory() {
        return List.copyOf(validationHistory.values());
    }

    public Map<String, Long> getValidationStats() {
        long errors = 0, warnings = 0, info = 0;
        for (ValidationIssue issue : validationHistory.values()) {
            // Any severity other than "error" or "warning" falls into the info count. The issues
            // this engine creates only ever use the three strings set above.
            switch (issue.severity()) {
                case "error" -> errors++;
                case "warning" -> warnings++;
                default -> info++;
            }
        }
        // Map.of returns an unmodifiable map that always holds all three keys, with zero counts
        // when the history is empty.
        return Map.of("errors", errors, "warnings", warnings, "info", info);
    }

    public void setValidationRule(String key, String value) {
        rules.put(key, value);
        log.info("Validation rule set: {} = {}", key, value);
    }
}
