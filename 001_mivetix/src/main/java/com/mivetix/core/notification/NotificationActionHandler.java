package com.mivetix.core.notification;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Duration;

/**
 * Carries out what a user does with a notification: dismiss, snooze, copy its details, view its
 * log, retry, or open the module it came from.
 */
public class NotificationActionHandler {

    private static final Logger log = LoggerFactory.getLogger(NotificationActionHandler.class);

    private final NotificationEventBus eventBus;
    private final NotificationHistory history;
    private final NotificationFilterEngine filterEngine;

    public NotificationActionHandler(NotificationEventBus eventBus, NotificationHistory history,
                                     NotificationFilterEngine filterEngine) {
        this.eventBus = eventBus;
        this.history = history;
        this.filterEngine = filterEngine;
    }

    /** Moves the event from the bus to the history; false for an unknown id. */
    public boolean handleDismiss(String eventId) {
        NotificationEventBus.NotificationEvent event = eventBus.removeEvent(eventId);
        if (event == null) return false;
        history.archive(event, NotificationHistory.HistoryStatus.DISMISSED, "user");
        return true;
    }

    public boolean handleSnooze(String eventId, Duration duration) {
        return eventBus.snooze(eventId, duration);
    }

    /** The event as text for the clipboard, or null for an unknown id. */
    public String handleCopyDetails(String eventId) {
        NotificationEventBus.NotificationEvent e = eventBus.getEvent(eventId);
        if (e == null) return null;
        return "[" + e.severity() + "] " + e.title() + "\n" + e.message() + "\nCategory: " + e.category()
                + "\nSource: " + e.sourceModule() + "\nTime: " + e.createdAt() + "\nId: " + e.id();
    }

    /** The history lines kept for the event, one per line, newest first. */
    public String handleViewLog(String eventId) {
        StringBuilder sb = new StringBuilder();
        for (NotificationHistory.HistoryEntry entry : history.getRecent(history.size())) {
            if (entry.event().id().equals(eventId)) {
                sb.append(entry.archivedAt()).append(' ').append(entry.status()).append(" by ")
                        .append(entry.actor()).append(": ").append(entry.event().title()).append('\n');
            }
        }
        return sb.toString();
    }

    /** Runs the event's "retry" action, if it has one. */
    public void handleRetry(String eventId) {
        NotificationEventBus.NotificationEvent event = eventBus.getEvent(eventId);
        if (event == null) return;
        event.actions().stream().filter(a -> "retry".equals(a.id())).findFirst()
                .ifPresent(a -> a.handler().run());
    }

    /** The user left for the module: the event is archived as actioned by that module. */
    public void handleOpenModule(String eventId, String moduleId) {
        NotificationEventBus.NotificationEvent event = eventBus.removeEvent(eventId);
        if (event == null) return;
        history.archive(event, NotificationHistory.HistoryStatus.ACTIONED, moduleId);
        log.info("Opening module {} for notification {}", moduleId, eventId);
    }
}
