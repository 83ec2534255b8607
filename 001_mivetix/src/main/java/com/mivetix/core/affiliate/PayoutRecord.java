/*
 * One payout to an affiliate, from request to payment, with its transaction.
 */
package com.mivetix.core.affiliate;

import java.time.Instant;

public record PayoutRecord(String payoutId, String affiliateId, double amount, String status, Instant requestedAt,
                           Instant paidAt, String transactionId) {}
