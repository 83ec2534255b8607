/*
 * Everything the web dashboard shows for one user: devices, sync status, projects, unread
 * notification count and subscription.
 */
package com.mivetix.core.webdashboard;

import java.util.List;

public record WebDashboardData(String userId, List<DeviceInfo> devices, SyncStatus syncStatus,
                               List<ProjectSummary> projects, int unreadNotifications,
                               SubscriptionInfo subscription) {}
