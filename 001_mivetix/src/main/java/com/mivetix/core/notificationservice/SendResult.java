/*
 * Value carrying success, the notification id and a message.
 */
package com.mivetix.core.notificationservice;

public record SendResult(boolean success, String notificationId, String message) {}
