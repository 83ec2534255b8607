/*
 * Carries a payment's outcome: whether it succeeded, its transaction id, and a message.
 */
package com.mivetix.core.payment;

public record PaymentResult(boolean success, String transactionId, String message) {}
