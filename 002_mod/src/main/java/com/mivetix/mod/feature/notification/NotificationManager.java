package com.mivetix.mod.feature.notification;

import com.mivetix.bootstrap.MiveTix;
import com.mivetix.common.log.Logger;
import com.mivetix.common.log.LoggerFactory;
import com.mivetix.core.notification.NotificationCenter;
import com.mivetix.core.notification.NotificationEventBus.Severity;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

/**
 * Publishes the mod's notices in the core's notification center; the ones published in the last
 * few seconds show on the HUD as toasts.
 */
public class NotificationManager {
    private static final Logger log = LoggerFactory.getLogger(NotificationManager.class);
    private static final String TITLE = "MiveTix";
    /** How long a notification shows as a toast after it is published. */
    private static final long TOAST_MS = 5000;

    private static NotificationCenter center() {
        return MiveTix.getInstance().services().require(NotificationCenter.class);
    }

    public static void success(String message) {
        center().success(TITLE, message);
        log.info("Notification: {}", message);
    }

    public static void info(String message) {
        center().info(TITLE, message);
        log.info("Notification: {}", message);
    }

    /** The center's active notifications younger than the toast time, oldest first. */
    public static List<Toast> getActiveToasts() {
        Instant now = Instant.now();
        return center().getActive().stream()
                .filter(e -> Duration.between(e.createdAt(), now).toMillis() < TOAST_MS)
                .map(e -> new Toast(e.message(), e.severity(), e.createdAt()))
                .toList();
    }

    public record Toast(String message, Severity severity, Instant shownAt) {
        /** Green for success, blue for info, amber for warnings, red for errors. */
        public int getColor() {
            return switch (severity) {
                case LOW -> 0xFF22C55E;
                case NORMAL -> 0xFF3B82F6;
                case HIGH -> 0xFFF59E0B;
                case CRITICAL -> 0xFFEF4444;
            };
        }

        /** How far the toast is through its time, 0 when shown to 1 when gone. */
        public float getProgress() {
            return Math.min(1f, Duration.between(shownAt, Instant.now()).toMillis() / (float) TOAST_MS);
        }
    }
}
