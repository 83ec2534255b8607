/*
 * Drives the performance manager through a series of metric updates, each followed by an analysis.
 * Hardware figures must match the JVM runtime. A GPU bottleneck recommends a lower render
 * distance, a CPU bottleneck a worker thread count, memory pressure a heap size, and normal
 * readings nothing. Applied recommendations accumulate in the optimization engine, and every
 * analyze call is counted in diagnostics.
 */
package com.mivetix.core.aiperformance;

import com.mivetix.bootstrap.MiveTix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class PerformanceManagerTest {

    @TempDir
    Path configDir;

    @Test
    void analysisRecommendsSettingsForTheBottleneckAndTheyCanBeApplied() {
        System.setProperty("hero.client.config.dir", configDir.toString());
        MiveTix core = MiveTix.bootstrap();
        try {
            PerformanceManager performance = core.services().require(PerformanceManager.class);
            HardwareAnalyzer.HardwareProfile hardware = performance.hardwareAnalyzer().analyze();
            assertEquals(Runtime.getRuntime().availableProcessors(), hardware.cpuCores());
            assertEquals(Runtime.getRuntime().maxMemory(), hardware.maxHeapBytes());

            // With GPU at 97 and CPU at 90, only one recommendation comes back, so the GPU case
            // wins, and render distance 12 is lowered to 10.
            performance.updateMetric("gpuUsage", 97.0);
            performance.updateMetric("cpuUsage", 90.0);
            performance.updateMetric("memoryUsage", 40.0);
            performance.updateMetric("renderDistance", 12.0);
            List<RecommendationManager.Recommendation> gpu = performance.analyze();
            assertEquals(1, gpu.size());
            assertEquals("renderDistance", gpu.get(0).setting());
            assertEquals(10.0, gpu.get(0).value());
            assertNotNull(performance.profilerManager().lastSample());

            // With GPU dropped to 30, CPU at 90 is the bottleneck; the expected thread count is
            // cores minus one but at least 1, so a single-core host still gets 1.
            performance.updateMetric("gpuUsage", 30.0);
            RecommendationManager.Recommendation cpu = performance.analyze().get(0);
            assertEquals(Math.max(1, hardware.cpuCores() - 1), cpu.value());

            // Each applied recommendation is stored under its setting name, so the map holds both
            // settings after the two apply calls.
            performance.optimizationEngine().apply(gpu.get(0));
            performance.optimizationEngine().apply(cpu);
            assertEquals(Map.of("renderDistance", 10.0, "workerThreads", cpu.value()),
                    performance.optimizationEngine().appliedSettings());

            // Memory at 95 with CPU back at 20 selects the heap recommendation. Worked example: 16
            // GiB of total memory gives 8192 MB; if total memory is zero or less, the expected
            // value is twice the max heap, in MB.
            performance.updateMetric("cpuUsage", 20.0);
            performance.updateMetric("memoryUsage", 95.0);
            RecommendationManager.Recommendation memory = performance.analyze().get(0);
            assertEquals("maxHeapMb", memory.setting());
            assertEquals((hardware.totalMemoryBytes() > 0 ? hardware.totalMemoryBytes() / 2
                    : hardware.maxHeapBytes() * 2) / (1024 * 1024), memory.value());

            performance.updateMetric("memoryUsage", 10.0);
            assertTrue(performance.analyze().isEmpty());
            // Four analyze calls ran above, including this last one with an empty result, and each
            // counts once.
            assertEquals(4, performance.diagnostics().totalAnalyses());
        } finally {
            core.shutdown();
        }
    }
}
