/*
 * Program-wide affiliate totals and error count, with generation time as text.
 */
package com.mivetix.core.affiliate;

public record AffiliateReport(int totalAffiliates, int totalConversions, int totalPayouts, double totalRevenue,
                              int errorCount, String generatedAt) {}
