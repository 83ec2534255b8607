/*
 * Value reporting a delivery outcome per notification and channel, with error.
 */
package com.mivetix.core.notificationservice;

public record DeliveryReceipt(String notificationId, String channel, boolean success, String error, long timestamp) {}
