/*
 * Thread-safe counters for searches, index operations split by outcome, and suggestions, plus a
 * queue of error messages that only grows. generateReport reads everything into one snapshot. Each
 * counter is read separately, so a report taken during concurrent updates may combine values from
 * slightly different moments.
 */
package com.mivetix.core.search;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

public class SearchDiagnostics {
    private static final Logger log = LoggerFactory.getLogger(SearchDiagnostics.class);

    private final AtomicLong searches = new AtomicLong();
    private final AtomicLong indexOperations = new AtomicLong();
    private final AtomicLong successfulOps = new AtomicLong();
    private final AtomicLong failedOps = new AtomicLong();
    private final AtomicLong suggestions = new AtomicLong();

    private final ConcurrentLinkedQueue<String> errors = new ConcurrentLinkedQueue<>();

    public void recordSearch() {
        searches.incrementAndGet();
    }

    public void recordIndexOperation(boolean success) {
        // Each call counts once in the total and once in exactly one of the success and failure
        // counters.
        indexOperations.incrementAndGet();
        if (success) {
            successfulOps.incrementAndGet();
        } else {
            failedOps.incrementAndGet();
        }
    }

    public void recordSuggestion() {
        suggestions.incrementAndGet();
    }

    public void recordError(String source, String message) {
        // Entries are stored as "[source] message" and kept for the life of the object; nothing
        // here removes them.
        errors.add("[" + source + "] " + message);
        log.warn("Search error from {}: {}", source, message);
    }

    public long totalSearches() { return searches.get(); }

    public long totalIndexOperations() { return indexOperations.get(); }

    public long successfulIndexOps() { return successfulOps.get(); }

    public long failedIndexOps() { return failedOps.get(); }

    public long totalSuggestions() { return suggestions.get(); }

    /**
     * ConcurrentLinkedQueue.size walks the whole queue, so this takes time linear in the number of
     * stored errors.
     */
    public long errorCount() { return errors.size(); }

    public SearchReport generateReport() {
        long total = successfulOps.get() + failedOps.get();
        // With no index operations yet, the rate is reported as 1.0 instead of dividing by zero; 3
        // successes and 1 failure give 0.75.
        double successRate = total == 0 ? 1.0 : (double) successfulOps.get() / total;
        // The error list is copied, so errors recorded later do not appear in a report already
        // built.
        return new SearchReport(
                searches.get(),
                indexOperations.get(),
                successfulOps.get(),
                failedOps.get(),
                suggestions.get(),
                errors.size(),
                successRate,
                new ArrayList<>(errors)
        );
    }
}
