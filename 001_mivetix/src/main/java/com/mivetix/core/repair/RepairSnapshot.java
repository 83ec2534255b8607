package com.mivetix.core.repair;

/**
 * A saved copy of a component's files, with their total size in bytes.
 */
public record RepairSnapshot(String id, String component, long createdAt, long sizeBytes) {}
