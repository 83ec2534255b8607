/*
 * Which extension version a user installed, and when.
 */
package com.mivetix.core.extensionstore;

public record InstallationRecord(String userId, String extensionId, String version, long installedAt) {}
