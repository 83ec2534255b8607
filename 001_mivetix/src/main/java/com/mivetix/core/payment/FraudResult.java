/*
 * Whether a payment was flagged, and why; the reason is empty otherwise.
 */
package com.mivetix.core.payment;

public record FraudResult(boolean flagged, String reason) {}
