/*
 * An index health check: document count, size in bytes, check time and errors.
 */
package com.mivetix.core.search;

import java.util.List;

public record IndexStatus(boolean healthy, int documentCount, long indexSizeBytes, long checkedAt, List<String> errors) {}
