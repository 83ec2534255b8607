/*
 * Counts friend-service requests, acceptances, blocks and errors in atomic counters and bundles
 * them into a report. Each record method increments one counter. recordError also logs the source
 * and message but keeps only a single total, with no per-source breakdown.
 */
package com.mivetix.core.friendsservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.atomic.AtomicLong;

public class FriendDiagnostics {

    private static final Logger log = LoggerFactory.getLogger(FriendDiagnostics.class);

    private final AtomicLong requests = new AtomicLong();
    private final AtomicLong acceptances = new AtomicLong();
    private final AtomicLong blocks = new AtomicLong();
    private final AtomicLong errorCount = new AtomicLong();

    public void recordRequest() {
        requests.incrementAndGet();
    }

    public void recordAcceptance() {
        acceptances.incrementAndGet();
    }

    public void recordBlock() {
        blocks.incrementAndGet();
    }

    public void recordError(String source, String message) {
        errorCount.incrementAndGet();
        log.error("Friends service error from {}: {}", source, message);
    }

    public long totalRequests() {
        return requests.get();
    }

    public long totalAcceptances() {
        return acceptances.get();
    }

    public long totalBlocks() {
        return blocks.get();
    }

    public long errorCount() {
        return errorCount.get();
    }

    /**
     * Each counter is read separately, so a report taken during concurrent updates may combine
     * values from slightly different moments.
     */
    public FriendsServiceReport generateReport() {
        return new FriendsServiceReport(
                requests.get(),
                acceptances.get(),
                blocks.get(),
                errorCount.get()
        );
    }
}
