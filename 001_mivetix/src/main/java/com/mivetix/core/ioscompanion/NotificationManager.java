package com.mivetix.core.ioscompanion;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The queue keeps arrival order; getNotifications reverses a copy so the newest comes first.
 */
public class NotificationManager {
    private static final Logger log = LoggerFactory.getLogger(NotificationManager.class);
    private final ConcurrentLinkedQueue<IOSNotification> notifications = new ConcurrentLinkedQueue<>();
    private final AtomicBoolean pushEnabled = new AtomicBoolean(true);

    /**
     * The token is only logged, not stored.
     */
    public void registerForPush(String deviceToken) {
        if (deviceToken == null) return;
        log.info("Registered for push notifications: {}", deviceToken);
    }

    public void handleNotification(String payload) {
        if (payload == null) return;
        String id = UUID.randomUUID().toString();
        // Each payload becomes a new unread "remote" entry with a random id, so duplicate payloads
        // make separate entries.
        IOSNotification notification = new IOSNotification(id, "iOS Notification", payload, "remote", System.currentTimeMillis(), false);
        notifications.add(notification);
        log.info("Handled notification: {}", id);
    }

    public List<IOSNotification> getNotifications() {
        List<IOSNotification> result = new ArrayList<>(notifications);
        Collections.reverse(result);
        return result;
    }

    /**
     * The read copy takes the notification's place, so the order of getNotifications stays as it
     * was. Unknown ids are ignored.
     */
    public void markRead(String notificationId) {
        if (notificationId == null) return;
        notifications.stream()
                .filter(n -> n.id().equals(notificationId))
                .findFirst()
                .ifPresent(n -> new ArrayList<>(notifications).forEach(m -> {
                    notifications.remove(m);
                    notifications.add(m != n ? m
                            : new IOSNotification(n.id(), n.title(), n.body(), n.type(), n.timestamp(), true));
                }));
    }

    public void clearAll() {
        notifications.clear();
        log.info("All iOS notifications cleared");
    }

    /**
     * Counted by scanning the whole queue on every call.
     */
    public int unreadCount() {
        return (int) notifications.stream().filter(n -> !n.read()).count();
    }

    public void setPushEnabled(boolean enabled) {
        pushEnabled.set(enabled);
        log.info("Push notifications {}", enabled ? "enabled" : "disabled");
    }
}
