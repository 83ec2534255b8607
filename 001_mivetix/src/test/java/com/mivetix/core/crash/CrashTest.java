/*
 * Crash-handling tests. Each test gets a freshly bootstrapped core whose config directory is a new
 * temporary folder, and that core is shut down afterwards. One test sends a CrashReport through
 * the reporter, writes it to disk and parses it back. The other drives the watchdog's hang
 * detection with a short timeout.
 */
package com.mivetix.core.crash;

import com.mivetix.api.crash.CrashReport;
import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class CrashTest {

    @TempDir
    Path dir;
    MiveTix core;

    @BeforeEach
    void start() {
        System.setProperty("hero.client.config.dir", dir.toString());
        core = MiveTix.bootstrap();
    }

    @AfterEach
    void stop() {
        core.shutdown();
    }

    @Test
    void reporterWritesReportFileWithThrowableAndSystemDetails() throws Exception {
        CrashReporterImpl reporter = core.services().require(CrashReporterImpl.class);
        Throwable boom = new IllegalStateException("render thread exploded");
        StringWriter trace = new StringWriter();
        boom.printStackTrace(new PrintWriter(trace));
        // The stack trace text is the one printStackTrace wrote into the StringWriter. The fixed
        // timestamp lets the reload be compared exactly.
        CrashReport report = new CrashReport("c1", LocalDateTime.of(2024, 3, 5, 10, 15, 30), boom, "Render thread",
                Map.of("java.version", System.getProperty("java.version")), trace.toString(),
                "last log line", false, null);

        reporter.submit(report);
        // saveLocal writes one file per report into the given directory, and the listing below
        // expects exactly one.
        reporter.saveLocal(report, dir.resolve("crash-reports"));

        assertSame(report, reporter.lastCrash());
        List<Path> files;
        try (var listing = Files.list(dir.resolve("crash-reports"))) {
            files = listing.toList();
        }
        assertEquals(1, files.size());
        String text = Files.readString(files.get(0));
        // The saved text holds the throwable's class and message, and each system detail as a
        // "key: value" line.
        assertTrue(text.contains("IllegalStateException: render thread exploded"));
        assertTrue(text.contains("java.version: " + System.getProperty("java.version")));
        // localReports parses saved files back into reports that keep id, thread name and
        // timestamp. A directory that does not exist gives an empty list rather than an error.
        CrashReport back = reporter.localReports(dir.resolve("crash-reports")).get(0);
        assertEquals("c1", back.id());
        assertEquals("Render thread", back.threadName());
        assertEquals(report.timestamp(), back.timestamp());
        assertTrue(reporter.localReports(dir.resolve("none")).isEmpty());
    }

    @Test
    void watchdogReportsThreadThatStopsResponding() throws Exception {
        WatchdogService watchdog = core.services().require(WatchdogService.class);
        // With a 50 ms timeout, sleeping 120 ms marks the monitored thread as hung. Calling
        // monitor again resets it, and after unmonitor the name is no longer reported as hung.
        watchdog.setTimeoutMs(50);
        watchdog.monitor("client", Thread.currentThread());
        assertFalse(watchdog.isThreadHung("client"));
        Thread.sleep(120);
        assertTrue(watchdog.isThreadHung("client"));
        watchdog.monitor("client", Thread.currentThread());
        assertFalse(watchdog.isThreadHung("client"));
        watchdog.unmonitor("client");
        assertFalse(watchdog.isThreadHung("client"));
    }
}
