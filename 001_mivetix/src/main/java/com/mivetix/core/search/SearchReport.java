/*
 * Totals of searches, index operations and suggestions, with the error count and messages and an
 * overall success rate.
 */
package com.mivetix.core.search;

import java.util.List;

public record SearchReport(long totalSearches, long totalIndexOperations, long successfulIndexOps,
                           long failedIndexOps, long totalSuggestions, int errorCount, double successRate,
                           List<String> errors) {}
