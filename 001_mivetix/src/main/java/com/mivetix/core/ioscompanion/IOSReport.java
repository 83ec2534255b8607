/*
 * Companion counters: syncs with their successes and failures, notifications, remote actions and
 * errors.
 */
package com.mivetix.core.ioscompanion;

public record IOSReport(long totalSyncs, long successfulSyncs, long failedSyncs, long totalNotifications,
                        long totalRemoteActions, long errorCount) {
}
