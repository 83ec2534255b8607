/*
 * Boots a core for each test with a temporary config folder, then loads and enables the
 * performance module as "hero:performance". Each test drives the module's parts directly: ticks
 * feed the FPS, memory, VRAM, diagnostics, network and leak monitors, and named profiles push
 * settings into the GPU, CPU and frame-scheduler optimizers. Benchmarks, culling, pooling, metrics
 * and report export are each checked on their own. The AfterEach method disables the module and
 * then shuts the core down.
 */
package com.mivetix.modules.performance;

import com.mivetix.api.module.ModuleState;
import com.mivetix.api.performance.benchmark.BenchmarkSuite;
import com.mivetix.api.performance.hardware.HardwareInfo;
import com.mivetix.api.performance.pool.ObjectPool;
import com.mivetix.api.performance.profile.PerformanceProfile;
import com.mivetix.bootstrap.MiveTix;
import com.mivetix.core.module.ModuleLoader;
import com.mivetix.modules.performance.benchmark.DefaultBenchmarks;
import com.mivetix.modules.performance.culling.EntityCuller;
import com.mivetix.modules.performance.culling.FrustumCuller;
import com.mivetix.modules.performance.metrics.MetricsDatabase;
import com.mivetix.modules.performance.network.NetworkMonitor;
import com.mivetix.modules.performance.optimizer.ParticleReducer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

class PerformanceModuleTest {

    @TempDir
    Path tempDir;

    private MiveTix core;
    private PerformanceModule module;

    @BeforeEach
    void loadAndEnable() {
        // The property must be set before bootstrap so the core's config lands in this test's
        // temporary folder.
        System.setProperty("hero.client.config.dir", tempDir.resolve("config").toString());
        core = MiveTix.bootstrap();
        module = new PerformanceModule();
        // Loading registers the module, and enabling through its container starts it; the state
        // check fails the test early if enabling did not succeed.
        core.services().require(ModuleLoader.class).load(module);
        var container = core.moduleManager().get("hero:performance").orElseThrow();
        container.enable();
        assertEquals(ModuleState.ENABLED, container.state());
    }

    @AfterEach
    void shutdown() {
        // Disabling first lets the module stop before the core goes down, and ifPresent tolerates
        // a module that never loaded.
        core.moduleManager().get("hero:performance").ifPresent(c -> c.disable());
        core.shutdown();
    }

    @Test
    void eachTickFeedsTheMonitorsAndTheLeakDetector() {
        // Sixty manual ticks; the exact counts below rely on nothing else ticking the module
        // during the test.
        for (int i = 0; i < 60; i++) module.tick();

        assertEquals(60, module.getTickCounter());
        assertEquals(60, module.getFpsMonitor().getFrameCount());
        assertTrue(module.getFpsMonitor().getCurrentFps() > 0);
        assertTrue(module.getMemoryMonitor().getHeapUsedMb() > 0);
        assertEquals(60, module.getVramMonitor().getFrameCount());
        assertEquals(60, module.getDiagnostics().getSampleCount());
        // Sixty ticks give six network samples, so the test expects the network monitor to sample
        // once every ten ticks.
        assertEquals(6, module.getNetworkMonitor().getSampleCount());
        assertEquals(3, module.getLeakDetector().getTrackedClassCount());
        // The machine's traffic counters, newest sample first, never go down.
        var samples = module.getNetworkMonitor().getSamples(6);
        for (int i = 1; i < samples.size(); i++) {
            assertTrue(samples.get(i - 1).bytesReceived() >= samples.get(i).bytesReceived());
        }
        // The manager's own FPS monitor is fed the time between ticks, not a clock reading.
        assertTrue(module.getPerformanceManager().getFpsMonitor().getCurrentFps() > 0);
    }

    @Test
    void aNamedProfileIsAppliedAndTheOptimizersFollowItAndAnUnknownNameIsRefused() {
        module.applyProfile("Ultra");

        assertEquals("Ultra", module.getActiveProfileName());
        assertEquals(PerformanceProfile.ULTRA.antiAliasing(), module.getGpuOptimizer().getSettings().antialiasing());
        // Under Ultra the CPU optimizer is expected to run as many threads as it allows.
        assertEquals(module.getCpuOptimizer().getMaxAllowedThreads(), module.getCpuOptimizer().getThreadCount());
        assertEquals(PerformanceProfile.ULTRA.targetFps(), module.getFrameScheduler().getTargetFps());
        assertEquals(PerformanceProfile.ULTRA.renderDistance(), module.getRenderDistance());

        // An unknown name throws and must leave the previously applied profile and its GPU
        // settings in place.
        assertThrows(IllegalArgumentException.class, () -> module.applyProfile("Nonexistent"));
        assertEquals("Ultra", module.getActiveProfileName());
        assertEquals(PerformanceProfile.ULTRA.antiAliasing(), module.getGpuOptimizer().getSettings().antialiasing());
    }

    @Test
    void theHardwareOfThisMachineIsDetected() {
        HardwareInfo info = module.getHardwareInfo();

        // The values are compared with what the JVM itself reports, so the test holds on any
        // machine.
        assertEquals(Runtime.getRuntime().availableProcessors(), info.cpuCores());
        assertTrue(info.totalRamMb() > 0);
        assertEquals(System.getProperty("os.name"), info.osName());
        assertFalse(info.cpuName().isBlank());
        // Only the classification line of the recommendation text is checked.
        assertTrue(module.getHardwareDetector().recommendSettings(info).contains("Classification:"));
    }

    @Test
    void theBenchmarkSuiteRunsAndItsResultsReachTheDashboard() {
        module.runDefaultBenchmarks();

        var history = module.getBenchmarks().getHistory();
        // The default suite records ten named benchmarks. Array Sort's first result must show ten
        // iterations, min ≤ avg ≤ max, a positive rate and a pass, and the dashboard snapshot must
        // see all ten results.
        assertEquals(10, history.size());
        BenchmarkSuite.BenchmarkResult sort = history.get("Array Sort").get(0);
        assertEquals(10, sort.iterations());
        assertTrue(sort.minMs() <= sort.avgMs() && sort.avgMs() <= sort.maxMs());
        assertTrue(sort.opsPerSec() > 0 && sort.passed());
        assertEquals(10, module.getDashboard().getSnapshot().benchmarkResults().size());
    }

    @Test
    void benchmarkResultsCarryTheirTestsCategory() {
        module.runDefaultBenchmarks();
        // The quick benchmark run after the default suite adds a second result to each memory
        // benchmark, so each history holds two entries and both are tagged MEMORY.
        DefaultBenchmarks.runQuickBenchmark(module.getBenchmarks());
        for (String memory : List.of("Memory Allocation", "HashMap Operations")) {
            assertEquals(List.of(BenchmarkSuite.Category.MEMORY, BenchmarkSuite.Category.MEMORY),
                    module.getBenchmarks().getHistory().get(memory).stream().map(BenchmarkSuite.BenchmarkResult::category).toList(), memory);
        }
    }

    @Test
    void theGpuIsNotNamedTheBottleneckWithoutAGpuTime() {
        // Ticks alone supply no GPU time; the report's evidence becomes the failure message if GPU
        // is named anyway.
        for (int i = 0; i < 5; i++) module.tick();
        PerformanceManager.BottleneckReport report = module.getPerformanceManager().getBottleneckAnalysis();
        assertNotEquals(PerformanceManager.BottleneckType.GPU, report.primaryBottleneck(), report.evidence().toString());
    }

    @Test
    void networkUptimeCountsOnlyTheTimeConnected() throws Exception {
        NetworkMonitor network = module.getNetworkMonitor();
        long start = System.currentTimeMillis();
        // The clock starts before the history is cleared; the first sample comes about 100 ms
        // later and the second 300 ms after that.
        network.clearHistory();
        Thread.sleep(100);
        network.recordSample(System.currentTimeMillis(), 9999, 1f, 0, 0, 0, 0, 0, 0, "");
        Thread.sleep(300);
        network.recordSample(System.currentTimeMillis(), 20, 0f, 0, 0, 0, 0, 0, 0, "");
        long uptime = network.getServerStats().uptime();
        // Uptime must leave out at least the 300 ms between the two samples: with 410 ms elapsed
        // since start, it may be at most 110 ms.
        assertTrue(uptime <= System.currentTimeMillis() - start - 300, "uptime " + uptime);
    }

    @Test
    void entitiesChunksAndParticlesAreCulledByTheirRules() {
        EntityCuller entities = module.getEntityCuller();
        // With a 64-block limit, entity 1 at (10, 0, 10) is about 14 blocks from the origin and
        // visible, while entity 2 at (100, 0, 0) is 100 away and culled.
        entities.setMaxDistance(64);
        entities.addEntity(1, 10, 0, 10, 1);
        entities.addEntity(2, 100, 0, 0, 1);
        assertTrue(entities.isVisible(1, 0.0, 0.0, 0.0));
        assertFalse(entities.isVisible(2, 0.0, 0.0, 0.0));

        // A 70 degree perspective looking down -Z, row-major, with an identity model-view.
        double f = 1 / Math.tan(Math.toRadians(35)), near = 0.1, far = 100;
        // f = 1 / tan 35° ≈ 1.43, so at depth 3 the view reaches about 3 × tan 35° ≈ 2.1 to either
        // side, and x = -20 at that depth falls outside.
        double[] projection = {f, 0, 0, 0, 0, f, 0, 0,
                0, 0, (far + near) / (near - far), 2 * far * near / (near - far), 0, 0, -1, 0};
        double[] identity = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
        FrustumCuller frustum = module.getFrustumCuller();
        // The culler takes the projection and model-view matrices as flat 16-element arrays.
        frustum.init(projection, identity);
        assertTrue(frustum.isVisible(0, 0, -3));
        assertFalse(frustum.isVisible(0, 0, 3), "behind the camera");
        assertFalse(frustum.isVisible(-20, 0, -3), "far to the left");
        assertFalse(frustum.isVisible(0, 0, -20), "beyond the far plane");
        // Entity 3 is only 20 blocks away, inside the distance limit, so only the frustum
        // initialized above can reject it.
        entities.addEntity(3, 0, 0, 20, 1);
        assertFalse(entities.isVisible(3, 0.0, 0.0, 0.0), "an entity behind the camera");

        ParticleReducer particles = module.getParticleReducer();
        // At reduction level 2, critical particles stay even 500 away, while low and cosmetic ones
        // are dropped even 1 away.
        particles.setReductionLevel(2);
        assertTrue(particles.shouldRenderParticle(ParticleReducer.Importance.CRITICAL, 500.0));
        assertFalse(particles.shouldRenderParticle(ParticleReducer.Importance.COSMETIC, 1.0));
        assertFalse(particles.shouldRenderParticle(ParticleReducer.Importance.LOW, 1.0));
    }

    @Test
    void objectsArePooled() {
        // The expectations below read 2 as the number of builders created up front and 4 as the
        // pool's maximum size.
        ObjectPool<StringBuilder> pool = module.getPoolManager().createPool("builders", StringBuilder::new, 2, 4);
        assertEquals(2, pool.getAvailable());

        StringBuilder first = pool.acquire();
        assertEquals(1, pool.getAvailable());
        pool.release(first);
        // The second release of the same builder must not count, so two builders remain available,
        // not three.
        pool.release(first);
        assertEquals(2, pool.getAvailable());
        assertSame(pool, module.getPoolManager().getPool("builders").orElseThrow());
        assertEquals(4, module.getPoolManager().getPoolStats().get("builders").maxSize());
    }

    @Test
    void exportedMetricsAreImportedBack() throws Exception {
        MetricsDatabase metrics = module.getMetricsDatabase();
        metrics.recordMetric("cpu", Map.of("usagePercent", 12.5));
        metrics.recordMetric("tick", Map.of("fps", 60.0));
        Path file = tempDir.resolve("metrics.json");
        // Exports and then imports into the same database; the names stay exactly cpu and tick,
        // and the recorded 12.5 reads back.
        metrics.exportMetrics(file);

        metrics.importMetrics(file);

        assertEquals(Set.of("cpu", "tick"), metrics.getMetricNames());
        assertEquals(12.5, metrics.getMetric("cpu", 1).get(0).values().get("usagePercent"));
    }

    @Test
    void aPerformanceReportIsExportedToAFolder() throws Exception {
        // A few ticks give the report some samples to include.
        for (int i = 0; i < 5; i++) module.tick();
        Path out = tempDir.resolve("report");

        module.exportReport(out);

        // The JSON report carries this machine's OS name, and the HTML report carries its heading.
        assertTrue(Files.readString(out.resolve("performance_report.json")).contains("\"os\": \"" + System.getProperty("os.name")));
        assertTrue(Files.exists(out.resolve("performance_report.csv")));
        assertTrue(Files.readString(out.resolve("performance_report.html")).contains("<h1>Hero Client Performance Report</h1>"));
        try (Stream<Path> files = Files.list(out)) {
            // Besides the three fixed files, exactly one file whose name starts with
            // performance-report- is written, and it holds a System Health section.
            List<Path> text = files.filter(p -> p.getFileName().toString().startsWith("performance-report-")).toList();
            assertEquals(1, text.size());
            assertTrue(Files.readString(text.get(0)).contains("--- System Health ---"));
        }
    }
}
