/*
 * The outcome of a purchase: success, a transaction id and a message.
 */
package com.mivetix.core.marketplaceservice;

public record PurchaseResult(boolean success, String transactionId, String message) {}
