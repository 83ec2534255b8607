package com.mivetix.core.ioscompanion;

/**
 * A failed receipt has no transaction id.
 */
public record PurchaseReceipt(boolean success, String transactionId, String itemId) {
}
