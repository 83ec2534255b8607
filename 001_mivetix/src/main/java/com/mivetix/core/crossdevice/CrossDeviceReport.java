/*
 * Bundles cross-device sync, conflict, notification and error counts into one value.
 */
package com.mivetix.core.crossdevice;

public record CrossDeviceReport(long totalSyncs, long successfulSyncs, long failedSyncs, long totalConflicts,
                                long conflictsResolved, long notificationsSent, long errorCount) {
}
