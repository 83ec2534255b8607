/*
 * Outcome of moving from one version to another, with success flag and message.
 */
package com.mivetix.core.versionmanager;

public record MigrationResult(boolean success, String fromVersion, String toVersion, String message) {}
