/*
 * Keeps an ordered list of notifications with generated ids and a read flag. Records are
 * immutable, so marking one read replaces its list entry with a copy whose flag is true. The
 * constructor seeds three notifications, so a new instance starts with three unread.
 */
package com.mivetix.core.crossplatformui;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class NotificationCenterUI {

    private static final Logger log = LoggerFactory.getLogger(NotificationCenterUI.class);

    public record UINotification(String id, String title, String message, String type, long timestamp, boolean read) {}

    private final CopyOnWriteArrayList<UINotification> notifications = new CopyOnWriteArrayList<>();
    private final AtomicInteger idCounter = new AtomicInteger(0);

    /**
     * The seeds go through sendNotification, so they take ids notif_1 to notif_3 and later
     * notifications continue from notif_4.
     */
    public NotificationCenterUI() {
        // Seed initial notifications
        sendNotification("Welcome", "Welcome to Hero Client!", "info");
        sendNotification("Update Available", "Version 2.0 is ready to install", "update");
        sendNotification("Sync Complete", "Your data has been synchronized", "success");
    }

    public void sendNotification(String title, String message, String type) {
        // incrementAndGet makes the first id "notif_1". Ids are not reused after a deletion.
        String id = "notif_" + idCounter.incrementAndGet();
        notifications.add(new UINotification(id, title, message, type, System.currentTimeMillis(), false));
    }

    public List<UINotification> getNotifications() {
        return List.copyOf(notifications);
    }

    public void markRead(String id) {
        if (id == null) {
            return;
        }
        // Stops at the first unread match. An id that is already read or unknown leaves the list
        // unchanged.
        for (int i = 0; i < notifications.size(); i++) {
            UINotification n = notifications.get(i);
            if (n.id().equals(id) && !n.read()) {
                notifications.set(i, new UINotification(n.id(), n.title(), n.message(), n.type(), n.timestamp(), true));
                log.info("Marked notification {} as read", id);
                break;
            }
        }
    }

    public void markAllRead() {
        // The indexed set replaces each unread entry in place, keeping order, ids and timestamps.
        for (int i = 0; i < notifications.size(); i++) {
            UINotification n = notifications.get(i);
            if (!n.read()) {
                notifications.set(i, new UINotification(n.id(), n.title(), n.message(), n.type(), n.timestamp(), true));
            }
        }
        log.info("Marked all notifications as read");
    }

    public void deleteNotification(String id) {
        if (id == null) {
            return;
        }
        // Removes every entry with that id. The deletion is logged even when nothing matched.
        notifications.removeIf(n -> n.id().equals(id));
        log.info("Deleted notification: {}", id);
    }

    public void clearAll() {
        notifications.clear();
        log.info("Cleared all notifications");
    }

    public int unreadCount() {
        // Counts the entries whose read flag is false.
        return (int) notifications.stream().filter(n -> !n.read()).count();
    }
}
