/*
 * Value describing one delivery: channel, recipient, content, retries, status.
 */
package com.mivetix.core.notificationservice;

public record DeliveryJob(String id, String notificationId, String channel, String recipient, String content,
                          int retryCount, String status) {}
