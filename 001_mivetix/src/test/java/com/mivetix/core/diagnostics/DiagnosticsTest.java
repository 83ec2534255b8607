/*
 * Tests the health monitor and tracer against a core that is bootstrapped before each test and
 * shut down after it. Health keeps one reported state per subsystem and combines them into an
 * aggregate. A subsystem that never reported reads UNKNOWN. The tracer times spans within a trace
 * and closes the trace as a whole.
 */
package com.mivetix.core.diagnostics;

import com.mivetix.bootstrap.MiveTix;
import com.mivetix.core.diagnostics.HealthMonitor.HealthState;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.time.Duration;

import static org.junit.jupiter.api.Assertions.*;

class DiagnosticsTest {

    @TempDir
    Path dir;
    MiveTix core;

    /**
     * Each test gets its own core and temporary config directory, so health reports and traces
     * from one test do not leak into the other.
     */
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
    void healthMonitorAggregatesReportedStatus() {
        HealthMonitor health = core.services().require(HealthMonitor.class);
        assertTrue(health.isHealthy());
        health.reportReady("render");
        health.reportDegraded("network", "high latency");
        // With render ready and network degraded, the aggregate is DEGRADED. After audio recovers
        // and network is removed, only render and audio remain, both READY.
        assertEquals(HealthState.DEGRADED, health.getAggregateHealth());
        health.reportFailed("audio", "device lost");
        assertTrue(health.hasFailed());
        assertEquals(HealthState.UNKNOWN, health.getHealth("input").state());
        health.reportReady("audio");
        health.remove("network");
        assertEquals(HealthState.READY, health.getAggregateHealth());
        assertEquals(2, health.subsystemCount());
    }

    @Test
    void tracerRecordsSpansWithTimings() throws Exception {
        Tracer tracer = core.services().require(Tracer.class);
        String trace = tracer.beginTrace("world load");
        String span = tracer.beginSpan(trace, "chunks", "world");
        // Sleeping 30 ms sets a lower bound that both the span and the whole trace duration must
        // reach.
        Thread.sleep(30);
        tracer.endSpan(trace, span);
        String open = tracer.beginSpan(trace, "entities", "world");
        // Ending the trace leaves the "entities" span open. It stays in the completed trace as
        // incomplete, and a span begun after the end returns null.
        tracer.endTrace(trace, Tracer.Trace.TraceStatus.COMPLETED);

        assertNull(tracer.beginSpan(trace, "late", "world"));
        Tracer.Trace done = tracer.getCompletedTraces().get(0);
        assertEquals(Tracer.Trace.TraceStatus.COMPLETED, done.status());
        assertTrue(done.duration().compareTo(Duration.ofMillis(30)) >= 0);
        Tracer.TraceSpan chunks = done.spans().get(0);
        assertTrue(chunks.isComplete());
        assertTrue(chunks.duration().compareTo(Duration.ofMillis(30)) >= 0);
        assertEquals(open, done.spans().get(1).id());
        assertFalse(done.spans().get(1).isComplete());
        assertEquals(0, tracer.runningTraceCount());
    }
}
