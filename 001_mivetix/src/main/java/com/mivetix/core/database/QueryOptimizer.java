package com.mivetix.core.database;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Counts how often each query text runs and keeps the queries that ran slowly.
 */
public class QueryOptimizer {

    private final Map<String, Long> executions = new ConcurrentHashMap<>();
    private final List<SlowQuery> slowQueries = new CopyOnWriteArrayList<>();

    public void analyzeQuery(String query) {
        executions.merge(query, 1L, Long::sum);
    }

    public long executionCount(String query) {
        return executions.getOrDefault(query, 0L);
    }

    public void recordSlowQuery(SlowQuery slowQuery) {
        slowQueries.add(slowQuery);
    }

    /**
     * The slow-query report: every recorded slow query, the slowest first.
     */
    public List<SlowQuery> getSlowQueries() {
        return slowQueries.stream().sorted(Comparator.comparingLong(SlowQuery::durationMs).reversed()).toList();
    }
}
