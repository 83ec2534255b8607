/*
 * A receipt issued for a donation, with donor email, amount, currency and url.
 */
package com.mivetix.core.donations;

import java.time.Instant;

public record ReceiptRecord(String receiptId, String donationId, String donorEmail, double amount, String currency,
                            Instant issuedAt, String receiptUrl) {}
