/*
 * Storage totals for allocated, used and free space, and how many instances were counted.
 */
package com.mivetix.core.instancemanager;

public record StorageReport(long totalAllocated, long totalUsed, long totalFree, int instanceCount) {}
