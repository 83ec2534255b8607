/*
 * Keeps an in-memory log of update outcomes and answers queries over it. recordUpdate stamps each
 * entry with the current time. Readers get copies or filtered lists, so they do not see entries
 * added later. clearHistory drops all entries.
 */
package com.mivetix.core.autoupdater;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UpdateHistory {
    private static final Logger log = LoggerFactory.getLogger(UpdateHistory.class);

    /**
     * Copy-on-write suits many reads and few appends, because iteration works on a fixed snapshot.
     */
    private final CopyOnWriteArrayList<HistoryEntry> history = new CopyOnWriteArrayList<>();

    public void recordUpdate(String version, String channel, boolean success) {
        history.add(new HistoryEntry(version, channel, success, System.currentTimeMillis()));
        log.info("Update recorded: {} ({}) {}", version, channel, success ? "success" : "failure");
    }

    public List<HistoryEntry> getHistory() {
        return List.copyOf(history);
    }

    public HistoryEntry getLastUpdate() {
        // Copies first, so the emptiness test and get(size - 1) read the same contents even if
        // another thread clears the list in between.
        List<HistoryEntry> snapshot = List.copyOf(history);
        return snapshot.isEmpty() ? null : snapshot.get(snapshot.size() - 1);
    }

    public List<HistoryEntry> getUpdatesByChannel(String channel) {
        // The match is exact and case-sensitive, and an unknown channel gives an empty list.
        return history.stream().filter(h -> h.channel().equals(channel)).toList();
    }

    public List<HistoryEntry> getFailedUpdates() {
        return history.stream().filter(h -> !h.success()).toList();
    }

    public void clearHistory() {
        history.clear();
        log.info("History cleared");
    }
}
