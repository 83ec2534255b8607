/*
 * Records notification channels and posted notifications in concurrent maps rather than showing
 * anything, with notification ids drawn from one shared counter. Channels and notifications are
 * not linked: sendNotification accepts a channel id that was never created, and the enabled flag
 * is only reported, not consulted before sending. The two count methods report how many of each
 * are held.
 */
package com.mivetix.core.android;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class NotificationBridge {
    private static final Logger log = LoggerFactory.getLogger(NotificationBridge.class);
    private final ConcurrentHashMap<String, ChannelInfo> channels = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, NotificationInfo> notifications = new ConcurrentHashMap<>();
    /**
     * Starts at 0 and is incremented before use, so the first notification gets id 1; ids are not
     * reused after a cancel.
     */
    private final AtomicInteger idCounter = new AtomicInteger(0);
    private final AtomicBoolean enabled = new AtomicBoolean(true);

    record ChannelInfo(String id, String name, String importance) {
    }

    record NotificationInfo(int id, String channelId, String title, String body) {
    }

    public void createChannel(String id, String name, String importance) {
        if (id == null || name == null) {
            return;
        }
        // A null importance falls back to "IMPORTANCE_DEFAULT"; creating an existing id again
        // replaces the earlier channel.
        String imp = importance != null ? importance : "IMPORTANCE_DEFAULT";
        channels.put(id, new ChannelInfo(id, name, imp));
        log.debug("Notification channel created: {}", id);
    }

    public void sendNotification(String channelId, String title, String body) {
        // A null channel id or title drops the call without notice, while a null body is kept.
        if (channelId == null || title == null) {
            return;
        }
        int nid = idCounter.incrementAndGet();
        notifications.put(nid, new NotificationInfo(nid, channelId, title, body));
        log.debug("Notification sent: {} on channel {}", title, channelId);
    }

    /**
     * An id with no entry leaves the map unchanged.
     */
    public void cancelNotification(int id) {
        notifications.remove(id);
    }

    public void cancelAll() {
        notifications.clear();
    }

    public boolean areNotificationsEnabled() {
        return enabled.get();
    }

    public void setEnabled(boolean enabled) {
        this.enabled.set(enabled);
    }

    public int notificationCount() {
        return notifications.size();
    }

    public int channelCount() {
        return channels.size();
    }
}
