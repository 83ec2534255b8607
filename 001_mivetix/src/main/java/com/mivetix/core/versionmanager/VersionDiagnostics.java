/*
 * Counts refreshes, installs, verifications and errors in atomic counters that any thread may
 * increment. Install attempts are also grouped by a type derived from the id text. Nothing in this
 * class resets the counters. generateReport reads each counter separately, so under concurrent
 * updates the figures in one report may not agree with each other.
 */
package com.mivetix.core.versionmanager;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

public final class VersionDiagnostics {
    private static final Logger log = LoggerFactory.getLogger(VersionDiagnostics.class);
    private final AtomicInteger refreshes = new AtomicInteger();
    /**
     * Once all recordInstall calls have finished, installs equals successfulInstalls plus
     * failedInstalls, because each call increments installs and exactly one of the other two.
     */
    private final AtomicInteger installs = new AtomicInteger();
    private final AtomicInteger successfulInstalls = new AtomicInteger();
    private final AtomicInteger failedInstalls = new AtomicInteger();
    private final AtomicInteger verifications = new AtomicInteger();
    private final AtomicInteger passedVerifications = new AtomicInteger();
    private final AtomicInteger errors = new AtomicInteger();
    private final ConcurrentHashMap<String, AtomicLong> installsByType = new ConcurrentHashMap<>();

    public void recordRefresh() {
        refreshes.incrementAndGet();
    }

    public void recordInstall(String versionId, boolean success) {
        installs.incrementAndGet();
        if (success) {
            successfulInstalls.incrementAndGet();
        } else {
            failedInstalls.incrementAndGet();
        }
        if (versionId != null) {
            // Case-sensitive substring test: an id containing "snapshot" counts as snapshot and
            // every other id as release. A null id still counts in the totals but not in this map.
            String type = versionId.contains("snapshot") ? "snapshot" : "release";
            // computeIfAbsent creates one counter per type even when two threads record the first
            // install of that type at once.
            installsByType.computeIfAbsent(type, k -> new AtomicLong()).incrementAndGet();
        }
    }

    public void recordVerification(boolean passed) {
        verifications.incrementAndGet();
        if (passed) {
            passedVerifications.incrementAndGet();
        }
    }

    public void recordError(String source, String message) {
        errors.incrementAndGet();
        log.error("Version diagnostics error [{}]: {}", source, message);
    }

    /**
     * Each getter widens an int counter to long. It does not give extra range.
     */
    public long totalRefreshes() { return refreshes.get(); }
    public long totalInstalls() { return installs.get(); }
    public long successfulInstalls() { return successfulInstalls.get(); }
    public long failedInstalls() { return failedInstalls.get(); }
    public long totalVerifications() { return verifications.get(); }
    public long passedVerifications() { return passedVerifications.get(); }
    public long errorCount() { return errors.get(); }

    public Map<String, Long> installCountByType() {
        // An unmodifiable snapshot holding only the types recorded so far.
        return installsByType.entrySet().stream()
            .collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, e -> e.getValue().get()));
    }

    public VersionReport generateReport() {
        log.info("Generating version diagnostics report");
        return new VersionReport(
            refreshes.get(),
            installs.get(),
            successfulInstalls.get(),
            failedInstalls.get(),
            verifications.get(),
            passedVerifications.get(),
            errors.get(),
            installCountByType()
        );
    }
}
