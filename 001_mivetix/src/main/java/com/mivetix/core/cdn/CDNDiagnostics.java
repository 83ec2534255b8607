/*
 * Collects CDN totals for downloads, bytes, cache hits and misses, and errors in atomic counters,
 * and turns them into a CDNReport on request. Callers feed the counters through the record
 * methods. generateReport combines them with the derived hit rate and the active edge count.
 */
package com.mivetix.core.cdn;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class CDNDiagnostics {
    public record CDNReport(
        long totalDownloads,
        long totalBytesTransferred,
        long totalCacheHits,
        long totalCacheMisses,
        double cacheHitRate,
        long errorCount,
        int activeEdges
    ) {}

    private static final Logger log = LoggerFactory.getLogger(CDNDiagnostics.class);

    private final AtomicLong downloads = new AtomicLong();
    private final AtomicLong bytesTransferred = new AtomicLong();
    private final AtomicLong cacheHits = new AtomicLong();
    private final AtomicLong cacheMisses = new AtomicLong();
    private final AtomicLong errors = new AtomicLong();
    /**
     * Keeps only the latest message for each error source, because put replaces the earlier one.
     */
    private final ConcurrentHashMap<String, String> errorLog = new ConcurrentHashMap<>();
    /**
     * The report carries this value unchanged. It starts at 3 and no method here changes it.
     */
    private volatile int activeEdges = 3;

    /**
     * The asset id plays no part in the counts, and bytes are added to one running total across
     * all assets.
     */
    public void recordDownload(String assetId, long bytes) {
        downloads.incrementAndGet();
        bytesTransferred.addAndGet(bytes);
    }

    public void recordCacheHit() {
        cacheHits.incrementAndGet();
    }

    public void recordCacheMiss() {
        cacheMisses.incrementAndGet();
    }

    public void recordError(String source, String message) {
        errors.incrementAndGet();
        errorLog.put(source, message);
        log.warn("CDN error from {}: {}", source, message);
    }

    public long totalDownloads() {
        return downloads.get();
    }

    public long totalBytesTransferred() {
        return bytesTransferred.get();
    }

    public long totalCacheHits() {
        return cacheHits.get();
    }

    public long totalCacheMisses() {
        return cacheMisses.get();
    }

    /**
     * The hit rate is hits divided by hits plus misses, or 0.0 before any are recorded. For
     * example, 3 hits and 1 miss give 3 / 4 = 0.75.
     */
    public double cacheHitRate() {
        long total = cacheHits.get() + cacheMisses.get();
        if (total == 0) {
            return 0.0;
        }
        return (double) cacheHits.get() / total;
    }

    public long errorCount() {
        return errors.get();
    }

    public CDNReport generateReport() {
        CDNReport report = new CDNReport(
            downloads.get(),
            bytesTransferred.get(),
            cacheHits.get(),
            cacheMisses.get(),
            cacheHitRate(),
            errors.get(),
            activeEdges
        );
        log.info("Generated CDN report: {} downloads, {} bytes, {} errors", 
                 report.totalDownloads(), report.totalBytesTransferred(), report.errorCount());
        return report;
    }
}
