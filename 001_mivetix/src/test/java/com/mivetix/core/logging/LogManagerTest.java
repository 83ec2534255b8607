/*
 * Covers the log pipeline. LogManager keeps a global level with per-subsystem overrides, and a
 * SinkManager holds named sinks, each with its own minimum level. A LogDispatcher feeds entries
 * through a LogBuffer to those sinks. The first test relies on background delivery started by
 * initialize; the second drives a dispatcher by hand with flush and a one-slot buffer, so overflow
 * is dropped and counted in LogDiagnostics.
 */
package com.mivetix.core.logging;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

class LogManagerTest {

    @TempDir
    Path dir;

    @Test
    void levelsAndSinksReceiveDispatchedEntries() throws Exception {
        System.setProperty("hero.client.config.dir", dir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            LogManager logs = core.services().require(LogManager.class);
            logs.setSubsystemLevel("render", LogLevel.DEBUG);
            logs.setGlobalLevel(LogLevel.WARN);
            assertEquals(LogLevel.DEBUG, logs.subsystemLevel("render"));
            // A subsystem with no level of its own reports the global level.
            assertEquals(LogLevel.WARN, logs.subsystemLevel("audio"));

            List<String> all = new CopyOnWriteArrayList<>();
            List<String> errors = new CopyOnWriteArrayList<>();
            logs.sinkManager().addSink("console", LogLevel.TRACE, e -> all.add(e.message()));
            logs.sinkManager().addSink("alerts", LogLevel.WARN, e -> errors.add(e.message()));
            // Sinks are added before initialize, which starts the dispatcher whose deliveries the
            // checks below wait on.
            logs.initialize();
            assertTrue(logs.dispatcher().isRunning());

            logs.dispatcher().dispatch(new LogEntry(LogLevel.INFO, "render", "frame", Instant.now()));
            logs.dispatcher().dispatch(new LogEntry(LogLevel.ERROR, "audio", "device lost", Instant.now()));
            // Delivery is asynchronous, so the test polls up to 200 times at 10 ms each, about two
            // seconds, until both messages arrive.
            for (int i = 0; i < 200 && all.size() < 2; i++) {
                Thread.sleep(10);
            }
            assertEquals(List.of("frame", "device lost"), all);
            // The TRACE sink gets both entries, while the WARN sink gets only the ERROR one.
            assertEquals(List.of("device lost"), errors);
        } finally {
            core.shutdown();
        }
    }

    @Test
    void fullBufferDropsAndCountsEntries() {
        SinkManager sinks = new SinkManager();
        LogDiagnostics diagnostics = new LogDiagnostics();
        LogDispatcher dispatcher = new LogDispatcher(new LogBuffer(1), sinks, diagnostics);
        List<String> out = new CopyOnWriteArrayList<>();
        sinks.addSink("out", LogLevel.INFO, e -> out.add(e.message()));
        // Nothing drains the one-slot buffer here. The first entry fills it and the second is
        // dropped; flush then hands the kept entry to the sink.
        dispatcher.dispatch(new LogEntry(LogLevel.INFO, "core", "kept", Instant.now()));
        dispatcher.dispatch(new LogEntry(LogLevel.INFO, "core", "dropped", Instant.now()));
        dispatcher.flush();
        assertEquals(List.of("kept"), out);
        assertEquals(1, diagnostics.droppedCount());
    }
}
