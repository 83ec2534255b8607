/*
 * Value holding delivery totals, successes, failures and a success rate.
 */
package com.mivetix.core.notificationservice;

public record DeliveryStats(long total, long successful, long failed, double successRate) {}
