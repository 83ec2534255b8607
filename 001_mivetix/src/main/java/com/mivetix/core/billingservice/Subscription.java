/*
 * A user's plan subscription: price, currency, status, start and expiry, and auto-renew flag.
 */
package com.mivetix.core.billingservice;

public record Subscription(String id, String userId, String planId, double amount, String currency,
                           String status, long startDate, long expiryDate, boolean autoRenew) {}
