/*
 * Keeps an in-memory feed of update notices with a running unread count. Each notify method
 * appends one notice with a random UUID id, a title, a message built from the version, the current
 * time and a read flag of false, then increments the counter. clearNotifications empties both the
 * list and the counter, and nothing else here lowers the count.
 */
package com.mivetix.core.autoupdater;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class NotificationService {
    private static final Logger log = LoggerFactory.getLogger(NotificationService.class);

    private final CopyOnWriteArrayList<UpdateNotification> notifications = new CopyOnWriteArrayList<>();
    /**
     * Counts notices added since the last clear; it is kept separately from the list, so reading
     * it takes no copy.
     */
    private final AtomicInteger unreadCount = new AtomicInteger(0);

    public void notifyUpdateAvailable(String version, String changelog) {
        String id = UUID.randomUUID().toString();
        notifications.add(new UpdateNotification(id, "Update Available", "Version " + version + " is available", System.currentTimeMillis(), false));
        unreadCount.incrementAndGet();
        log.info("Notification: Update available {}", version);
    }

    public void notifyUpdateApplied(String version) {
        String id = UUID.randomUUID().toString();
        notifications.add(new UpdateNotification(id, "Update Applied", "Version " + version + " applied", System.currentTimeMillis(), false));
        unreadCount.incrementAndGet();
        log.info("Notification: Update applied {}", version);
    }

    public void notifyUpdateFailed(String version, String error) {
        String id = UUID.randomUUID().toString();
        // A null error is added to the message as the text "null" by string concatenation.
        notifications.add(new UpdateNotification(id, "Update Failed", "Version " + version + " failed: " + error, System.currentTimeMillis(), false));
        unreadCount.incrementAndGet();
        log.warn("Notification: Update failed {}", version);
    }

    public List<UpdateNotification> getNotifications() {
        // Immutable snapshot, in the order the notices were added.
        return List.copyOf(notifications);
    }

    public void clearNotifications() {
        notifications.clear();
        unreadCount.set(0);
        log.info("Notifications cleared");
    }

    public int unreadNotificationCount() {
        return unreadCount.get();
    }
}
