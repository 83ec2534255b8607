/*
 * Stores notifications per user in a queue held in a concurrent map, and sendNotification appends
 * new ones with a random UUID id and an unread flag. Reads copy a user's queue and reverse it so
 * the newest come first. Notifications are immutable records, so marking one read replaces its
 * entry. markRead and deleteNotification search every user's queue because they receive only a
 * notification id.
 */
package com.mivetix.core.webdashboard;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Notification center for the web dashboard.
 * Get notifications, mark read, mark all read, delete notifications.
 */
public class NotificationCenter {
    private static final Logger log = LoggerFactory.getLogger(NotificationCenter.class);

    private final ConcurrentHashMap<String, ConcurrentLinkedQueue<WebNotification>> userNotifications = new ConcurrentHashMap<>();

    public List<WebNotification> getNotifications(String userId) {
        ConcurrentLinkedQueue<WebNotification> notifs = userNotifications.get(userId);
        if (notifs == null) return List.of();
        List<WebNotification> result = new ArrayList<>(notifs);
        // Reversing gives newest first because sendNotification appends at the tail of the queue.
        Collections.reverse(result); // Newest first
        return result;
    }

    public void markRead(String notificationId) {
        if (notificationId == null) return;
        userNotifications.values().forEach(queue -> {
            // Once a match is found, every element is removed and re-added in its original order,
            // with the match swapped for a read copy; for [a, b, c] with b matching, the result is
            // [a, b', c].
            queue.stream().filter(n -> n.id().equals(notificationId)).findFirst()
                    .ifPresent(n -> new ArrayList<>(queue).forEach(m -> {
                        queue.remove(m);
                        queue.add(m != n ? m : new WebNotification(n.id(), n.title(), n.message(),
                                n.type(), n.timestamp(), true));
                    }));
        });
    }

    public void markAllRead(String userId) {
        ConcurrentLinkedQueue<WebNotification> notifs = userNotifications.get(userId);
        if (notifs == null) return;
        // The rebuild runs inside computeIfPresent, so for this user it is serialized with
        // sendNotification's compute, and a concurrent send is not lost to the swap.
        userNotifications.computeIfPresent(userId, (k, current) -> {
            ConcurrentLinkedQueue<WebNotification> updated = new ConcurrentLinkedQueue<>();
            current.forEach(n -> updated.add(new WebNotification(n.id(), n.title(), n.message(),
                    n.type(), n.timestamp(), true)));
            return updated;
        });
        log.info("All notifications marked read for user: {}", userId);
    }

    public void deleteNotification(String notificationId) {
        if (notificationId == null) return;
        userNotifications.values().forEach(queue ->
                queue.removeIf(n -> n.id().equals(notificationId)));
    }

    public int unreadCount(String userId) {
        ConcurrentLinkedQueue<WebNotification> notifs = userNotifications.get(userId);
        if (notifs == null) return 0;
        return (int) notifs.stream().filter(n -> !n.read()).count();
    }

    /** Add a notification for a user. */
    public void sendNotification(String userId, String title, String message, String type) {
        if (userId == null || title == null || message == null) return;
        String id = UUID.randomUUID().toString();
        // A null type falls back to "info", the timestamp is taken at send time, and the read flag
        // starts false.
        WebNotification notification = new WebNotification(id, title, message,
                type != null ? type : "info", System.currentTimeMillis(), false);
        userNotifications.compute(userId, (k, q) -> {
            ConcurrentLinkedQueue<WebNotification> target = q != null ? q : new ConcurrentLinkedQueue<>();
            target.add(notification);
            return target;
        });
        log.info("Notification sent to {}: {}", userId, title);
    }
}
