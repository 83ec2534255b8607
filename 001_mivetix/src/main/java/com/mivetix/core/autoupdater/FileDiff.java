/*
 * One changed file: its path, change type and size in bytes.
 */
package com.mivetix.core.autoupdater;

public record FileDiff(String path, String changeType, long sizeBytes) {}
