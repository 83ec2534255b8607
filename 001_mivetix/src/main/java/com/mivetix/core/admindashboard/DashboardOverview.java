/*
 * Headline counts and figures for the admin dashboard's front page.
 */
package com.mivetix.core.admindashboard;

public record DashboardOverview(int totalUsers, int activeIncidents, int pendingApprovals, int openTickets,
                                double revenueToday, double uptimePercent) {}
