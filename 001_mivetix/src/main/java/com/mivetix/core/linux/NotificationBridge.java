package com.mivetix.core.linux;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Desktop notification bridge.
 */
public class NotificationBridge {

    private static final Logger log = LoggerFactory.getLogger(NotificationBridge.class);
    /**
     * Filled once in the constructor. getCapabilities hands out copies, so callers cannot change
     * this list.
     */
    private final List<String> capabilities = new CopyOnWriteArrayList<>();
    /**
     * Volatile so a change made through setSupported is seen by other threads without locking.
     */
    private volatile boolean supported = true;

    public NotificationBridge() {
        capabilities.add("body");
        capabilities.add("urgency");
    }

    /**
     * Sends a notification.
     * @param summary notification summary
     * @param body notification body
     * @param urgency urgency level
     * @return true if sent
     */
    public boolean send(String summary, String body, String urgency) {
        // Urgency is not checked and may be null; it is only logged.
        if (summary == null || body == null) {
            log.warn("send called with null arguments");
            return false;
        }
        log.info("Notification sent: {} - {} (urgency: {})", summary, body, urgency);
        return true;
    }

    /**
     * Returns notification capabilities.
     * @return list of capabilities
     */
    public List<String> getCapabilities() {
        return new ArrayList<>(capabilities);
    }

    /**
     * Closes a notification by ID.
     * @param notificationId notification ID
     */
    public void close(int notificationId) {
        // Only logs. Any ID is accepted, including unknown or negative ones.
        log.info("Notification {} closed", notificationId);
    }

    /**
     * Checks if notifications are supported.
     * @return true if supported
     */
    public boolean isSupported() {
        return supported;
    }

    /**
     * Sets notification support.
     * @param supported whether supported
     */
    public void setSupported(boolean supported) {
        this.supported = supported;
    }
}
