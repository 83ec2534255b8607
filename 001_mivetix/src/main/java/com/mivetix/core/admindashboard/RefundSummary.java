/*
 * One refund request: its transaction, amount, reason and current status.
 */
package com.mivetix.core.admindashboard;

public record RefundSummary(String refundId, String transactionId, double amount, String reason, String status) {}
