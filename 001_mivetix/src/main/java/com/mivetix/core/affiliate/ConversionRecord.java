/*
 * One purchase made through a referral link, with its commission and status.
 */
package com.mivetix.core.affiliate;

import java.time.Instant;

public record ConversionRecord(String conversionId, String linkId, String userId, double amount, double commission,
                               Instant timestamp, String status) {}
