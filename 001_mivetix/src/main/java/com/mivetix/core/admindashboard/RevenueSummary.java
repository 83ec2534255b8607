/*
 * Revenue over today, this week, this month and all time.
 */
package com.mivetix.core.admindashboard;

public record RevenueSummary(double today, double thisWeek, double thisMonth, double total) {}
