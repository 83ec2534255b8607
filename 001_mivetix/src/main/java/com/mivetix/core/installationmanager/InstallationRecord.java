/*
 * A registered install of a version; completedAt is a boxed Long, so it may be null.
 */
package com.mivetix.core.installationmanager;

public record InstallationRecord(String sessionId, String version, String status, long registeredAt, Long completedAt) {}
