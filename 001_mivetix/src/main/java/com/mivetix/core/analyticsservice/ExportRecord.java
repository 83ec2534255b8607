/*
 * An export request: its query, output format, status and creation time.
 */
package com.mivetix.core.analyticsservice;

public record ExportRecord(String id, String query, String format, String status, long createdAt) {}
