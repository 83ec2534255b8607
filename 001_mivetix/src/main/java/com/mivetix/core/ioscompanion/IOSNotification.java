/*
 * A notification with its type, its timestamp and whether it has been read.
 */
package com.mivetix.core.ioscompanion;

public record IOSNotification(String id, String title, String body, String type, long timestamp, boolean read) {
}
