/*
 * A page of user summaries with total, active and suspended counts.
 */
package com.mivetix.core.admindashboard;

import java.util.List;

public record UserManagementView(List<UserSummary> users, int totalUsers, int activeUsers, int suspendedUsers) {}
