/*
 * Storage figures in bytes: the total, the free and the used amounts.
 */
package com.mivetix.core.androidlauncher;

public record StorageInfo(long totalBytes, long freeBytes, long usedBytes) {
}
