/*
 * One migration between versions: when it ran and whether it succeeded.
 */
package com.mivetix.core.launcher;

public record MigrationLog(String fromVersion, String toVersion, long timestamp, boolean success) {}
