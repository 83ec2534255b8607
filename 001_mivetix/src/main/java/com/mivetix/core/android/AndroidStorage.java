package com.mivetix.core.android;

/**
 * Sizes in bytes: the storage volume's total and free space, and the space the client needs.
 */
public record AndroidStorage(long totalBytes, long freeBytes, long requiredBytes) {
}
