/*
 * Follows one notification through the service manager of a bootstrapped core. A template is
 * rendered with variables, the rendered text is localized for the user's locale, and channels the
 * user turned off are filtered out. The remaining deliveries are queued, then processed against
 * the user's device endpoints, and each attempt is recorded by the tracker. Failed jobs stay in
 * the queue until retryFailed puts them back for processing.
 */
package com.mivetix.core.notificationservice;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class NotificationTest {

    @TempDir
    Path dir;

    @Test
    void aLocalizedNotificationIsQueuedByPreferenceDeliveredToDevicesAndTracked() {
        System.setProperty("hero.client.config.dir", dir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            NotificationServiceManager notifications = core.services().require(NotificationServiceManager.class);
            // {{name}} is replaced from the request variables.
            notifications.getTemplateEngine().registerTemplate("friend_online", "{{name}} is online");
            // The bundle is keyed by the whole rendered message, so localization happens after
            // rendering.
            notifications.getLocalizationEngine().addBundle("de_DE", Map.of("Ana is online", "Ana ist online"));
            notifications.getLocalizationEngine().setLocale("alex", "de_DE");
            // With email turned off, only the push channel of the request is delivered, which is
            // why one delivery is processed and its receipt names push.
            notifications.setPreference("alex", "email", false);
            notifications.getDeviceEndpointStore().registerEndpoint("alex", "token-1", "android");

            SendResult sent = notifications.sendNotification(new SendRequest("alex", "friend_online",
                    Map.of("name", "Ana"), List.of("push", "email")));
            assertTrue(sent.success());
            assertEquals("Ana ist online", notifications.getNotifications("alex").get(0).message());
            // sendNotification only queues the delivery; processDeliveries sends it and returns
            // the number that succeeded.
            assertEquals(1, notifications.processDeliveries());
            List<DeliveryReceipt> receipts = notifications.getDeliveryTracker().getDeliveryStatus(sent.notificationId());
            assertEquals(1, receipts.size());
            assertEquals("push", receipts.get(0).channel());
            assertTrue(receipts.get(0).success());

            // Without an active device the delivery fails, and a retry succeeds once there is one.
            notifications.getDeviceEndpointStore().unregisterEndpoint("token-1");
            // Unregistering a token that is already gone does not throw.
            notifications.getDeviceEndpointStore().unregisterEndpoint("token-1");
            assertEquals(0, notifications.getDeviceEndpointStore().endpointCount());
            // Even with an empty channel list, one delivery job is queued. It fails because no
            // device is registered.
            notifications.sendNotification(new SendRequest("alex", "friend_online", Map.of("name", "Bo"), List.of()));
            assertEquals(0, notifications.processDeliveries());
            assertEquals(1, notifications.getDeliveryQueue().getFailedJobs().size());
            notifications.getDeviceEndpointStore().registerEndpoint("alex", "token-2", "ios");
            notifications.getDeliveryQueue().retryFailed();
            // Once a device exists, the job that retryFailed put back succeeds.
            assertEquals(1, notifications.processDeliveries());
            DeliveryStats stats = notifications.getDeliveryTracker().getDeliveryStats();
            // The three attempts are the first push, the failed delivery and its retry; only the
            // failed one is unsuccessful.
            assertEquals(3, stats.total());
            assertEquals(2, stats.successful());

            // An unknown template is reported through the result message, not by throwing.
            assertEquals("template not found", notifications.sendNotification(
                    new SendRequest("alex", "missing", Map.of(), List.of())).message());
            notifications.getDeviceEndpointStore().registerEndpoint("alex", "token-2", "ios");
            // Registering the same token again leaves a single endpoint.
            assertEquals(1, notifications.getDeviceEndpointStore().endpointCount());
        } finally {
            core.shutdown();
        }
    }
}
