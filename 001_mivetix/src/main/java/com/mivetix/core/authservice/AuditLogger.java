package com.mivetix.core.authservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * Logs authentication audit events for security monitoring and compliance.
 * Thread-safe using CopyOnWriteArrayList and AtomicInteger.
 */
public class AuditLogger {

    private static final Logger log = LoggerFactory.getLogger(AuditLogger.class);

    private final List<AuditEvent> events = new CopyOnWriteArrayList<>();
    private final AtomicInteger eventCounter = new AtomicInteger();

    /**
     * Logs an audit event.
     *
     * @param userId  the user ID
     * @param action  the action performed
     * @param details additional details about the event
     */
    public void logEvent(String userId, String action, String details) {
        String id = "audit_" + UUID.randomUUID().toString().replace("-", "");
        AuditEvent event = new AuditEvent(
                id,
                userId,
                action,
                details,
                System.currentTimeMillis()
        );
        events.add(event);
        eventCounter.incrementAndGet();
        log.debug("Audit event: {} {} - {}", userId, action, details);

        // Keep only last 10000 events
        if (events.size() > 10000) {
            events.remove(0);
        }
    }

    /**
     * Returns all audit events for a user.
     *
     * @param userId the user ID
     * @return an unmodifiable list of audit events
     */
    public List<AuditEvent> getEvents(String userId) {
        if (userId == null) {
            return List.of();
        }
        return events.stream()
                .filter(e -> userId.equals(e.userId()))
                .collect(Collectors.toUnmodifiableList());
    }

    /**
     * Returns audit events by action type.
     *
     * @param action the action to filter by
     * @return an unmodifiable list of audit events
     */
    public List<AuditEvent> getEventsByAction(String action) {
        if (action == null) {
            return List.of();
        }
        return events.stream()
                .filter(e -> action.equals(e.action()))
                .collect(Collectors.toUnmodifiableList());
    }

    /**
     * Returns recent audit events.
     *
     * @param limit maximum number of events to return
     * @return an unmodifiable list of recent audit events
     */
    public List<AuditEvent> getRecentEvents(int limit) {
        if (limit <= 0) {
            return List.of();
        }
        return events.stream()
                .skip(Math.max(0, events.size() - limit))
                .limit(limit)
                .collect(Collectors.toUnmodifiableList());
    }

    /**
     * Returns the total number of recorded events.
     */
    public int eventCount() {
        return eventCounter.get();
    }

    /**
     * Clears all event history.
     */
    public void clearHistory() {
        events.clear();
        eventCounter.set(0);
    }

    /**
     * Represents an audit event.
     */
    public record AuditEvent(
            String id,
            String userId,
            String action,
            String details,
            long timestamp
    ) {
    }
}
