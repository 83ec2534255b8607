/*
 * A refund against a transaction: amount, reason, status and creation time.
 */
package com.mivetix.core.billingservice;

public record RefundRecord(String id, String transactionId, double amount, String reason, String status,
                           long createdAt) {}
