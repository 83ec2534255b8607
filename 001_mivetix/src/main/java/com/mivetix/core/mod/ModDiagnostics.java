/*
 * Keeps five atomic counters of mod lifecycle events; each counter is bumped by its record method
 * and read back by a getter or by generateReport. Only recordError writes a log line, passing
 * along its source and message.
 */
package com.mivetix.core.mod;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.atomic.AtomicLong;

public class ModDiagnostics {
    private static final Logger log = LoggerFactory.getLogger(ModDiagnostics.class);

    private final AtomicLong registrations = new AtomicLong();
    private final AtomicLong enables = new AtomicLong();
    private final AtomicLong disables = new AtomicLong();
    private final AtomicLong updates = new AtomicLong();
    private final AtomicLong errors = new AtomicLong();

    public void recordRegistration() {
        registrations.incrementAndGet();
    }

    public void recordEnable() {
        enables.incrementAndGet();
    }

    public void recordDisable() {
        disables.incrementAndGet();
    }

    public void recordUpdate() {
        updates.incrementAndGet();
    }

    /**
     * The source and message are only logged, not kept.
     */
    public void recordError(String source, String message) {
        errors.incrementAndGet();
        log.warn("Mod error from {}: {}", source, message);
    }

    public long totalRegistrations() {
        return registrations.get();
    }

    public long totalEnables() {
        return enables.get();
    }

    public long totalDisables() {
        return disables.get();
    }

    public long totalUpdates() {
        return updates.get();
    }

    public long errorCount() {
        return errors.get();
    }

    /**
     * The five counts are read one at a time, not as a single snapshot, and passed in the order
     * registrations, enables, disables, updates, errors.
     */
    public ModReport generateReport() {
        return new ModReport(
                registrations.get(),
                enables.get(),
                disables.get(),
                updates.get(),
                errors.get()
        );
    }
}
