/*
 * Revenue totals with counts of pending refunds and active subscriptions.
 */
package com.mivetix.core.admindashboard;

public record BillingOverview(double totalRevenue, double monthlyRecurringRevenue, int pendingRefunds,
                              int activeSubscriptions) {}
