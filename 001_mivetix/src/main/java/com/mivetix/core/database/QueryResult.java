/*
 * A query's outcome: success flag, rows as name-to-value maps, duration, row count.
 */
package com.mivetix.core.database;

import java.util.List;
import java.util.Map;

public record QueryResult(boolean success, List<Map<String, Object>> rows, long durationMs, int rowCount) {}
