/*
 * Keeps thread-safe running counts of integrity checks, manifest validations, violations and
 * errors, and packs a snapshot of them into an AntiTamperReport. Each record method raises a total
 * and one outcome counter. With no calls in flight, each total therefore equals its two outcome
 * counts added together. The getters read each counter on its own, so a report taken while records
 * are still arriving may not add up exactly. Per-severity tallies live in a concurrent map of
 * atomic counters, each created the first time its severity is seen.
 */
package com.mivetix.core.antitamper;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class AntiTamperDiagnostics {

    private static final Logger log = LoggerFactory.getLogger(AntiTamperDiagnostics.class);

    private final AtomicLong totalChecks = new AtomicLong();
    private final AtomicLong passedChecks = new AtomicLong();
    private final AtomicLong failedChecks = new AtomicLong();
    private final AtomicLong totalValidations = new AtomicLong();
    private final AtomicLong validManifests = new AtomicLong();
    private final AtomicLong invalidManifests = new AtomicLong();
    private final AtomicLong totalViolations = new AtomicLong();
    private final AtomicLong errorCount = new AtomicLong();
    /**
     * Keys are whatever severity strings callers pass, and no fixed set is enforced. Because
     * ConcurrentHashMap rejects null keys, a null severity throws after totalViolations has
     * already been raised.
     */
    private final ConcurrentHashMap<String, AtomicLong> violationsBySeverity = new ConcurrentHashMap<>();

    public void recordIntegrityCheck(boolean passed) {
        totalChecks.incrementAndGet();
        if (passed) {
            passedChecks.incrementAndGet();
        } else {
            failedChecks.incrementAndGet();
        }
    }

    public void recordManifestValidation(boolean valid) {
        totalValidations.incrementAndGet();
        if (valid) {
            validManifests.incrementAndGet();
        } else {
            invalidManifests.incrementAndGet();
        }
    }

    public void recordViolation(String severity) {
        totalViolations.incrementAndGet();
        // computeIfAbsent creates the counter atomically, so two threads that both see a new
        // severity for the first time still share one counter.
        violationsBySeverity.computeIfAbsent(severity, k -> new AtomicLong()).incrementAndGet();
    }

    public void recordError(String source, String message) {
        errorCount.incrementAndGet();
        log.error("Error from {}: {}", source, message);
    }

    public long totalChecks() { return totalChecks.get(); }
    public long passedChecks() { return passedChecks.get(); }
    public long failedChecks() { return failedChecks.get(); }
    public long totalValidations() { return totalValidations.get(); }
    public long validManifests() { return validManifests.get(); }
    public long invalidManifests() { return invalidManifests.get(); }
    public long totalViolations() { return totalViolations.get(); }

    /**
     * Copies the current values into a new map, so the caller gets a detached snapshot that later
     * violations do not change.
     */
    public Map<String, Long> violationsBySeverity() {
        ConcurrentHashMap<String, Long> result = new ConcurrentHashMap<>();
        violationsBySeverity.forEach((k, v) -> result.put(k, v.get()));
        return result;
    }

    public long errorCount() { return errorCount.get(); }

    /**
     * The nine values are read one after another, not under a lock, so the report is only as
     * consistent as the moment allows.
     */
    public AntiTamperReport generateReport() {
        return new AntiTamperReport(
                totalChecks(), passedChecks(), failedChecks(),
                totalValidations(), validManifests(), invalidManifests(),
                totalViolations(), violationsBySeverity(), errorCount()
        );
    }
}
