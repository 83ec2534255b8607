/*
 * Donation, subscription, refund and error counts, total donated, generation time as string.
 */
package com.mivetix.core.donations;

public record DonationReport(int totalDonations, int totalSubscriptions, int totalRefunds, double totalDonated,
                             int errorCount, String generatedAt) {}
