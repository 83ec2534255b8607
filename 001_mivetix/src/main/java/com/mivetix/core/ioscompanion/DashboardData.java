/*
 * What one dashboard shows: the user profile, the cloud projects, the unread notification count
 * and the last sync summary.
 */
package com.mivetix.core.ioscompanion;

import java.util.List;

public record DashboardData(UserProfile profile, List<CloudProject> projects, int unreadNotifications, SyncSummary lastSync) {
}
