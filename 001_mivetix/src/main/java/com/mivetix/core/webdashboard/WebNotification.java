/*
 * A dashboard notification with title, message, type, timestamp and read flag.
 */
package com.mivetix.core.webdashboard;

public record WebNotification(String id, String title, String message, String type, long timestamp,
                              boolean read) {}
