/*
 * Value holding a user's notification: title, message, type, time, read flag.
 */
package com.mivetix.core.notificationservice;

public record Notification(String id, String userId, String title, String message, String type, long timestamp,
                           boolean read) {}
