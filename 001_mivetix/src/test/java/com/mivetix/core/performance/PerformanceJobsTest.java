/*
 * Runs the performance services of a bootstrapped core against the real machine. The optimization
 * engine suggests and applies a profile from detected hardware, then tunes it for latency. The
 * resource monitor must show growing CPU time and a snapshot that matches the runtime, with memory
 * percent based on heap only. The benchmark suite runs timed jobs, reports statistics and keeps
 * the results in a history by name.
 */
package com.mivetix.core.performance;

import com.mivetix.api.performance.benchmark.BenchmarkSuite.BenchmarkResult;
import com.mivetix.api.performance.benchmark.BenchmarkSuite.BenchmarkTest;
import com.mivetix.api.performance.benchmark.BenchmarkSuite.Category;
import com.mivetix.api.performance.hardware.HardwareInfo;
import com.mivetix.api.performance.profile.PerformanceProfile;
import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class PerformanceJobsTest {

    @TempDir
    Path dir;

    @Test
    void engineSuggestsFromThisMachineMonitorSamplesProcessAndBenchmarksReport() {
        System.setProperty("hero.client.config.dir", dir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            var services = core.services();
            OptimizationEngine engine = services.require(OptimizationEngine.class);
            HardwareInfo hw = HardwareInfo.detect();
            PerformanceProfile suggested = engine.suggestForHardware(hw.totalRamMb(), hw.cpuCores(), hw.gpuMemoryMb());
            // The expected profile is computed from the detected RAM and cores, so the check holds
            // on any machine: for example, 8192 MB and 4 cores give MEDIUM, and 2 cores give LOW.
            assertEquals(hw.totalRamMb() >= 4096 && hw.cpuCores() >= 4 ? PerformanceProfile.MEDIUM : PerformanceProfile.LOW,
                    suggested);
            engine.applyProfile(suggested);
            // optimizeForLatency lowers render distance by 2, but not below 2, and target fps by
            // 10, but not below 20. For example, render distance 8 becomes 6, and 3 becomes 2.
            engine.optimizeForLatency();
            assertEquals(Math.max(2, suggested.renderDistance() - 2), engine.getCurrentProfile().renderDistance());
            assertEquals(Math.max(20, suggested.targetFps() - 10), engine.getCurrentProfile().targetFps());

            ResourceMonitor monitor = services.require(ResourceMonitor.class);
            long cpuBefore = monitor.cpuTimeNanos();
            long sum = 0;
            // The loop burns CPU so the process CPU time must grow. Asserting on sum keeps the
            // loop's result in use.
            for (int i = 0; i < 20_000_000; i++) sum += i % 7;
            assertTrue(sum > 0);
            assertTrue(monitor.cpuTimeNanos() > cpuBefore);
            ResourceMonitor.ResourceSnapshot snap = monitor.snapshot();
            assertEquals(Runtime.getRuntime().availableProcessors(), snap.processors());
            assertTrue(snap.usedMemory() > 0 && snap.threadCount() > 0);
            MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
            double percent = monitor.memoryUsagePercent();
            // percent times maxMemoryMb divided by 100 converts back to megabytes used, compared
            // with heap use in MB (>> 20 divides by 1,048,576). The tolerance of half the non-heap
            // use would be exceeded if non-heap memory were counted too.
            assertEquals(memory.getHeapMemoryUsage().getUsed() >> 20, percent * monitor.maxMemoryMb() / 100,
                    (memory.getNonHeapMemoryUsage().getUsed() >> 20) / 2.0, "heap only, without non-heap");

            BenchmarkSuiteImpl suite = services.require(BenchmarkSuiteImpl.class);
            // The fixed seed gives each of the 4 iterations the same input.
            BenchmarkResult sort = suite.run("sort", () -> new java.util.Random(1).ints(20_000).sorted().sum(), 4);
            assertEquals(4, sort.iterations());
            assertTrue(sort.minMs() <= sort.medianMs() && sort.medianMs() <= sort.maxMs() && sort.avgMs() > 0);
            // opsPerSec is 1000 divided by the average in ms; for example, an average of 2 ms
            // gives 500.
            assertEquals(1000.0 / sort.avgMs(), sort.opsPerSec(), 1e-9);
            List<BenchmarkResult> all = suite.runAll(List.of(new BenchmarkTest("noop", Category.CPU, () -> { })));
            // runAll runs each test 10 times. The history then holds results under the names of
            // both jobs.
            assertEquals(10, all.get(0).iterations());
            assertEquals(List.of("noop", "sort"), suite.getHistory().keySet().stream().sorted().toList());
        } finally {
            core.shutdown();
        }
    }
}
