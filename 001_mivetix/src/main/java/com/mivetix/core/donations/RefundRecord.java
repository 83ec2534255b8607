/*
 * A refund against a donation: amount, reason, creation instant, status.
 */
package com.mivetix.core.donations;

import java.time.Instant;

public record RefundRecord(String refundId, String donationId, double amount, String reason, Instant createdAt,
                           String status) {}
