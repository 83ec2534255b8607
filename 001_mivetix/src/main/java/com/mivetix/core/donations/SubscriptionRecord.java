/*
 * A recurring donation from donor to recipient, with amount, currency, interval, next billing
 * instant and active flag.
 */
package com.mivetix.core.donations;

import java.time.Instant;

public record SubscriptionRecord(String subscriptionId, String donorId, String recipientId, double amount,
                                 String currency, String interval, Instant createdAt, Instant nextBilling,
                                 boolean active) {}
