/*
 * Keeps an in-memory, append-only audit trail of who did what, with ids from a shared counter and
 * timestamps in milliseconds. Lookups by user or action filter the whole list in insertion order,
 * and getRecentEntries takes the newest entries from its tail.
 */
package com.mivetix.core.database;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Audit log storage. Stores audit entries.
 */
public class AuditStore {
    private static final Logger log = LoggerFactory.getLogger(AuditStore.class);

    /**
     * Each add copies the array, while reads iterate a stable snapshot without locking.
     */
    private final CopyOnWriteArrayList<AuditEntry> entries;
    private final AtomicInteger idCounter;

    public AuditStore() {
        this.entries = new CopyOnWriteArrayList<>();
        this.idCounter = new AtomicInteger();
    }

    public void logAuditEntry(String userId, String action, String details) {
        // Entries without a user or action are dropped silently, which lets the lookups call
        // equals on stored fields without null checks.
        if (userId == null || action == null) return;
        var id = "audit-" + idCounter.incrementAndGet();
        var entry = new AuditEntry(id, userId, action, details, Instant.now().toEpochMilli());
        entries.add(entry);
        log.info("Audit: {} performed {} on {}", userId, action, details);
    }

    public List<AuditEntry> getAuditEntries(String userId) {
        if (userId == null) return List.of();
        return entries.stream()
                .filter(e -> e.userId().equals(userId))
                .toList();
    }

    public List<AuditEntry> getAuditEntriesByAction(String action) {
        if (action == null) return List.of();
        return entries.stream()
                .filter(e -> e.action().equals(action))
                .toList();
    }

    public List<AuditEntry> getRecentEntries(int limit) {
        if (limit <= 0) return List.of();
        // The snapshot fixes the size, so start and the slice agree even if entries are added
        // meanwhile. For example, with 7 entries and limit 3, start is 4 and entries 4 to 6 are
        // returned, oldest first.
        var snapshot = List.copyOf(entries);
        var size = snapshot.size();
        var start = Math.max(0, size - limit);
        var slice = snapshot.subList(start, size);
        return List.copyOf(slice);
    }

    public int entryCount() {
        return entries.size();
    }
}
