/*
 * Boots a fresh core in a temporary config directory, then publishes a CRITICAL event dated six
 * seconds ago straight to the center's event bus. Two more notifications are then added through
 * NotificationManager. Only the two recent ones become toasts, in the order added and coloured by
 * severity, while the center still counts all three as active.
 */
package com.mivetix.mod.feature.notification;

import com.mivetix.bootstrap.MiveTix;
import com.mivetix.core.notification.NotificationCenter;
import com.mivetix.core.notification.NotificationEventBus.Category;
import com.mivetix.core.notification.NotificationEventBus.NotificationEvent;
import com.mivetix.core.notification.NotificationEventBus.Severity;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NotificationManagerTest {

    @TempDir
    Path dir;

    @Test
    void onlyRecentNotificationsAreToastsColouredBySeverity() {
        System.setProperty("hero.client.config.dir", dir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            NotificationCenter center = core.services().require(NotificationCenter.class);
            // Six seconds is old enough for this event to get no toast, yet it still counts as
            // active in the center.
            Instant old = Instant.now().minusSeconds(6);
            center.eventBus().publish(new NotificationEvent("old", Severity.CRITICAL, Category.SYSTEM, "MiveTix",
                    "six seconds ago", "system", List.of(), old, null, null));
            NotificationManager.success("saved");
            NotificationManager.info("hint");

            List<NotificationManager.Toast> toasts = NotificationManager.getActiveToasts();
            assertEquals(List.of("saved", "hint"), toasts.stream().map(NotificationManager.Toast::message).toList());
            assertEquals(0xFF22C55E, toasts.get(0).getColor());
            assertEquals(0xFF3B82F6, toasts.get(1).getColor());
            // A toast made a moment ago has used less than half of its time.
            assertTrue(toasts.get(0).getProgress() < 0.5f);
            assertEquals(3, center.activeCount());
            // A toast built with the old timestamp reports progress 1, fully elapsed.
            assertEquals(1f, new NotificationManager.Toast("old", Severity.CRITICAL, old).getProgress());
        } finally {
            // Shutdown is in finally, so the core is stopped even when an assertion fails.
            core.shutdown();
        }
    }
}
