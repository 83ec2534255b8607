/*
 * One payment by a user, with amount and time of payment.
 */
package com.mivetix.core.admindashboard;

public record TransactionSummary(String transactionId, String userId, double amount, long timestamp) {}
