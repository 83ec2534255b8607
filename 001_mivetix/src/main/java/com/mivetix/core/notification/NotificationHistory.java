/*
 * Keeps archived notifications in a copy-on-write list with the newest at index 0. Readers work on
 * snapshots while archive inserts at the front. Lookups return copies or new collections: a capped
 * recent slice, a title or message search, and counts per severity.
 */
package com.mivetix.core.notification;

import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The notifications that left the bus, with how they left and who made them leave, newest first.
 */
public class NotificationHistory {

    public enum HistoryStatus { DISMISSED, EXPIRED, ACTIONED }

    public record HistoryEntry(NotificationEventBus.NotificationEvent event, HistoryStatus status,
                               String actor, Instant archivedAt) {}

    /**
     * CopyOnWriteArrayList lets the loops below iterate while archive runs, at the cost of copying
     * the whole array on each write.
     */
    private final List<HistoryEntry> entries = new CopyOnWriteArrayList<>();

    public void archive(NotificationEventBus.NotificationEvent event, HistoryStatus status, String actor) {
        entries.add(0, new HistoryEntry(event, status, actor, Instant.now()));
    }

    /**
     * The snapshot and sublist are copied, so the result never changes afterwards. A limit of 5
     * over 3 entries returns all 3, a limit of 0 returns none, and a negative limit throws.
     */
    public List<HistoryEntry> getRecent(int limit) {
        List<HistoryEntry> snapshot = List.copyOf(entries);
        return List.copyOf(snapshot.subList(0, Math.min(limit, snapshot.size())));
    }

    /** Case-insensitive match on the title or the message. */
    public List<HistoryEntry> searchHistory(String query) {
        // A null query throws here.
        String q = query.toLowerCase();
        List<HistoryEntry> result = new ArrayList<>();
        for (HistoryEntry entry : entries) {
            if (entry.event().title().toLowerCase().contains(q)
                    || entry.event().message().toLowerCase().contains(q)) {
                result.add(entry);
            }
        }
        return result;
    }

    /** Entry count per severity; severities with no entry are left out. */
    public Map<NotificationEventBus.Severity, Integer> getHistoryStats() {
        // EnumMap iterates in declaration order, LOW through CRITICAL. merge starts each severity
        // at 1 and adds 1 per further entry.
        Map<NotificationEventBus.Severity, Integer> stats = new EnumMap<>(NotificationEventBus.Severity.class);
        for (HistoryEntry entry : entries) {
            stats.merge(entry.event().severity(), 1, Integer::sum);
        }
        return stats;
    }

    public void clearHistory() {
        entries.clear();
    }

    public int size() {
        return entries.size();
    }
}
