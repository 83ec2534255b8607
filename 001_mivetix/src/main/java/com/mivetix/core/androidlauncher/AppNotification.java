/*
 * An app notification: id, title, message, type, timestamp and read flag.
 */
package com.mivetix.core.androidlauncher;

public record AppNotification(String id, String title, String message, String type, long timestamp,
                              boolean read) {
}
