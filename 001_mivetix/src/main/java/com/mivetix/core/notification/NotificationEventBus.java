/*
 * Keeps published events in a concurrent map by id until they are removed. For each source module
 * it keeps a deque of publish times, limiting publishes within any trailing 60 seconds. Builder
 * fills in the id, the creation time and default fields. publish checks and records the time under
 * that deque's lock, then stores the event. Readers sort by creation time on every call. snooze
 * swaps in a copy of the record with a new snoozedUntil, because the records are immutable.
 */
package com.mivetix.core.notification;

import com.mivetix.common.util.Preconditions;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the published notifications until they are removed, and limits how many one source
 * module may publish per minute.
 */
public class NotificationEventBus {

    /** Publishes allowed per source module within one minute. */
    private static final int RATE_LIMIT_PER_MINUTE = 30;

    public enum Severity { LOW, NORMAL, HIGH, CRITICAL }

    public enum Category { SYSTEM, PLUGIN }

    /** A button on a notification; handler runs when the action is taken. */
    public record NotificationAction(String id, String label, Runnable handler) {}

    /**
     * One notification. A null expiresAt never expires; a snoozed one stays hidden from the active
     * list until snoozedUntil.
     */
    public record NotificationEvent(String id, Severity severity, Category category, String title,
                                    String message, String sourceModule, List<NotificationAction> actions,
                                    Instant createdAt, Instant expiresAt, Instant snoozedUntil) {

        /**
         * Expired only strictly after expiresAt, so an event is still shown at that exact instant.
         */
        public boolean isExpired() {
            return expiresAt != null && Instant.now().isAfter(expiresAt);
        }

        /**
         * The event is hidden only while now is before snoozedUntil. A zero or negative snooze
         * duration hides nothing.
         */
        public boolean isSnoozed() {
            return snoozedUntil != null && Instant.now().isBefore(snoozedUntil);
        }

        public static Builder builder() {
            return new Builder();
        }
    }

    /**
     * Unset fields default to NORMAL, SYSTEM, empty title and message, the "system" source, and no
     * actions.
     */
    public static final class Builder {
        private Severity severity = Severity.NORMAL;
        private Category category = Category.SYSTEM;
        private String title = "";
        private String message = "";
        private String sourceModule = "system";
        private List<NotificationAction> actions = List.of();
        private Instant expiresAt;

        public Builder severity(Severity severity) { this.severity = severity; return this; }
        public Builder category(Category category) { this.category = category; return this; }
        public Builder title(String title) { this.title = title; return this; }
        public Builder message(String message) { this.message = message; return this; }
        public Builder sourceModule(String sourceModule) { this.sourceModule = sourceModule; return this; }
        /**
         * List.copyOf keeps later changes to the caller's list out of the event, and it throws on
         * a null list or a null element.
         */
        public Builder actions(List<NotificationAction> actions) { this.actions = List.copyOf(actions); return this; }
        public Builder expiresAt(Instant expiresAt) { this.expiresAt = expiresAt; return this; }

        /**
         * Each build draws a fresh random id and the current time, so one builder can produce
         * several distinct events.
         */
        public NotificationEvent build() {
            Preconditions.checkNotNull(severity, "severity must not be null");
            Preconditions.checkNotNull(category, "category must not be null");
            return new NotificationEvent(UUID.randomUUID().toString(), severity, category, title, message,
                    sourceModule, actions, Instant.now(), expiresAt, null);
        }
    }

    private final Map<String, NotificationEvent> events = new ConcurrentHashMap<>();
    private final Map<String, Deque<Instant>> publishTimes = new ConcurrentHashMap<>();

    /**
     * Returns the event's id, or "" when its source module is over the rate limit and the event is
     * dropped.
     */
    public String publish(NotificationEvent event) {
        // The deque is created per source module. A null sourceModule throws here, since
        // ConcurrentHashMap takes no null keys.
        Deque<Instant> times = publishTimes.computeIfAbsent(event.sourceModule(), k -> new ArrayDeque<>());
        // ArrayDeque is not thread-safe, so the prune, count and append for one module happen
        // under its own lock. This keeps two publishers from both taking the last slot.
        synchronized (times) {
            prune(times);
            // With 30 times left after pruning, the 31st publish inside a minute is dropped and is
            // neither stored nor recorded.
            if (times.size() >= RATE_LIMIT_PER_MINUTE) return "";
            times.addLast(Instant.now());
        }
        events.put(event.id(), event);
        return event.id();
    }

    public boolean isRateLimited(String module) {
        Deque<Instant> times = publishTimes.get(module);
        // get, not computeIfAbsent, so asking about a module creates no entry. A module that never
        // published is not limited.
        if (times == null) return false;
        synchronized (times) {
            prune(times);
            return times.size() >= RATE_LIMIT_PER_MINUTE;
        }
    }

    public NotificationEvent getEvent(String id) {
        return events.get(id);
    }

    /** Every held event, snoozed and expired ones included, oldest first. */
    public List<NotificationEvent> getEvents() {
        return events.values().stream()
                .sorted((a, b) -> a.createdAt().compareTo(b.createdAt()))
                .toList();
    }

    /** The events to show now: neither snoozed nor expired, oldest first. */
    public List<NotificationEvent> getActiveEvents() {
        return getEvents().stream().filter(e -> !e.isSnoozed() && !e.isExpired()).toList();
    }

    public boolean snooze(String id, Duration duration) {
        // computeIfPresent replaces the record atomically and returns null for an unknown id,
        // which gives false. Expiry and creation time are carried over unchanged.
        return events.computeIfPresent(id, (k, e) -> new NotificationEvent(e.id(), e.severity(), e.category(), e.title(), e.message(),
                e.sourceModule(), e.actions(), e.createdAt(), e.expiresAt(), Instant.now().plus(duration))) != null;
    }

    public NotificationEvent removeEvent(String id) {
        return events.remove(id);
    }

    /**
     * Only events are cleared. The publish-time windows stay, so rate limits still hold
     * afterwards.
     */
    public void clear() {
        events.clear();
    }

    private static void prune(Deque<Instant> times) {
        Instant cutoff = Instant.now().minusSeconds(60);
        // Times are appended in order, so the head is the oldest and pruning can stop at the first
        // time within 60 seconds.
        while (!times.isEmpty() && times.peekFirst().isBefore(cutoff)) {
            times.pollFirst();
        }
    }
}
