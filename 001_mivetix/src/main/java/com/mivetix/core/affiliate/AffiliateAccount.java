/*
 * An affiliate's account: owner, payout address, active flag, and earned and pending money.
 */
package com.mivetix.core.affiliate;

import java.time.Instant;

public record AffiliateAccount(String affiliateId, String userId, String paymentEmail, Instant createdAt,
                               boolean active, double totalEarned, double pendingBalance) {}
