/*
 * Counts website activity in memory: page views and downloads each raise a grand total and a
 * per-key counter, and errors raise a per-source counter and are logged. The read methods turn
 * those counters into plain numbers, and generateReport bundles the totals with the current time.
 * All state lives in atomics and concurrent maps, so recording and reading may run on different
 * threads, though a reader can see a total already raised before its per-key counter.
 */
package com.mivetix.core.website;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class WebsiteDiagnostics {
    private static final Logger log = LoggerFactory.getLogger(WebsiteDiagnostics.class);
    private final AtomicLong totalPageViews = new AtomicLong(0);
    private final AtomicLong totalDownloads = new AtomicLong(0);
    private final ConcurrentHashMap<String, AtomicLong> pageViews = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, AtomicLong> downloadsByPlatform = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, AtomicLong> errors = new ConcurrentHashMap<>();

    public void recordPageView(String page) {
        totalPageViews.incrementAndGet();
        // The key must not be null, since ConcurrentHashMap rejects null keys; computeIfAbsent
        // creates each counter only once, so two first views of one page both land on the same
        // counter.
        pageViews.computeIfAbsent(page, k -> new AtomicLong(0)).incrementAndGet();
    }

    public void recordDownload(String platform) {
        totalDownloads.incrementAndGet();
        downloadsByPlatform.computeIfAbsent(platform, k -> new AtomicLong(0)).incrementAndGet();
    }

    public void recordError(String source, String message) {
        errors.computeIfAbsent(source, k -> new AtomicLong(0)).incrementAndGet();
        log.error("Website error from {}: {}", source, message);
    }

    public long totalPageViews() { return totalPageViews.get(); }
    public long totalDownloads() { return totalDownloads.get(); }

    public Map<String, Long> pageViewsByPage() {
        return pageViews.entrySet().stream().collect(
                ConcurrentHashMap::new,
                (m, e) -> m.put(e.getKey(), e.getValue().get()),
                ConcurrentHashMap::putAll);
    }

    public Map<String, Long> downloadsByPlatform() {
        return downloadsByPlatform.entrySet().stream().collect(
                ConcurrentHashMap::new,
                (m, e) -> m.put(e.getKey(), e.getValue().get()),
                ConcurrentHashMap::putAll);
    }

    public long errorCount() {
        return errors.values().stream().mapToLong(AtomicLong::get).sum();
    }

    public WebsiteReport generateReport() {
        return new WebsiteReport(
                totalPageViews(), totalDownloads(), errorCount(),
                String.valueOf(System.currentTimeMillis()));
    }
}
