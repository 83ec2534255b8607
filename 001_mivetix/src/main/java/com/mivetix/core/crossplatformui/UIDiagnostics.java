/*
 * Counts UI navigations, searches, commands and errors in atomic counters, and keeps a visit count
 * for each route, so several threads can record at once. generateReport reads each counter on its
 * own and bundles the values with a snapshot of route visits into an immutable UIReport. The
 * values are not read as one atomic snapshot, so a report taken during recording may mix counts
 * from before and after a call.
 */
package com.mivetix.core.crossplatformui;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Diagnostics for UI. */
public class UIDiagnostics {
    private static final Logger log = LoggerFactory.getLogger(UIDiagnostics.class);
    private final AtomicLong navigations = new AtomicLong();
    private final AtomicLong searches = new AtomicLong();
    private final AtomicLong commands = new AtomicLong();
    private final AtomicLong errors = new AtomicLong();
    /**
     * Each route gets one counter, created on its first visit by computeIfAbsent;
     * ConcurrentHashMap rejects a null route.
     */
    private final Map<String, AtomicLong> routeVisits = new ConcurrentHashMap<>();

    public void recordNavigation(String route) {
        navigations.incrementAndGet();
        routeVisits.computeIfAbsent(route, k -> new AtomicLong()).incrementAndGet();
    }

    public void recordSearch(String query) {
        searches.incrementAndGet();
    }

    public void recordCommand(String commandId) {
        commands.incrementAndGet();
    }

    public void recordError(String source, String message) {
        errors.incrementAndGet();
        log.warn("UI error from {}: {}", source, message);
    }

    public long totalNavigations() {
        return navigations.get();
    }

    public long totalSearches() {
        return searches.get();
    }

    public long totalCommands() {
        return commands.get();
    }

    public long errorCount() {
        return errors.get();
    }

    /**
     * Copies each route's current count into a plain map and then into an immutable one, so later
     * visits do not change what callers hold. It holds every visited route, unsorted and
     * unlimited.
     */
    public Map<String, Long> mostVisitedRoutes() {
        var result = new HashMap<String, Long>();
        routeVisits.forEach((k, v) -> result.put(k, v.get()));
        return Map.copyOf(result);
    }

    public UIReport generateReport() {
        var report = new UIReport(
                navigations.get(), searches.get(), commands.get(),
                errors.get(), mostVisitedRoutes()
        );
        log.info("Generated UI report: {} navigations, {} searches, {} commands, {} errors",
                report.navigations(), report.searches(), report.commands(), report.errors());
        return report;
    }

    public record UIReport(long navigations, long searches, long commands,
                           long errors, Map<String, Long> mostVisited) {
        /**
         * The compact constructor copies the map again, so a report built directly from a mutable
         * map cannot change afterwards; Map.copyOf rejects null keys or values.
         */
        public UIReport {
            mostVisited = Map.copyOf(mostVisited);
        }
    }
}
