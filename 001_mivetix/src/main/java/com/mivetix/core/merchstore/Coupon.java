package com.mivetix.core.merchstore;

import java.time.Instant;

/**
 * A coupon code with a percent discount, a cap, an expiry, an active flag, a usage limit and the
 * uses so far.
 */
public record Coupon(String couponId, String code, double discountPercent, double maxDiscount, Instant expiresAt,
                     boolean active, int usageLimit, int usedCount) {}
