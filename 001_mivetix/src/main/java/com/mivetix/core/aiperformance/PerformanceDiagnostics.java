/*
 * Two atomic running totals: how many analyses ran and how many recommendations they produced in
 * all.
 */
package com.mivetix.core.aiperformance;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts performance analyses and the recommendations they gave.
 */
public class PerformanceDiagnostics {

    private final AtomicLong analyses = new AtomicLong();
    private final AtomicLong recommendations = new AtomicLong();

    /**
     * Each call counts as one analysis; passing 3 adds 1 to analyses and 3 to recommendations.
     */
    public void recordAnalysis(int recommendationCount) {
        analyses.incrementAndGet();
        recommendations.addAndGet(recommendationCount);
    }

    public long totalAnalyses() { return analyses.get(); }

    public long totalRecommendations() { return recommendations.get(); }
}
