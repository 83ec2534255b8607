/*
 * A transaction of a user for an item: amount, currency, status and time.
 */
package com.mivetix.core.billingservice;

public record Transaction(String id, String userId, String itemId, double amount, String currency,
                          String status, long createdAt) {}
