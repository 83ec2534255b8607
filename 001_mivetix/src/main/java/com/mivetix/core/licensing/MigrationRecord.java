/*
 * One migration between versions: when it ran and whether it succeeded.
 */
package com.mivetix.core.licensing;

public record MigrationRecord(String fromVersion, String toVersion, long timestamp, boolean success) {
}
