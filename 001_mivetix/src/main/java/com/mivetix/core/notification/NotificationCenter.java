/*
 * Builds and owns one event bus, history, filter engine and action handler, and shares the first
 * three with the action handler. The publish methods build events and hand them to the bus; each
 * returns the bus's result, or an empty string when the relevant mute applies. A daemon scheduler
 * thread starts in the constructor and runs for the life of the instance. It moves expired events
 * from the bus into history as EXPIRED every 10 seconds until shutdown. Mutes are stored
 * lowercased, and every check lowercases its argument first, except publish, which tests the
 * literal "system".
 */
package com.mivetix.core.notification;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class NotificationCenter {
    private static final Logger log = LoggerFactory.getLogger(NotificationCenter.class);

    private final NotificationEventBus eventBus;
    private final NotificationHistory history;
    private final NotificationFilterEngine filterEngine;
    private final NotificationActionHandler actionHandler;

    /**
     * Holds lowercased ids. Because muteModule lowercases, muting "System" also silences publish
     * and the shortcuts.
     */
    private final Set<String> mutedModules = ConcurrentHashMap.newKeySet();

    private final ScheduledExecutorService autoDismissExecutor;
    private volatile ScheduledFuture<?> autoDismissFuture;
    private volatile boolean running = true;

    public NotificationCenter() {
        this.eventBus = new NotificationEventBus();
        this.history = new NotificationHistory();
        this.filterEngine = new NotificationFilterEngine();
        this.actionHandler = new NotificationActionHandler(eventBus, history, filterEngine);
        // Daemon, so the scheduler does not keep the JVM alive if shutdown is never called.
        this.autoDismissExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "notification-autodismiss");
            t.setDaemon(true);
            return t;
        });
        startAutoDismiss();
    }

    private void startAutoDismiss() {
        // The first check runs 10 seconds after construction, then every 10 seconds. A run that
        // throws would cancel all later runs, so checkExpiredEvents catches Exception.
        autoDismissFuture = autoDismissExecutor.scheduleAtFixedRate(
                this::checkExpiredEvents, 10, 10, TimeUnit.SECONDS);
    }

    private void checkExpiredEvents() {
        // Covers a run that starts after shutdown has cleared the flag.
        if (!running) return;
        try {
            // Expired events are collected first, so removal does not happen while the bus's list
            // is being streamed.
            List<NotificationEventBus.NotificationEvent> expired = eventBus.getEvents().stream()
                    .filter(NotificationEventBus.NotificationEvent::isExpired)
                    .collect(Collectors.toList());

            for (NotificationEventBus.NotificationEvent event : expired) {
                // Archived before removal, so the event is in history by the time it leaves the
                // bus.
                history.archive(event, NotificationHistory.HistoryStatus.EXPIRED, "auto");
                eventBus.removeEvent(event.id());
            }
        } catch (Exception e) {
            log.error("Auto-dismiss error: {}", e.getMessage());
        }
    }

    public String publish(NotificationEventBus.Severity severity,
                          NotificationEventBus.Category category,
                          String title, String message) {
        // Only the literal "system" is checked here, whatever the category.
        if (mutedModules.contains("system")) return "";
        NotificationEventBus.NotificationEvent event = NotificationEventBus.NotificationEvent.builder()
                .severity(severity)
                .category(category)
                .title(title)
                .message(message)
                .build();
        return eventBus.publish(event);
    }

    public String publishWithAction(NotificationEventBus.Severity severity,
                                     NotificationEventBus.Category category,
                                     String title, String message,
                                     List<NotificationEventBus.NotificationAction> actions) {
        if (mutedModules.contains("system")) return "";
        NotificationEventBus.NotificationEvent event = NotificationEventBus.NotificationEvent.builder()
                .severity(severity)
                .category(category)
                .title(title)
                .message(message)
                .actions(actions)
                .build();
        return eventBus.publish(event);
    }

    public List<NotificationEventBus.NotificationEvent> getActive() {
        return eventBus.getActiveEvents();
    }

    public List<NotificationHistory.HistoryEntry> getHistory(int limit) {
        return history.getRecent(limit);
    }

    public boolean dismiss(String eventId) {
        return actionHandler.handleDismiss(eventId);
    }

    public boolean snooze(String eventId, Duration duration) {
        return actionHandler.handleSnooze(eventId, duration);
    }

    public List<NotificationHistory.HistoryEntry> search(String query) {
        return history.searchHistory(query);
    }

    public List<NotificationHistory.HistoryEntry> getFilteredHistory(NotificationFilterEngine.FilterCriteria criteria) {
        // Filters only the entries that getRecent(500) returns, not the whole history.
        return filterEngine.applyFilter(history.getRecent(500), criteria);
    }

    public List<NotificationHistory.HistoryEntry> getFilteredHistory() {
        return filterEngine.applyFilter(history.getRecent(500), filterEngine.getGlobalFilter());
    }

    // Clear all (dismiss all active, clear history)
    public void clearAll() {
        List<NotificationEventBus.NotificationEvent> active = eventBus.getEvents();
        for (NotificationEventBus.NotificationEvent event : active) {
            // Each event goes through the action handler's dismiss path before history is cleared.
            // Anything those dismissals add to history therefore does not survive this call.
            actionHandler.handleDismiss(event.id());
        }
        history.clearHistory();
        eventBus.clear();
    }

    // Per-module mute (silences that module's notifications)
    public void muteModule(String moduleId) {
        // Null or blank ids are ignored rather than rejected.
        if (moduleId == null || moduleId.isBlank()) return;
        mutedModules.add(moduleId.toLowerCase());
    }

    public void unmuteModule(String moduleId) {
        if (moduleId == null || moduleId.isBlank()) return;
        mutedModules.remove(moduleId.toLowerCase());
    }

    public boolean isModuleMuted(String moduleId) {
        if (moduleId == null || moduleId.isBlank()) return false;
        return mutedModules.contains(moduleId.toLowerCase());
    }

    // Plugin notification (plugin-provided notifications)
    public String publishPluginNotification(String pluginId,
                                             NotificationEventBus.Severity severity,
                                             String title, String message) {
        // Unlike publish, a missing plugin id throws instead of returning an empty string.
        if (pluginId == null || pluginId.isBlank()) {
            throw new IllegalArgumentException("pluginId must not be blank");
        }
        // Only this plugin's own mute applies here; a "system" mute does not stop plugin
        // notifications.
        if (mutedModules.contains(pluginId.toLowerCase())) return "";
        NotificationEventBus.NotificationEvent event = NotificationEventBus.NotificationEvent.builder()
                .sourceModule(pluginId)
                .severity(severity)
                .category(NotificationEventBus.Category.PLUGIN)
                .title(title)
                .message(message)
                .build();
        return eventBus.publish(event);
    }

    // Shortcuts
    public String info(String title, String message) {
        // The shortcuts differ only in severity: info NORMAL, warn HIGH, error CRITICAL, success
        // LOW. All use the SYSTEM category and all go through publish's "system" mute.
        return publish(NotificationEventBus.Severity.NORMAL,
                NotificationEventBus.Category.SYSTEM, title, message);
    }

    public String warn(String title, String message) {
        return publish(NotificationEventBus.Severity.HIGH,
                NotificationEventBus.Category.SYSTEM, title, message);
    }

    public String error(String title, String message) {
        return publish(NotificationEventBus.Severity.CRITICAL,
                NotificationEventBus.Category.SYSTEM, title, message);
    }

    public String success(String title, String message) {
        return publish(NotificationEventBus.Severity.LOW,
                NotificationEventBus.Category.SYSTEM, title, message);
    }

    // Action handler delegates
    public String copyDetails(String eventId) {
        return actionHandler.handleCopyDetails(eventId);
    }

    public String viewLog(String eventId) {
        return actionHandler.handleViewLog(eventId);
    }

    public void retry(String eventId) {
        actionHandler.handleRetry(eventId);
    }

    public void openModule(String eventId, String moduleId) {
        actionHandler.handleOpenModule(eventId, moduleId);
    }

    // Getters
    public NotificationEventBus eventBus() { return eventBus; }

    public NotificationHistory history() { return history; }

    public NotificationFilterEngine filterEngine() { return filterEngine; }

    public NotificationActionHandler actionHandler() { return actionHandler; }

    public Map<NotificationEventBus.Severity, Integer> getStats() {
        return history.getHistoryStats();
    }

    public int activeCount() {
        return eventBus.getActiveEvents().size();
    }

    public int historyCount() {
        return history.size();
    }

    public boolean isRateLimited(String module) {
        return eventBus.isRateLimited(module);
    }

    public void shutdown() {
        // Clearing the flag first makes any run that starts afterwards return at once.
        // cancel(false) lets a run already in progress finish.
        running = false;
        if (autoDismissFuture != null) {
            autoDismissFuture.cancel(false);
        }
        autoDismissExecutor.shutdown();
        try {
            // Waits up to 5 seconds, then interrupts the thread; an interrupt during the wait does
            // the same and restores the caller's interrupt status.
            if (!autoDismissExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                autoDismissExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            autoDismissExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
