/*
 * Holds shown notifications in a concurrent map keyed by an id from a counter, and lets callers
 * list them, dismiss one or clear all. The enabled flag is only stored and read back by its two
 * accessors.
 */
package com.mivetix.core.steamdeck;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class NotificationRouter {

    private static final Logger log = LoggerFactory.getLogger(NotificationRouter.class);

    private final ConcurrentHashMap<Integer, SDNotification> notifications = new ConcurrentHashMap<>();
    private final AtomicInteger idCounter = new AtomicInteger(0);
    private final AtomicBoolean enabled = new AtomicBoolean(true);

    public void showNotification(String title, String body) {
        // A null title drops the notification silently; a null body is passed through.
        if (title == null) return;
        // Ids start at 1 and are not reused, even after dismiss or clearAll.
        int nid = idCounter.incrementAndGet();
        SDNotification notification = new SDNotification(nid, title, body, System.currentTimeMillis());
        notifications.put(nid, notification);
        log.debug("Notification shown: {}", title);
    }

    public List<SDNotification> getNotifications() {
        // A snapshot copy, in the map's unspecified order.
        return List.copyOf(notifications.values());
    }

    public void dismiss(int id) {
        notifications.remove(id);
    }

    public void clearAll() {
        notifications.clear();
    }

    public boolean areEnabled() {
        return enabled.get();
    }

    public void setEnabled(boolean enabled) {
        this.enabled.set(enabled);
    }
}
