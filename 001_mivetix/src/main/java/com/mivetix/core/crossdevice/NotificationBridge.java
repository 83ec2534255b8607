/*
 * Holds each user's notifications as an unmodifiable list in a concurrent map. Every change builds
 * a new list instead of editing one, so a list handed out by getNotifications never changes under
 * the caller.
 */
package com.mivetix.core.crossdevice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

public class NotificationBridge {

    private static final Logger log = LoggerFactory.getLogger(NotificationBridge.class);

    private final ConcurrentMap<String, List<DeviceNotification>> notifications = new ConcurrentHashMap<>();
    private final AtomicInteger sentCounter = new AtomicInteger();

    public void sendNotification(String userId, String message, String sourceDevice) {
        if (userId == null || message == null) return;
        String id = UUID.randomUUID().toString();
        DeviceNotification notification = new DeviceNotification(id, message, sourceDevice, System.currentTimeMillis(), false);
        // merge stores a one-item list for a new user and otherwise appends to the end of a copy;
        // a user with two notifications gets a new list of three.
        notifications.merge(userId, List.of(notification), (old, list) ->
            List.copyOf(Stream.concat(old.stream(), list.stream()).toList()));
        sentCounter.incrementAndGet();
        log.info("Notification sent to {}: {}", userId, message);
    }

    public List<DeviceNotification> getNotifications(String userId) {
        if (userId == null) return List.of();
        return notifications.getOrDefault(userId, List.of());
    }

    public void markRead(String notificationId) {
        if (notificationId == null) return;
        // The id says nothing of its user, so every user's list is rebuilt, with only the matching
        // entry replaced by a copy marked read.
        notifications.replaceAll((key, list) ->
            list.stream().map(n -> n.id().equals(notificationId)
                ? new DeviceNotification(n.id(), n.message(), n.sourceDevice(), n.timestamp(), true) : n).toList());
    }

    public void clearAll(String userId) {
        if (userId == null) return;
        notifications.remove(userId);
    }

    public int unreadCount(String userId) {
        if (userId == null) return 0;
        return (int) notifications.getOrDefault(userId, List.of()).stream().filter(n -> !n.read()).count();
    }
}
