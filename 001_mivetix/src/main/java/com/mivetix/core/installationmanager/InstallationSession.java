/*
 * An install session from a manifest url, with status, progress and start time.
 */
package com.mivetix.core.installationmanager;

public record InstallationSession(String id, String manifestUrl, String status, double progress, long startedAt) {}
