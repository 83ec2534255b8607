/*
 * Subscription counts split by active, trialing, cancelled and expired state.
 */
package com.mivetix.core.admindashboard;

public record SubscriptionStats(int active, int trialing, int cancelled, int expired) {}
