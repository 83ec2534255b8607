/*
 * A transaction outcome: success flag, transaction id and message.
 */
package com.mivetix.core.billingservice;

public record TransactionResult(boolean success, String transactionId, String message) {}
