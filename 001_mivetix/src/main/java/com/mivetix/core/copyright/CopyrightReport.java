/*
 * Totals of licences, claims and takedowns, plus an error count.
 */
package com.mivetix.core.copyright;

public record CopyrightReport(long totalLicenses, long totalClaims, long totalTakedowns, long errorCount) {}
