/*
 * Counts emote loads, plays, syncs and errors in atomic counters, and keeps each error's message
 * in a map keyed by source and running error number. EmoteManager raises the load, play and sync
 * counters. generateReport packs the four totals into an EmoteReport and logs them. reset zeroes
 * every counter and empties the error map together.
 */
package com.mivetix.core.emotes;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class EmoteDiagnostics {

    private static final Logger log = LoggerFactory.getLogger(EmoteDiagnostics.class);

    public record EmoteReport(long totalLoads, long totalPlays, long totalSyncs, long errorCount) {
    }

    private final AtomicLong loads = new AtomicLong();
    private final AtomicLong plays = new AtomicLong();
    private final AtomicLong syncs = new AtomicLong();
    private final AtomicLong errors = new AtomicLong();
    /**
     * Entries are only added by recordError and removed by reset; nothing in this class reads them
     * back.
     */
    private final Map<String, String> errorLog = new ConcurrentHashMap<>();

    public void recordLoad(String emoteId) {
        loads.incrementAndGet();
    }

    public void recordPlay(String emoteId) {
        plays.incrementAndGet();
    }

    public void recordSync(String playerId) {
        syncs.incrementAndGet();
    }

    public void recordError(String source, String message) {
        long count = errors.incrementAndGet();
        // The key uses the count returned by the increment, so the third error overall from "net"
        // is stored as "net:3".
        errorLog.put(source + ":" + count, message);
        log.warn("Emote error from {}: {}", source, message);
    }

    public long totalLoads() {
        return loads.get();
    }

    public long totalPlays() {
        return plays.get();
    }

    public long totalSyncs() {
        return syncs.get();
    }

    public long errorCount() {
        return errors.get();
    }

    public EmoteReport generateReport() {
        EmoteReport report = new EmoteReport(loads.get(), plays.get(), syncs.get(), errors.get());
        log.info("Generated emote report: {} loads, {} plays, {} syncs, {} errors",
                report.totalLoads(), report.totalPlays(), report.totalSyncs(), report.errorCount());
        return report;
    }

    public void reset() {
        loads.set(0);
        plays.set(0);
        syncs.set(0);
        // Zeroing errors restarts the key numbering, which is why the error map is cleared
        // alongside it; otherwise new keys such as "net:1" would overwrite older entries.
        errors.set(0);
        errorLog.clear();
    }
}
