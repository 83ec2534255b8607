/*
 * Counts dashboard activity in atomic counters: page views in total and per page, actions, API
 * calls split into successes and failures, and errors, which are also logged. Each counter is
 * updated on its own, so generateReport reads them one at a time and the figures need not come
 * from a single instant. pageViews and the report expose the live per-page map through an
 * unmodifiable view, not a copy.
 */
package com.mivetix.core.webdashboard;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Diagnostics and reporting for the web dashboard.
 * Tracks page views, actions, API calls, errors.
 */
public class WebDiagnostics {
    private static final Logger log = LoggerFactory.getLogger(WebDiagnostics.class);

    private final AtomicLong totalPageViews = new AtomicLong();
    private final AtomicLong totalActions = new AtomicLong();
    private final AtomicLong totalApiCalls = new AtomicLong();
    private final AtomicLong successfulApiCalls = new AtomicLong();
    private final AtomicLong failedApiCalls = new AtomicLong();
    private final AtomicLong errorCount = new AtomicLong();
    private final ConcurrentHashMap<String, Long> pageViewCounts = new ConcurrentHashMap<>();

    public void recordPageView(String page) {
        totalPageViews.incrementAndGet();
        // merge inserts 1 for a page's first view and adds 1 after that, so three views of "home"
        // leave 3; a null page makes the concurrent map throw after the total has already been
        // incremented.
        pageViewCounts.merge(page, 1L, Long::sum);
    }

    public void recordAction(String action) {
        totalActions.incrementAndGet();
    }

    public void recordApiCall(String endpoint, boolean success) {
        totalApiCalls.incrementAndGet();
        // Each call adds to the total and to exactly one outcome counter, so successes plus
        // failures equal the total once calls finish.
        if (success) successfulApiCalls.incrementAndGet();
        else failedApiCalls.incrementAndGet();
    }

    public void recordError(String source, String message) {
        errorCount.incrementAndGet();
        log.error("Web Error [{}]: {}", source, message);
    }

    public long totalPageViews() { return totalPageViews.get(); }
    public long totalActions() { return totalActions.get(); }
    public long totalApiCalls() { return totalApiCalls.get(); }
    public long successfulApiCalls() { return successfulApiCalls.get(); }
    public long failedApiCalls() { return failedApiCalls.get(); }
    public long errorCount() { return errorCount.get(); }

    public Map<String, Long> pageViews() {
        return Collections.unmodifiableMap(pageViewCounts);
    }

    public WebReport generateReport() {
        return new WebReport(
                totalPageViews.get(),
                totalActions.get(),
                totalApiCalls.get(),
                successfulApiCalls.get(),
                failedApiCalls.get(),
                errorCount.get(),
                Collections.unmodifiableMap(pageViewCounts)
        );
    }
}
