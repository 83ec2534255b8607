/*
 * Keeps three AtomicLong counters per project, for downloads, sales and revenue in cents, each
 * created on first use. getProjectAnalytics reads one project's counters, and getRevenue adds up a
 * given list of projects. Both turn cents back into units by dividing by 100.
 */
package com.mivetix.core.creatorportal;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts downloads and sales per project. Sale amounts are kept in cents so they add atomically.
 */
public class CreatorAnalytics {

    private final Map<String, AtomicLong> downloads = new ConcurrentHashMap<>();
    private final Map<String, AtomicLong> sales = new ConcurrentHashMap<>();
    private final Map<String, AtomicLong> revenueCents = new ConcurrentHashMap<>();

    public void recordDownload(String projectId) {
        downloads.computeIfAbsent(projectId, k -> new AtomicLong()).incrementAndGet();
    }

    public void recordSale(String projectId, double amount) {
        sales.computeIfAbsent(projectId, k -> new AtomicLong()).incrementAndGet();
        // Amounts are rounded to the nearest cent, so 19.999 adds 2000 cents. The sale count and
        // the revenue are two separate updates, so a concurrent reader can see one change without
        // the other.
        revenueCents.computeIfAbsent(projectId, k -> new AtomicLong()).addAndGet(Math.round(amount * 100));
    }

    /**
     * A project with nothing recorded reads as all zeros.
     */
    public ProjectAnalytics getProjectAnalytics(String projectId) {
        return new ProjectAnalytics(projectId, read(downloads, projectId), read(sales, projectId),
                read(revenueCents, projectId) / 100.0);
    }

    /**
     * Sums the given projects' sales; a creator with no sales gets zeros.
     */
    public RevenueSummary getRevenue(String creatorId, List<CreatorProject> projects) {
        long cents = 0;
        long count = 0;
        long top = 0;
        for (CreatorProject project : projects) {
            long projectCents = read(revenueCents, project.id());
            cents += projectCents;
            count += read(sales, project.id());
            top = Math.max(top, projectCents);
        }
        // The average is the total over the sale count, so 1500 cents over 3 sales gives 5.0. top
        // is the highest single project's revenue, or 0 when nothing sold.
        return new RevenueSummary(creatorId, cents / 100.0, count == 0 ? 0.0 : cents / 100.0 / count,
                top / 100.0, "USD");
    }

    /**
     * A missing counter reads as 0 and is not created.
     */
    private static long read(Map<String, AtomicLong> counters, String projectId) {
        AtomicLong counter = counters.get(projectId);
        return counter == null ? 0 : counter.get();
    }
}
