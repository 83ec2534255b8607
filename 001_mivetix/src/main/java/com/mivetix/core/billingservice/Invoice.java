/*
 * An invoice tied to a user and a transaction, with amount, currency and status.
 */
package com.mivetix.core.billingservice;

public record Invoice(String id, String userId, String transactionId, double amount, String currency,
                      String status, long createdAt) {}
