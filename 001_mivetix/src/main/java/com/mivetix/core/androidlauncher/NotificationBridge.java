/*
 * Keeps app notifications in an in-memory queue in the order they were sent; getNotifications
 * hands out a reversed copy, newest first. Each notification is an immutable record, so marking
 * one read swaps in a copy with the read flag set. unreadCount counts the records whose flag is
 * still false.
 */
package com.mivetix.core.androidlauncher;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class NotificationBridge {
    private static final Logger log = LoggerFactory.getLogger(NotificationBridge.class);
    private final ConcurrentLinkedQueue<AppNotification> notifications = new ConcurrentLinkedQueue<>();

    public void sendNotification(String title, String message, String type) {
        // A missing title or message drops the notification silently; a missing type falls back to
        // info.
        if (title == null || message == null) {
            return;
        }
        String id = UUID.randomUUID().toString();
        AppNotification notification = new AppNotification(id, title, message,
                type != null ? type : "info", System.currentTimeMillis(), false);
        notifications.add(notification);
        log.info("Notification sent: {}", title);
    }

    public List<AppNotification> getNotifications() {
        List<AppNotification> result = new ArrayList<>(notifications);
        Collections.reverse(result);
        return result;
    }

    public void markRead(String notificationId) {
        if (notificationId == null) {
            return;
        }
        // For the first notification with that id, every queued entry is removed and appended
        // again in turn. The queue ends in its original order, with the match replaced by a read
        // copy; an unknown id changes nothing.
        notifications.stream()
                .filter(n -> n.id().equals(notificationId))
                .findFirst()
                .ifPresent(n -> new ArrayList<>(notifications).forEach(m -> {
                    notifications.remove(m);
                    notifications.add(m != n ? m : new AppNotification(n.id(), n.title(), n.message(),
                            n.type(), n.timestamp(), true));
                }));
    }

    public void clearAll() {
        notifications.clear();
        log.info("All notifications cleared");
    }

    public int unreadCount() {
        // The stream count is a long and is cast down to int.
        return (int) notifications.stream().filter(n -> !n.read()).count();
    }

    /**
     * Only checks its arguments and logs; no channel is stored.
     */
    public void registerChannel(String channelId, String channelName) {
        if (channelId == null || channelName == null) {
            return;
        }
        log.info("Channel registered: {} ({})", channelId, channelName);
    }
}
