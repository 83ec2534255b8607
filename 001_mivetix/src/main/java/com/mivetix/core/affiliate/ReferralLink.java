/*
 * A referral link of an affiliate for one product, with counters.
 */
package com.mivetix.core.affiliate;

import java.time.Instant;

public record ReferralLink(String linkId, String affiliateId, String productId, int clickCount, int conversionCount,
                           Instant createdAt) {}
