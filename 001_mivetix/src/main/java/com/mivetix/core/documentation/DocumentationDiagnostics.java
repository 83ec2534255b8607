/*
 * Counts documentation events in atomic counters: created documents, publishes, the draft count
 * between them, searches, and errors per source. generateReport copies the current counters into a
 * DocumentationReport stamped with the epoch milliseconds as text. The counters follow the calls
 * made to this class, not the repository's contents.
 */
package com.mivetix.core.documentation;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class DocumentationDiagnostics {
    private static final Logger log = LoggerFactory.getLogger(DocumentationDiagnostics.class);
    private final AtomicLong totalDocuments = new AtomicLong(0);
    private final AtomicLong publishedDocuments = new AtomicLong(0);
    private final AtomicLong draftDocuments = new AtomicLong(0);
    private final AtomicLong totalSearches = new AtomicLong(0);
    private final ConcurrentHashMap<String, AtomicLong> errors = new ConcurrentHashMap<>();

    public void recordDocumentCreated() {
        totalDocuments.incrementAndGet();
        // Every new document is counted as a draft until a publish is recorded.
        draftDocuments.incrementAndGet();
    }

    public void recordDocumentPublished() {
        publishedDocuments.incrementAndGet();
        long d = draftDocuments.decrementAndGet();
        // Clamps at zero, so recording more publishes than creations (a republish, for instance)
        // never leaves a negative count. With 0 drafts, a publish decrements to -1 and then resets
        // to 0.
        if (d < 0) draftDocuments.set(0);
    }

    public void recordSearch() {
        totalSearches.incrementAndGet();
    }

    public void recordError(String source, String message) {
        errors.computeIfAbsent(source, k -> new AtomicLong(0)).incrementAndGet();
        log.error("Documentation error from {}: {}", source, message);
    }

    public long totalDocuments() { return totalDocuments.get(); }
    public long publishedDocuments() { return publishedDocuments.get(); }
    public long draftDocuments() { return draftDocuments.get(); }
    public long totalSearches() { return totalSearches.get(); }

    public long errorCount() {
        // Sums the per-source counts at call time; two errors from "index" and one from "search"
        // give 3.
        return errors.values().stream().mapToLong(AtomicLong::get).sum();
    }

    public DocumentationReport generateReport() {
        // Each counter is read separately, so under concurrent updates the values need not come
        // from the same instant.
        return new DocumentationReport(
                totalDocuments(),
                publishedDocuments(),
                draftDocuments(),
                totalSearches(),
                errorCount(),
                String.valueOf(System.currentTimeMillis())
        );
    }
}
