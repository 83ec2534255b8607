/*
 * Totals of profile updates, preference changes, device registrations and errors.
 */
package com.mivetix.core.userservice;

public record UserServiceReport(long totalProfileUpdates, long totalPreferenceChanges,
                                long totalDeviceRegistrations, long errorCount) {
}
