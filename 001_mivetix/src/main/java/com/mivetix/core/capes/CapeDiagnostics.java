/*
 * Counts cape registrations, renders, animations and errors in atomic counters that any thread may
 * increment, and keeps a tally of registrations per type in a concurrent map. The record methods
 * only increment and log, and the getters and generateReport read the current values.
 */
package com.mivetix.core.capes;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

public class CapeDiagnostics {
    private static final Logger log = LoggerFactory.getLogger(CapeDiagnostics.class);

    private final AtomicLong totalRegistrations = new AtomicLong();
    private final AtomicLong totalRenders = new AtomicLong();
    private final AtomicLong totalAnimations = new AtomicLong();
    private final AtomicLong errorCount = new AtomicLong();
    private final ConcurrentMap<String, Long> registrationsByType = new ConcurrentHashMap<>();

    public void recordRegistration(String capeId) {
        totalRegistrations.incrementAndGet();
        log.debug("Recorded registration for cape {}", capeId);
    }

    /**
     * The per-type tally uses merge with Long::sum, so the first registration of "wings" stores 1
     * and the third leaves 3. A null type still counts toward the total but gets no tally, and so
     * does every call to the one-argument overload, so the per-type values can add up to less than
     * totalRegistrations.
     */
    public void recordRegistration(String capeId, String type) {
        totalRegistrations.incrementAndGet();
        if (type != null) {
            registrationsByType.merge(type, 1L, Long::sum);
        }
        log.debug("Recorded registration for cape {} of type {}", capeId, type);
    }

    public void recordRender(String capeId) {
        totalRenders.incrementAndGet();
        log.debug("Recorded render for cape {}", capeId);
    }

    public void recordAnimation(String capeId) {
        totalAnimations.incrementAndGet();
        log.debug("Recorded animation for cape {}", capeId);
    }

    public void recordError(String source, String message) {
        errorCount.incrementAndGet();
        log.error("Cape error from {}: {}", source, message);
    }

    public long totalRegistrations() {
        return totalRegistrations.get();
    }

    public long totalRenders() {
        return totalRenders.get();
    }

    public long totalAnimations() {
        return totalAnimations.get();
    }

    public long errorCount() {
        return errorCount.get();
    }

    /**
     * Returns an unmodifiable copy, so later registrations do not appear in it and callers cannot
     * change the tally.
     */
    public Map<String, Long> registrationsByType() {
        return Map.copyOf(registrationsByType);
    }

    /**
     * Each counter is read on its own, so a report taken while other threads are recording can mix
     * values from slightly different moments.
     */
    public CapeReport generateReport() {
        return new CapeReport(
                totalRegistrations.get(),
                totalRenders.get(),
                totalAnimations.get(),
                errorCount.get(),
                Map.copyOf(registrationsByType)
        );
    }

    public record CapeReport(
            long totalRegistrations,
            long totalRenders,
            long totalAnimations,
            long errorCount,
            Map<String, Long> registrationsByType
    ) {}
}
