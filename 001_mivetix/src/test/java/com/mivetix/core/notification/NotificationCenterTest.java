/*
 * Tests the notification center from a bootstrapped core. The BeforeEach and AfterEach methods
 * give every test a fresh core, so active lists, history, mutes and rate counters never carry over
 * between tests. One test covers posting, details, dismissal into history, filtering, search and
 * statistics. The other covers action retry, snoozing, module muting, plugin id checks and the
 * per-plugin rate limit.
 */
package com.mivetix.core.notification;

import com.mivetix.bootstrap.MiveTix;
import com.mivetix.core.notification.NotificationEventBus.Category;
import com.mivetix.core.notification.NotificationEventBus.Severity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class NotificationCenterTest {

    @TempDir
    Path dir;
    MiveTix core;
    NotificationCenter center;

    @BeforeEach
    void start() {
        System.setProperty("hero.client.config.dir", dir.toString());
        core = MiveTix.bootstrap();
        center = core.services().require(NotificationCenter.class);
    }

    @AfterEach
    void stop() {
        core.shutdown();
    }

    @Test
    void postReadDismissAndFilter() {
        String info = center.info("Saved", "World saved");
        String error = center.error("Crash", "Shader failed");
        // Each publish method returns the new notification's id, and both ids are active until
        // they are dismissed.
        assertEquals(Set.of(info, error), Set.copyOf(center.getActive().stream().map(e -> e.id()).toList()));
        assertTrue(center.copyDetails(error).contains("Shader failed"));

        assertTrue(center.dismiss(info));
        assertTrue(center.dismiss(error));
        // A second dismiss of the same id returns false. Dismissed entries leave the active list
        // but stay in the history.
        assertFalse(center.dismiss(error));
        assertEquals(0, center.activeCount());
        assertEquals(2, center.historyCount());
        assertTrue(center.viewLog(error).contains("DISMISSED by user: Crash"));

        // Only the error notification matches a CRITICAL filter, and the stats below count one
        // NORMAL entry, so error() posts at CRITICAL and info() at NORMAL.
        var critical = new NotificationFilterEngine.FilterCriteria(Set.of(Severity.CRITICAL), Set.of(), null);
        assertEquals(List.of(error), center.getFilteredHistory(critical).stream().map(e -> e.event().id()).toList());
        // "world" finds "World saved", so search ignores case.
        assertEquals(1, center.search("world").size());
        assertEquals(1, center.getStats().get(Severity.NORMAL));
    }

    @Test
    void snoozeMuteRetryAndRateLimit() {
        AtomicInteger retried = new AtomicInteger();
        String id = center.publishWithAction(Severity.HIGH, Category.SYSTEM, "Download failed", "timeout",
                List.of(new NotificationEventBus.NotificationAction("retry", "Retry", retried::incrementAndGet)));
        // retry runs the callback of the notification's action once.
        center.retry(id);
        assertEquals(1, retried.get());
        // A snoozed notification leaves the active list.
        assertTrue(center.snooze(id, Duration.ofMinutes(5)));
        assertEquals(0, center.activeCount());

        center.muteModule("System");
        // Muting "System" suppresses info(). A suppressed publish returns an empty id instead of
        // throwing.
        assertEquals("", center.info("muted", ""));
        center.muteModule("my-plugin");
        // The mute matches "MY-PLUGIN" against "my-plugin", so module names are compared without
        // case. A blank plugin id is refused with an exception.
        assertEquals("", center.publishPluginNotification("MY-PLUGIN", Severity.LOW, "x", "y"));
        assertThrows(IllegalArgumentException.class, () -> center.publishPluginNotification(" ", Severity.LOW, "x", "y"));

        // Thirty notifications from one plugin pass, the plugin then counts as rate-limited, and
        // the next one is suppressed with an empty id.
        for (int i = 0; i < 30; i++) {
            assertFalse(center.publishPluginNotification("spam", Severity.LOW, "n" + i, "").isEmpty());
        }
        assertTrue(center.isRateLimited("spam"));
        assertEquals("", center.publishPluginNotification("spam", Severity.LOW, "over", ""));
    }
}
