/*
 * Counts extension-store activity in thread-safe counters and builds a report from them on demand.
 * The store manager calls recordPublish and recordInstall after successful operations. Errors are
 * counted per source name and logged. generateReport reads each counter separately at call time,
 * so its values are not one atomic snapshot.
 */
package com.mivetix.core.extensionstore;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ExtensionStoreDiagnostics {

    private static final Logger log = LoggerFactory.getLogger(ExtensionStoreDiagnostics.class);

    private final AtomicLong totalPublishes = new AtomicLong(0);
    private final AtomicLong totalInstalls = new AtomicLong(0);
    private final AtomicLong totalUpdates = new AtomicLong(0);
    /**
     * Error counts per source. A source seen for the first time gets a fresh counter through
     * computeIfAbsent before it is incremented.
     */
    private final ConcurrentHashMap<String, AtomicLong> errors = new ConcurrentHashMap<>();

    public void recordPublish() {
        totalPublishes.incrementAndGet();
    }

    public void recordInstall() {
        totalInstalls.incrementAndGet();
    }

    public void recordUpdate() {
        totalUpdates.incrementAndGet();
    }

    public void recordError(String source, String message) {
        errors.computeIfAbsent(source, k -> new AtomicLong(0)).incrementAndGet();
        log.error("ExtensionStore error from {}: {}", source, message);
    }

    public long totalPublishes() {
        return totalPublishes.get();
    }

    public long totalInstalls() {
        return totalInstalls.get();
    }

    public long totalUpdates() {
        return totalUpdates.get();
    }

    /**
     * Sums the per-source counters, so two errors from "install" and one from "publish" give 3.
     */
    public long errorCount() {
        return errors.values().stream().mapToLong(AtomicLong::get).sum();
    }

    public ExtensionStoreReport generateReport() {
        return new ExtensionStoreReport(
                totalPublishes(),
                totalInstalls(),
                totalUpdates(),
                errorCount(),
                String.valueOf(System.currentTimeMillis())
        );
    }
}
