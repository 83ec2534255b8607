/*
 * A received push notification: its id, title, body, string key-value payload and the time it
 * arrived.
 */
package com.mivetix.core.ios;

import java.util.Map;

public record PushNotification(String id, String title, String body, Map<String, String> payload,
                               long receivedAt) {
}
