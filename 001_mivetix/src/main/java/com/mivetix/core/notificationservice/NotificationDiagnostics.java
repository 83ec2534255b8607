/*
 * Counts notifications, delivery outcomes, template renders and errors in independent atomic
 * counters that are never reset. Messages are kept per source for every recordError.
 * generateReport reads the counters one at a time and flattens the messages into "source: message"
 * lines, so the figures are not one atomic snapshot.
 */
package com.mivetix.core.notificationservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class NotificationDiagnostics {
    private static final Logger log = LoggerFactory.getLogger(NotificationDiagnostics.class);

    private final AtomicLong notifications = new AtomicLong();
    private final AtomicLong successful = new AtomicLong();
    private final AtomicLong failed = new AtomicLong();
    private final AtomicLong renders = new AtomicLong();
    private final AtomicLong errors = new AtomicLong();
    private final Map<String, List<String>> errorLog = new ConcurrentHashMap<>();

    public void recordNotificationSent() { notifications.incrementAndGet(); }

    /**
     * Sent, successful and failed are counted by separate calls, so successful plus failed need
     * not equal totalNotifications.
     */
    public void recordDelivery(boolean success) {
        if (success) successful.incrementAndGet();
        else failed.incrementAndGet();
    }

    public void recordTemplateRender() { renders.incrementAndGet(); }

    public void recordError(String source, String message) {
        errors.incrementAndGet();
        // A null source throws NullPointerException from the ConcurrentHashMap. The per-source
        // list is a CopyOnWriteArrayList.
        errorLog.computeIfAbsent(source, k -> new CopyOnWriteArrayList<>()).add(message);
        log.warn("Notification error recorded from {}: {}", source, message);
    }

    public long totalNotifications() { return notifications.get(); }

    public long successfulDeliveries() { return successful.get(); }

    public long failedDeliveries() { return failed.get(); }

    public long templateRenders() { return renders.get(); }

    public long errorCount() { return errors.get(); }

    public NotificationServiceReport generateReport() {
        List<String> recentErrors = new ArrayList<>();
        // Lines follow the map's iteration order across sources and insertion order within one.
        // Every error recorded so far is included, not only recent ones. A null message appears as
        // "source: null".
        errorLog.forEach((src, msgs) -> {
            for (String msg : msgs) {
                recentErrors.add(src + ": " + msg);
            }
        });
        // The error lines are gathered before errors.get() is read, so a concurrent recordError
        // can leave errorCount above the number of lines.
        NotificationServiceReport report = new NotificationServiceReport(
                notifications.get(),
                successful.get(),
                failed.get(),
                renders.get(),
                errors.get(),
                recentErrors
        );
        log.info("Generated notification service report");
        return report;
    }

    public record NotificationServiceReport(
            long totalNotifications,
            long successfulDeliveries,
            long failedDeliveries,
            long templateRenders,
            long errorCount,
            List<String> recentErrors
    ) {
        public NotificationServiceReport {
            // The immutable copy keeps the report apart from the list the caller passed in.
            recentErrors = List.copyOf(recentErrors);
        }
    }
}
