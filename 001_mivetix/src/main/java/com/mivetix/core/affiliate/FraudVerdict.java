/*
 * Fraud check outcome for one conversion, with the reason.
 */
package com.mivetix.core.affiliate;

public record FraudVerdict(String conversionId, String verdict, String reason) {}
