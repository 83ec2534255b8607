/*
 * One donation from donor to recipient in a currency, flagged recurring or not, with status.
 */
package com.mivetix.core.donations;

import java.time.Instant;

public record DonationRecord(String donationId, String donorId, String recipientId, double amount, String currency,
                             boolean recurring, Instant createdAt, String status) {}
