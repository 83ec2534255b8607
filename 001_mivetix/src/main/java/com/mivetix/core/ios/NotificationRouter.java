/*
 * Turns incoming payload maps into pending notifications keyed by id and holds them until
 * markDelivered or clearAll removes them. The enabled flag is only stored and read and does not
 * stop payloads from being queued. registerForPush only logs the token.
 */
package com.mivetix.core.ios;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class NotificationRouter {

    private static final Logger log = LoggerFactory.getLogger(NotificationRouter.class);

    private final ConcurrentHashMap<String, PushNotification> pending = new ConcurrentHashMap<>();
    private final AtomicBoolean enabled = new AtomicBoolean(true);

    public void registerForPush(String deviceToken) {
        if (deviceToken == null) return;
        log.debug("Registered for push with token: {}", deviceToken);
    }

    public void handleNotificationPayload(Map<String, String> payload) {
        if (payload == null) return;
        // Missing keys fall back to a fresh random id, the title "Notification" and an empty body.
        // The random id is generated on every call, even when the payload has an id.
        String id = payload.getOrDefault("id", UUID.randomUUID().toString());
        String title = payload.getOrDefault("title", "Notification");
        String body = payload.getOrDefault("body", "");
        var notification = new PushNotification(id, title, body, payload, System.currentTimeMillis());
        // A payload with an id that is already pending replaces the earlier notification.
        pending.put(id, notification);
        log.debug("Notification handled: {}", id);
    }

    public List<PushNotification> getPendingNotifications() {
        // Returns an unmodifiable snapshot in no set order.
        return List.copyOf(pending.values());
    }

    public void markDelivered(String notificationId) {
        if (notificationId != null) pending.remove(notificationId);
    }

    public void clearAll() {
        pending.clear();
    }

    public boolean areNotificationsEnabled() {
        return enabled.get();
    }

    public void setEnabled(boolean enabled) {
        this.enabled.set(enabled);
    }
}
