/*
 * Records toast notifications in memory: every shown toast goes into one history list and, when it
 * has a tag, also into a list for that tag. clearNotifications uses the per-tag lists to drop a
 * tag's toasts from the history, or empties both with a null tag. The enabled flag is volatile, so
 * a change is seen by other threads.
 */
package com.mivetix.core.windows;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class NotificationBridge {
    public record ToastRecord(String title, String message, String tag, long timestamp) {}

    private static final Logger log = LoggerFactory.getLogger(NotificationBridge.class);
    private final List<ToastRecord> history = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap<String, List<ToastRecord>> tagMap = new ConcurrentHashMap<>();
    private volatile boolean enabled = true;

    public void showToast(String title, String message, String tag) {
        if (title == null || message == null) {
            log.warn("showToast called with null arguments");
            return;
        }
        // The timestamp is taken here, in epoch milliseconds.
        ToastRecord record = new ToastRecord(title, message, tag, System.currentTimeMillis());
        history.add(record);
        // An untagged toast is only in the history, so only clearing with a null tag removes it.
        if (tag != null) {
            tagMap.computeIfAbsent(tag, k -> new CopyOnWriteArrayList<>()).add(record);
        }
        log.info("Toast shown: {} - {}", title, message);
    }

    public void scheduleNotification(String title, String message, long delayMs) {
        if (title == null || message == null) {
            log.warn("scheduleNotification called with null arguments");
            return;
        }
        log.info("Scheduled notification '{}' with delay {}ms", title, delayMs);
    }

    public void clearNotifications(String tag) {
        if (tag == null) {
            history.clear();
            tagMap.clear();
            log.info("Cleared all notifications");
        } else {
            List<ToastRecord> removed = tagMap.remove(tag);
            if (removed != null) {
                history.removeAll(removed);
            }
            log.info("Cleared notifications for tag: {}", tag);
        }
    }

    public List<ToastRecord> getHistory() {
        // The copy lets callers change the returned list without touching the history.
        return new ArrayList<>(history);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
