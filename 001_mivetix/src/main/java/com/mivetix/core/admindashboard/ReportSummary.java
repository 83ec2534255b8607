/*
 * One report against something: who reported, why, and when.
 */
package com.mivetix.core.admindashboard;

public record ReportSummary(String reporterId, String reason, long reportedAt) {}
