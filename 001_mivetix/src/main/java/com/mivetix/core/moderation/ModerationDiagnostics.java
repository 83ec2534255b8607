/*
 * Keeps thread-safe running counts for moderation: one total of reports, and one counter per case
 * status and per action kind, each created the first time that key is recorded.
 */
package com.mivetix.core.moderation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Counts reports, cases by status and actions by kind. */
public class ModerationDiagnostics {
    private final AtomicLong reports = new AtomicLong();
    /**
     * Each counter is created inside computeIfAbsent, so two threads recording a new status at
     * once share one counter and neither count is lost. A null key throws, as ConcurrentHashMap
     * allows no null keys.
     */
    private final Map<String, AtomicLong> casesByStatus = new ConcurrentHashMap<>();
    private final Map<String, AtomicLong> actionsByKind = new ConcurrentHashMap<>();

    public void recordReport() { reports.incrementAndGet(); }

    public void recordCase(String status) {
        casesByStatus.computeIfAbsent(status, k -> new AtomicLong()).incrementAndGet();
    }

    public void recordAction(String action) {
        actionsByKind.computeIfAbsent(action, k -> new AtomicLong()).incrementAndGet();
    }
}
