/*
 * Turns a send request into a stored notification and per-channel delivery jobs, then later
 * settles those jobs against registered device endpoints. sendNotification validates the request,
 * renders it through TemplateEngine, localizes it for the user's locale, records the Notification
 * in userNotifications and enqueues a DeliveryJob for each requested channel that
 * PreferenceProfileStore allows. processDeliveries drains the queue afterwards, so jobs stay
 * pending until it is called. Templates and endpoints must be set up through the exposed getters
 * before sends can succeed or deliveries can count as delivered. Diagnostics counts errors, sends
 * and delivery outcomes along the way.
 */
package com.mivetix.core.notificationservice;

import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Entry point for notifications. It renders a template, localizes it, keeps an in-memory copy per
 * user and queues one delivery job per enabled channel, which processDeliveries then delivers to
 * the user's devices. Every collaborator is created here, so each instance has its own stores.
 */
public class NotificationServiceManager {
    private static final Logger log = LoggerFactory.getLogger(NotificationServiceManager.class);
    private final TemplateEngine templateEngine;
    private final DeliveryQueue deliveryQueue;
    private final DeviceEndpointStore deviceEndpointStore;
    private final PreferenceProfileStore preferenceProfileStore;
    private final LocalizationEngine localizationEngine;
    private final DeliveryTracker deliveryTracker;
    private final NotificationDiagnostics diagnostics;
    /**
     * In-memory history keyed by user id, where each value is a synchronized list in send order.
     * It is the only store that markRead and getNotifications look at.
     */
    private final Map<String, List<Notification>> userNotifications = new ConcurrentHashMap<>();

    public NotificationServiceManager() {
        this.templateEngine = new TemplateEngine();
        this.deliveryQueue = new DeliveryQueue();
        this.deviceEndpointStore = new DeviceEndpointStore();
        this.preferenceProfileStore = new PreferenceProfileStore();
        this.localizationEngine = new LocalizationEngine();
        this.deliveryTracker = new DeliveryTracker();
        this.diagnostics = new NotificationDiagnostics();
    }

    public SendResult sendNotification(SendRequest request) {
        if (request == null || request.userId() == null || request.templateName() == null) {
            diagnostics.recordError("sendNotification", "invalid request");
            return new SendResult(false, null, "invalid request");
        }
        // The template is looked up first only to tell a missing template apart from a failed
        // render. A template registered with empty content also ends up as "rendering failed",
        // because render then returns an empty string.
        String template = templateEngine.getTemplate(request.templateName());
        if (template == null) {
            diagnostics.recordError("sendNotification", "template not found: " + request.templateName());
            return new SendResult(false, null, "template not found");
        }
        String rendered = templateEngine.render(request.templateName(), request.variables());
        if (rendered.isEmpty()) {
            diagnostics.recordError("sendNotification", "rendering failed");
            return new SendResult(false, null, "rendering failed");
        }
        String userId = request.userId();
        // The locale is resolved per user. The localized text, not the raw render, is both stored
        // and carried by every job.
        String locale = localizationEngine.getLocale(userId);
        String localized = localizationEngine.localize(rendered, locale);
        String notificationId = UUID.randomUUID().toString();
        long now = Instant.now().toEpochMilli();
        // title holds the template name and read starts false; markRead rebuilds the record in
        // this same field order.
        Notification notification = new Notification(notificationId, userId, request.templateName(),
            localized, "notification", now, false);
        // The notification is stored before any channel check, so it appears in getNotifications
        // even when every requested channel is disabled and no job is queued.
        userNotifications.computeIfAbsent(userId, k -> Collections.synchronizedList(new ArrayList<>())).add(notification);
        List<String> channels = request.channels();
        // An empty channel list falls back to in_app alone, which is enabled by default in
        // PreferenceProfileStore.
        if (channels.isEmpty()) {
            channels = List.of("in_app");
        }
        for (String channel : channels) {
            // Disabled channels are skipped silently and the result still reports success.
            // Example: channels [email, sms] for a user with no saved preferences queue only the
            // email job, since sms defaults to false.
            if (preferenceProfileStore.isChannelEnabled(userId, channel)) {
                DeliveryJob job = new DeliveryJob(UUID.randomUUID().toString(), notificationId,
                    channel, userId, localized, 0, "pending");
                deliveryQueue.enqueue(job);
            }
        }
        // Counters move only on the success path, so a send with zero queued jobs still counts as
        // one sent notification and one render.
        diagnostics.recordNotificationSent();
        diagnostics.recordTemplateRender();
        log.info("Notification {} sent to user {}", notificationId, userId);
        return new SendResult(true, notificationId, "notification sent");
    }

    public List<SendResult> sendBulk(List<SendRequest> requests) {
        if (requests == null) return List.of();
        ArrayList<SendResult> results = new ArrayList<>();
        // Each request is handled on its own, so a null or invalid one yields a failed SendResult
        // at its position instead of stopping the batch. The returned list is unmodifiable and in
        // input order.
        for (SendRequest req : requests) {
            results.add(sendNotification(req));
        }
        return List.copyOf(results);
    }

    public List<Notification> getNotifications(String userId) {
        if (userId == null) return List.of();
        List<Notification> notifs = userNotifications.get(userId);
        if (notifs == null) return List.of();
        // This is an unmodifiable snapshot, so later sends or markRead calls do not show up in it.
        return List.copyOf(notifs);
    }

    public void markRead(String notificationId) {
        if (notificationId == null) return;
        // Every user's list is scanned because only the notification id is known. The scan stops
        // at the first match and does nothing for an unknown id.
        for (Map.Entry<String, List<Notification>> entry : userNotifications.entrySet()) {
            List<Notification> list = entry.getValue();
            for (int i = 0; i < list.size(); i++) {
                Notification n = list.get(i);
                if (n.id().equals(notificationId)) {
                    // The entry is replaced in place by a copy with read set to true, so it keeps
                    // its position in the list.
                    Notification updated = new Notification(n.id(), n.userId(), n.title(),
                        n.message(), n.type(), n.timestamp(), true);
                    list.set(i, updated);
                    log.info("Marked notification {} as read", notificationId);
                    return;
                }
            }
        }
    }

    public Map<String, Boolean> getPreferences(String userId) {
        if (userId == null) return Map.of();
        // Users with no saved preferences get the four defaults.
        return preferenceProfileStore.getAllPreferences(userId);
    }

    public void setPreference(String userId, String channel, boolean enabled) {
        if (userId == null || channel == null) return;
        preferenceProfileStore.setChannelEnabled(userId, channel, enabled);
    }

    /**
     * Delivers every queued job to the recipient's active device endpoints and tracks each
     * attempt. A job whose recipient has no active endpoint fails and waits in the queue's failed
     * list for a retry. Returns the number of jobs delivered.
     */
    public int processDeliveries() {
        int delivered = 0;
        // Jobs are dequeued until the queue returns null.
        for (DeliveryJob job = deliveryQueue.dequeue(); job != null; job = deliveryQueue.dequeue()) {
            // A job counts as delivered when the recipient has at least one endpoint flagged
            // active; the job's channel plays no part in this check. Example: three queued jobs
            // where one recipient has only inactive endpoints give a return value of 2.
            boolean success = deviceEndpointStore.getUserEndpoints(job.recipient()).stream()
                .anyMatch(DeviceEndpoint::active);
            deliveryTracker.recordDelivery(job.notificationId(), job.channel(), success,
                success ? null : "no active device endpoint");
            diagnostics.recordDelivery(success);
            if (success) {
                delivered++;
            } else {
                // Failed jobs are handed to markFailed and are not counted in the return value.
                deliveryQueue.markFailed(job);
            }
        }
        return delivered;
    }

    /**
     * These getters hand out the live collaborators. Registering templates and device endpoints
     * through them is how callers set up what sendNotification and processDeliveries read.
     */
    public TemplateEngine getTemplateEngine() { return templateEngine; }

    public LocalizationEngine getLocalizationEngine() { return localizationEngine; }

    public DeviceEndpointStore getDeviceEndpointStore() { return deviceEndpointStore; }

    public DeliveryQueue getDeliveryQueue() { return deliveryQueue; }

    public DeliveryTracker getDeliveryTracker() { return deliveryTracker; }
}
