/*
 * Subscription tier and status with the time it expires.
 */
package com.mivetix.core.webdashboard;

public record SubscriptionInfo(String tier, String status, long expiresAt) {}
