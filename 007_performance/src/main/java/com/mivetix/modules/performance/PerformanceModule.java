/*
 * Runs a performance suite for the host. onConfig binds the config values, and onEnable reads
 * them, so it must run first. onEnable builds the components, detects hardware, chooses a profile
 * (suggested or configured) and applies it to the config values and components. Each tick then
 * feeds frame time, heap, FPS and VRAM samples to the monitors, runs network, metrics, GC and leak
 * work on tick-count intervals, and adapts the render distance. onDisable stops the dashboard,
 * pool and manager and nulls every component, so the getters return null and the report methods
 * shrink to what still exists.
 */
package com.mivetix.modules.performance;

import com.mivetix.api.config.Config;
import com.mivetix.api.config.ConfigValue;
import com.mivetix.api.event.EventBus;
import com.mivetix.api.module.HeroModule;
import com.mivetix.api.module.ModuleCategory;
import com.mivetix.api.performance.benchmark.BenchmarkSuite;
import com.mivetix.api.performance.hardware.HardwareInfo;
import com.mivetix.api.performance.profile.PerformanceProfile;
import com.mivetix.api.performance.profile.ProfileManager;
import com.mivetix.api.service.ServiceContainer;
import com.mivetix.modules.performance.benchmark.BenchmarkSuiteImpl;
import com.mivetix.modules.performance.benchmark.DefaultBenchmarks;
import com.mivetix.modules.performance.cpu.CpuOptimizer;
import com.mivetix.modules.performance.culling.EntityCuller;
import com.mivetix.modules.performance.culling.FrustumCuller;
import com.mivetix.modules.performance.culling.OcclusionCuller;
import com.mivetix.modules.performance.dashboard.PerformanceDashboard;
import com.mivetix.modules.performance.diagnostics.DiagnosticGraphs;
import com.mivetix.modules.performance.fps.FpsMonitor;
import com.mivetix.modules.performance.gpu.FrameScheduler;
import com.mivetix.modules.performance.gpu.GpuOptimizer;
import com.mivetix.modules.performance.hardware.HardwareDetector;
import com.mivetix.modules.performance.memory.GcTuner;
import com.mivetix.modules.performance.memory.LeakDetector;
import com.mivetix.modules.performance.memory.MemoryMonitor;
import com.mivetix.modules.performance.metrics.MetricsDatabase;
import com.mivetix.modules.performance.network.NetworkMonitor;
import com.mivetix.modules.performance.optimizer.ChunkOptimizer;
import com.mivetix.modules.performance.optimizer.ParticleReducer;
import com.mivetix.modules.performance.pool.PoolManager;
import com.mivetix.modules.performance.profile.ProfileManagerImpl;
import com.mivetix.modules.performance.report.PerfReportExporter;
import com.mivetix.modules.performance.vram.VramMonitor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Expected lifecycle is onConfig, then onEnable, then repeated tick calls, then onDisable.
 * onEnable dereferences the config values, so calling it before onConfig fails.
 */
public class PerformanceModule implements HeroModule {

    /**
     * Components are created in onEnable and set to null in onDisable, so every getter for them
     * returns null while the module is disabled.
     */
    private FrustumCuller frustumCuller;
    private OcclusionCuller occlusionCuller;
    private EntityCuller entityCuller;
    private MemoryMonitor memoryMonitor;
    private LeakDetector leakDetector;
    private GcTuner gcTuner;
    private DiagnosticGraphs diagnostics;
    private ChunkOptimizer chunkOptimizer;
    private ParticleReducer particleReducer;
    private HardwareDetector hardwareDetector;
    private ProfileManagerImpl profileManager;
    private PoolManager poolManager;
    private BenchmarkSuiteImpl benchmarkSuite;
    private PerformanceDashboard dashboard;
    private VramMonitor vramMonitor;
    private GpuOptimizer gpuOptimizer;
    private CpuOptimizer cpuOptimizer;
    private FrameScheduler frameScheduler;
    private PerfReportExporter reportExporter;
    private NetworkMonitor networkMonitor;
    private FpsMonitor fpsMonitor;
    private MetricsDatabase metricsDatabase;
    private PerformanceManager performanceManager;

    /**
     * Bound in onConfig and null before it. applyProfile and tick write several of these back, so
     * they hold live state, not just the user's settings.
     */
    private ConfigValue<Boolean> frustumCullingEnabled;
    private ConfigValue<Boolean> occlusionCullingEnabled;
    private ConfigValue<Integer> renderDistance;
    private ConfigValue<Double> entityCullingRange;
    private ConfigValue<Integer> particleReductionLevel;
    private ConfigValue<Boolean> adaptiveChunks;
    private ConfigValue<Double> targetFps;
    private ConfigValue<String> activeProfile;
    private ConfigValue<String> customProfile;
    private ConfigValue<Boolean> vsync;
    private ConfigValue<Integer> shadowQuality;
    private ConfigValue<Double> particlesMultiplier;
    private ConfigValue<Integer> antiAliasing;
    private ConfigValue<Integer> textureQuality;
    private ConfigValue<Boolean> autoProfile;
    private ConfigValue<Boolean> networkMonitoring;
    private ConfigValue<Integer> fpsHistorySize;
    private ConfigValue<Boolean> metricsEnabled;
    private ConfigValue<Integer> metricsMaxSize;
    private ConfigValue<Boolean> autoOptimize;
    private ConfigValue<Long> performanceReportInterval;

    /**
     * Guards against a second onEnable and makes tick a no-op until setup has finished.
     */
    private boolean enabled;
    /**
     * Reset to 0 on enable and incremented once per tick. Its remainders schedule the periodic
     * work: every 5, 10, 20 and 60 ticks, so on tick 60 all four run.
     */
    private long tickCounter;
    /**
     * System.nanoTime of the previous tick. Each frame time is the difference from it.
     */
    private long lastFrameTimeNs;
    /**
     * Hardware detected in onEnable. It feeds profile suggestion, the report exporter and the
     * formatted report.
     */
    private HardwareInfo detectedHardware;

    @Override
    public String id() {
        return "hero:performance";
    }

    @Override
    public String name() {
        return "Performance Suite";
    }

    @Override
    public String version() {
        return "1.0.0";
    }

    @Override
    public ModuleCategory category() {
        return ModuleCategory.PERFORMANCE;
    }

    @Override
    public String description() {
        return "Comprehensive FPS optimization, memory management, hardware detection, "
                + "performance profiling, and diagnostics";
    }

    /**
     * Defaults apply when the config has no entry for a key. Several of these values are later
     * overwritten by applyProfile on enable.
     */
    @Override
    public void onConfig(Config config) {
        frustumCullingEnabled = ConfigValue.of(config, "frustumCulling", true);
        occlusionCullingEnabled = ConfigValue.of(config, "occlusionCulling", true);
        renderDistance = ConfigValue.of(config, "renderDistance", 12);
        entityCullingRange = ConfigValue.of(config, "entityCullingRange", 128.0);
        particleReductionLevel = ConfigValue.of(config, "particleReductionLevel", 0);
        adaptiveChunks = ConfigValue.of(config, "adaptiveChunks", true);
        targetFps = ConfigValue.of(config, "targetFps", 60.0);
        activeProfile = ConfigValue.of(config, "activeProfile", "Medium");
        customProfile = ConfigValue.of(config, "customProfile", "");
        vsync = ConfigValue.of(config, "vsync", true);
        shadowQuality = ConfigValue.of(config, "shadowQuality", 1);
        particlesMultiplier = ConfigValue.of(config, "particlesMultiplier", 0.6);
        antiAliasing = ConfigValue.of(config, "antiAliasing", 2);
        textureQuality = ConfigValue.of(config, "textureQuality", 2);
        autoProfile = ConfigValue.of(config, "autoProfile", true);
        networkMonitoring = ConfigValue.of(config, "networkMonitoring", true);
        fpsHistorySize = ConfigValue.of(config, "fpsHistorySize", 600);
        metricsEnabled = ConfigValue.of(config, "metricsEnabled", true);
        metricsMaxSize = ConfigValue.of(config, "metricsMaxSize", 10000);
        autoOptimize = ConfigValue.of(config, "autoOptimize", true);
        performanceReportInterval = ConfigValue.of(config, "performanceReportInterval", 60000L);
    }

    @Override
    public void onServices(ServiceContainer services) {
    }

    @Override
    public void onEvents(EventBus eventBus) {
    }

    @Override
    public void onEnable() {
        // Returning early keeps a repeated enable from replacing live components and losing their
        // collected samples.
        if (enabled) {
            return;
        }

        frustumCuller = new FrustumCuller();
        occlusionCuller = new OcclusionCuller();
        // Order matters here: EntityCuller takes the frustum culler and GcTuner takes the memory
        // monitor, so both dependencies are built first.
        entityCuller = new EntityCuller(frustumCuller);
        memoryMonitor = new MemoryMonitor();
        leakDetector = new LeakDetector();
        gcTuner = new GcTuner(memoryMonitor);
        diagnostics = new DiagnosticGraphs(300);
        chunkOptimizer = new ChunkOptimizer();
        particleReducer = new ParticleReducer();
        hardwareDetector = new HardwareDetector();
        profileManager = new ProfileManagerImpl();
        poolManager = new PoolManager();
        benchmarkSuite = new BenchmarkSuiteImpl();

        vramMonitor = new VramMonitor();
        gpuOptimizer = new GpuOptimizer();
        cpuOptimizer = new CpuOptimizer();
        frameScheduler = new FrameScheduler();
        networkMonitor = new NetworkMonitor();
        fpsMonitor = new FpsMonitor();
        metricsDatabase = new MetricsDatabase();
        performanceManager = new PerformanceManager();

        // Detection runs before profile selection because suggestProfile needs the hardware.
        detectedHardware = hardwareDetector.detect();

        // Auto mode writes the suggested name back into the activeProfile config. The target FPS
        // is truncated to int for the suggestion, so 59.9 becomes 59.
        if (autoProfile.get()) {
            String suggestedProfile = profileManager
                    .suggestProfile(detectedHardware, (int) targetFps.get().doubleValue()).name();
            activeProfile.set(suggestedProfile);
            profileManager.setActive(suggestedProfile);
        } else {
            // If setActive rejects the configured name with IllegalArgumentException, the module
            // falls back to MEDIUM and stores that name in the config, so the next enable does not
            // fail the same way.
            try {
                profileManager.setActive(activeProfile.get());
            } catch (IllegalArgumentException e) {
                profileManager.setActive(PerformanceProfile.MEDIUM.name());
                activeProfile.set(PerformanceProfile.MEDIUM.name());
            }
        }

        // Recording starts before applyProfile, so the dashboard is already collecting when the
        // profile's settings land.
        dashboard = new PerformanceDashboard(diagnostics, memoryMonitor, hardwareDetector);
        dashboard.startRecording();

        // This overwrites renderDistance, targetFps, entityCullingRange and the quality settings
        // with the profile's values, replacing any per-key config values on every enable.
        applyProfile(profileManager.getActiveProfileName());

        // Built with an empty benchmark list. runDefaultBenchmarks replaces it with an exporter
        // that carries results.
        reportExporter = new PerfReportExporter(
                dashboard, memoryMonitor, detectedHardware, vramMonitor, gpuOptimizer, List.of());

        // onDisable ends the session under the same flag, read again at disable time.
        if (metricsEnabled.get()) {
            metricsDatabase.startSession();
        }

        performanceManager.initialize();
        performanceManager.setReportIntervalMs(performanceReportInterval.get());

        // These reads happen after applyProfile, so they push the profile's target FPS, culling
        // range and render distance.
        particleReducer.setTarget(targetFps.get());

        entityCuller.setMaxDistance(entityCullingRange.get());

        chunkOptimizer.setRenderDistance(renderDistance.get());

        // The counter restarts so the periodic schedule begins again. Setting lastFrameTimeNs here
        // makes the first tick measure from enable rather than from an earlier run.
        tickCounter = 0;
        lastFrameTimeNs = System.nanoTime();
        // Set last so that tick ignores calls made before every component exists.
        enabled = true;
    }

    @Override
    public void onDisable() {
        // Cleared first so that tick stops using components that are about to be nulled. The null
        // checks below let disable run even if enable never completed.
        enabled = false;

        if (dashboard != null) {
            dashboard.stopRecording();
            dashboard.shutdown();
        }

        if (poolManager != null) {
            poolManager.dispose();
        }

        if (performanceManager != null) {
            performanceManager.shutdown();
        }

        if (metricsEnabled.get() && metricsDatabase != null) {
            metricsDatabase.endSession();
        }

        // After this, getActiveProfile and getActiveProfileName fall back to MEDIUM, and
        // getHardwareInfo detects afresh on each call.
        frustumCuller = null;
        occlusionCuller = null;
        entityCuller = null;
        memoryMonitor = null;
        leakDetector = null;
        gcTuner = null;
        diagnostics = null;
        chunkOptimizer = null;
        particleReducer = null;
        hardwareDetector = null;
        profileManager = null;
        poolManager = null;
        benchmarkSuite = null;
        dashboard = null;
        vramMonitor = null;
        gpuOptimizer = null;
        cpuOptimizer = null;
        frameScheduler = null;
        reportExporter = null;
        networkMonitor = null;
        fpsMonitor = null;
        metricsDatabase = null;
        performanceManager = null;
        detectedHardware = null;
    }

    @Override
    public void tick() {
        if (!enabled) {
            return;
        }

        // Frame time is the wall time since the previous tick. For example, 16,666,667 ns gives
        // 16.67 ms. The ms value goes to diagnostics and CPU estimates, the ns value to the FPS
        // monitor.
        long now = System.nanoTime();
        double frameTimeMs = (now - lastFrameTimeNs) / 1_000_000.0;
        long frameTimeNs = now - lastFrameTimeNs;
        lastFrameTimeNs = now;
        tickCounter++;

        memoryMonitor.recordSample();
        diagnostics.recordFrame(frameTimeMs);
        diagnostics.recordMemory(memoryMonitor.getHeapUsedMb());

        fpsMonitor.recordFrame(frameTimeNs);
        int currentFps = fpsMonitor.getCurrentFps();

        vramMonitor.recordFrame();
        // beginFrame here and endFrame at the end of tick bracket all of this tick's work for the
        // scheduler.
        frameScheduler.beginFrame();

        // Every 20th tick the diagnostics get a tick sample of frame time times 0.05 (16.67 ms
        // gives 0.83), and the GC tuner analyzes the memory monitor's samples.
        if (tickCounter % 20 == 0) {
            diagnostics.recordTick(frameTimeMs * 0.05);
            gcTuner.analyze();
        }

        // Sampling every 10th tick keeps the /proc/net/dev read out of most ticks.
        if (networkMonitoring.get() && tickCounter % 10 == 0) {
            recordNetworkSample();
        }

        // Every 5th tick two metrics are stored. The FPS is cast to double because Map.of needs
        // both values to share one type.
        if (metricsEnabled.get() && tickCounter % 5 == 0) {
            double cpuEstimate = estimateCpuUsage(frameTimeMs);
            metricsDatabase.recordMetric("cpu", Map.of("usagePercent", cpuEstimate));
            metricsDatabase.recordMetric("tick",
                    Map.of("tickTimeMs", frameTimeMs, "fps", (double) currentFps));
        }

        performanceManager.tick();

        // Re-pushed every tick so that config changes made between ticks reach the reducer and
        // culler.
        particleReducer.setTarget(targetFps.get());

        entityCuller.setMaxDistance(entityCullingRange.get());

        // The suggestion compares the diagnostics' FPS with the target and starts from the current
        // render distance. It is written back into the config, so the next tick adjusts from this
        // result, and a later applyProfile resets it.
        if (adaptiveChunks.get()) {
            int suggested = chunkOptimizer.suggestRenderDistance(
                    diagnostics.getCurrentFps(), targetFps.get(),
                    renderDistance.get(), 0.0, false);
            renderDistance.set(suggested);
        }

        // Draw calls have no source here and are reported as 0.
        dashboard.updateChunkCount(frustumCuller != null ? frustumCuller.getVisibleCount() : 0);
        dashboard.updateEntityCount(entityCuller != null ? entityCuller.getVisibleCount() : 0);
        dashboard
                .updateParticleCount(particleReducer != null ? particleReducer.getCurrentParticleCount() : 0);
        dashboard.updateDrawCalls(0);

        // Same inputs as the metrics block above, so this gives the same estimate on ticks where
        // both run.
        double cpuEstimate = estimateCpuUsage(frameTimeMs);
        diagnostics.recordCpu(cpuEstimate);
        dashboard.updateCpuUsage(cpuEstimate);

        // Leak detection runs every 60 ticks because it re-registers classes and prints warnings.
        if (tickCounter % 60 == 0) {
            detectLeaks();
        }

        // Closes the frame opened by beginFrame, after all per-tick work, so the scheduler sees
        // the whole tick.
        frameScheduler.endFrame();
    }

    /**
     * Dereferences profileManager and the config values unconditionally, so it needs the module
     * enabled. The other components are null-checked. The profile is read back after setActive, so
     * each value below comes from the profile the manager actually holds.
     */
    public void applyProfile(String profileName) {
        profileManager.setActive(profileName);
        activeProfile.set(profileName);
        PerformanceProfile profile = profileManager.getActive();

        renderDistance.set(profile.renderDistance());
        shadowQuality.set(profile.shadowQuality());
        particlesMultiplier.set(profile.particlesMultiplier());
        antiAliasing.set(profile.antiAliasing());
        textureQuality.set(profile.textureQuality());
        vsync.set(profile.vsync());
        targetFps.set((double) profile.targetFps());

        if (chunkOptimizer != null) {
            chunkOptimizer.setRenderDistance(profile.renderDistance());
        }

        if (particleReducer != null) {
            // The multiplier maps to a level from 0 to 3. For example, 0.6 gives (1 − 0.6) × 3 =
            // 1.2, truncated to 1. A multiplier of 0 gives 3, and 1.5 gives −1.5, truncated to −1
            // and clamped to 0.
            int reductionLevel = (int) ((1.0 - profile.particlesMultiplier()) * 3);
            particleReducer.setReductionLevel(Math.max(0, Math.min(3, reductionLevel)));
        }

        if (gpuOptimizer != null) {
            gpuOptimizer.optimizeForProfile(profile);
        }

        if (cpuOptimizer != null) {
            cpuOptimizer.optimizeForProfile(profile);
        }

        if (frameScheduler != null) {
            frameScheduler.setTargetFps(profile.targetFps());
            frameScheduler.setVsync(profile.vsync());
        }

        // The range is stored in the config first and then read back, so the culler and the config
        // value agree.
        if (entityCuller != null) {
            entityCullingRange.set((double) profile.entityCullingRange());
            entityCuller.setMaxDistance(entityCullingRange.get());
        }
    }

    /**
     * This is an estimate from frame time, not a measured CPU load. With a 60 FPS target the frame
     * budget is 16.67 ms; a 33.3 ms frame gives ratio 2, and on 8 cores that is 2 × 12.5 = 25%.
     * The result is capped at 100. Math.max keeps a target of 0 from dividing by zero by treating
     * it as 1 FPS.
     */
    private double estimateCpuUsage(double frameTimeMs) {
        int cores = Runtime.getRuntime().availableProcessors();
        double targetFrameTime = 1000.0 / Math.max(1.0, targetFps.get());
        double ratio = frameTimeMs / targetFrameTime;
        return Math.min(100.0, ratio * (100.0 / cores));
    }

    /**
     * Each export has its own try block, so a failure in one still lets the other run. Failures
     * only go to stderr, and nothing happens while disabled.
     */
    public void exportReport(Path outputDir) {
        if (reportExporter != null) {
            try {
                reportExporter.export(outputDir);
            } catch (Exception e) {
                System.err.println("[Performance] Failed to export report: " + e.getMessage());
            }
        }

        if (performanceManager != null) {
            try {
                performanceManager.exportReport(outputDir);
            } catch (Exception e) {
                System.err.println("[Performance] Failed to export perf manager report: " + e.getMessage());
            }
        }
    }

    /**
     * Feeds the network monitor with this machine's network counters (/proc/net/dev, summed over
     * its interfaces; zeros where the system has no such file): packets and bytes so far, the
     * share of packets dropped as the packet loss, and the traffic since the last sample as the
     * bandwidth in kbps. The round trip to the game's server belongs to the host's connection,
     * which the module does not see, so ping stays 0.
     */
    private void recordNetworkSample() {
        // Received bytes, packets, drops, then sent bytes, packets, drops.
        long[] totals = new long[6];
        // Interface lines have the form "name: counters". These indices pick fields counted after
        // the colon: 0, 1 and 3 are received bytes, packets and drops; 8, 9 and 11 are sent bytes,
        // packets and drops. Header lines have no colon and are filtered out.
        int[] columns = {0, 1, 3, 8, 9, 11};
        try (Stream<String> lines = Files.lines(Path.of("/proc/net/dev"))) {
            lines.filter(line -> line.contains(":")).forEach(line -> {
                String[] fields = line.substring(line.indexOf(':') + 1).trim().split("\\s+");
                // A short or non-numeric line throws a RuntimeException, which is caught below.
                for (int i = 0; i < columns.length; i++) totals[i] += Long.parseLong(fields[columns[i]]);
            });
        } catch (IOException | RuntimeException e) {
            // Zeroing discards any partial sums, so a failed read reports no traffic instead of
            // counting only some interfaces.
            Arrays.fill(totals, 0);
        }

        long now = System.currentTimeMillis();
        long packets = totals[1] + totals[4];
        long dropped = totals[2] + totals[5];
        // Loss is drops over everything seen. For example, 990 packets and 10 drops give 10 / 1000
        // = 0.01. With no traffic at all it is 0 rather than 0/0.
        float packetLoss = packets + dropped > 0 ? (float) dropped / (packets + dropped) : 0f;
        // The rate is a difference against the sample returned by getSamples(1). With none yet, or
        // no elapsed time, both bandwidths are 0.
        List<NetworkMonitor.NetworkSample> previous = networkMonitor.getSamples(1);
        double seconds = previous.isEmpty() ? 0 : (now - previous.get(0).timestamp()) / 1000.0;
        // Bytes times 8 over 1000 gives kilobits, then it is divided by seconds. For example,
        // 250,000 new bytes over 2 s gives 2,000,000 / 1000 / 2 = 1000 kbps.
        double bwDown = seconds > 0
                ? (totals[0] - previous.get(0).bytesReceived()) * 8 / 1000.0 / seconds : 0;
        double bwUp = seconds > 0 ? (totals[3] - previous.get(0).bytesSent()) * 8 / 1000.0 / seconds : 0;

        // Max clamps negative rates, which occur when the totals fall below the previous sample,
        // as after a failed read that zeroed them.
        networkMonitor.recordSample(now, 0, packetLoss, totals[4], totals[1], totals[3], totals[0],
                Math.max(0, bwDown), Math.max(0, bwUp), "");
    }

    public PerformanceDashboard getDashboard() {
        return dashboard;
    }

    /**
     * MEDIUM is returned while disabled, matching the fallback onEnable uses for an unknown name.
     */
    public PerformanceProfile getActiveProfile() {
        return profileManager != null ? profileManager.getActive() : PerformanceProfile.MEDIUM;
    }

    public BenchmarkSuiteImpl getBenchmarks() {
        return benchmarkSuite;
    }

    public HardwareInfo getHardwareInfo() {
        // Detects on the first call and caches the result in detectedHardware for later calls.
        // While disabled it detects with a fresh detector and caches nothing.
        return detectedHardware != null ? detectedHardware : hardwareDetector != null
                ? (detectedHardware = hardwareDetector.detect()) : new HardwareDetector().detect();
    }

    public FrustumCuller getFrustumCuller() {
        return frustumCuller;
    }

    public OcclusionCuller getOcclusionCuller() {
        return occlusionCuller;
    }

    public EntityCuller getEntityCuller() {
        return entityCuller;
    }

    public MemoryMonitor getMemoryMonitor() {
        return memoryMonitor;
    }

    public LeakDetector getLeakDetector() {
        return leakDetector;
    }

    public GcTuner getGcTuner() {
        return gcTuner;
    }

    public DiagnosticGraphs getDiagnostics() {
        return diagnostics;
    }

    public ChunkOptimizer getChunkOptimizer() {
        return chunkOptimizer;
    }

    public ParticleReducer getParticleReducer() {
        return particleReducer;
    }

    public HardwareDetector getHardwareDetector() {
        return hardwareDetector;
    }

    public ProfileManager getProfileManager() {
        return profileManager;
    }

    public PoolManager getPoolManager() {
        return poolManager;
    }

    public VramMonitor getVramMonitor() {
        return vramMonitor;
    }

    public GpuOptimizer getGpuOptimizer() {
        return gpuOptimizer;
    }

    public CpuOptimizer getCpuOptimizer() {
        return cpuOptimizer;
    }

    public FrameScheduler getFrameScheduler() {
        return frameScheduler;
    }

    public PerfReportExporter getReportExporter() {
        return reportExporter;
    }

    public NetworkMonitor getNetworkMonitor() {
        return networkMonitor;
    }

    public FpsMonitor getFpsMonitor() {
        return fpsMonitor;
    }

    public MetricsDatabase getMetricsDatabase() {
        return metricsDatabase;
    }

    public PerformanceManager getPerformanceManager() {
        return performanceManager;
    }

    /**
     * These accessors return the onConfig default when the value is not bound yet. The boolean
     * ones return false in that case.
     */
    public boolean isFrustumCullingEnabled() {
        return frustumCullingEnabled != null && frustumCullingEnabled.get();
    }

    public boolean isOcclusionCullingEnabled() {
        return occlusionCullingEnabled != null && occlusionCullingEnabled.get();
    }

    public double getTargetFps() {
        return targetFps != null ? targetFps.get() : 60.0;
    }

    public int getRenderDistance() {
        return renderDistance != null ? renderDistance.get() : 12;
    }

    public boolean isAdaptiveChunksEnabled() {
        return adaptiveChunks != null && adaptiveChunks.get();
    }

    public int getParticleReductionLevel() {
        return particleReductionLevel != null ? particleReductionLevel.get() : 0;
    }

    /**
     * The level is passed through unclamped here, unlike applyProfile, which keeps it within 0 to
     * 3. Either side is updated only if it exists.
     */
    public void setParticleReductionLevel(int level) {
        if (particleReductionLevel != null) {
            particleReductionLevel.set(level);
        }
        if (particleReducer != null) {
            particleReducer.setReductionLevel(level);
        }
    }

    public String getActiveProfileName() {
        return profileManager != null ? profileManager.getActiveProfileName() : "Medium";
    }

    /**
     * Runs only while enabled. The exporter is rebuilt so that later exports include these
     * results; the dashboard gets them only if it exists.
     */
    public void runDefaultBenchmarks() {
        if (benchmarkSuite != null) {
            List<BenchmarkSuite.BenchmarkResult> results = DefaultBenchmarks.runAllDefaults(benchmarkSuite);
            if (dashboard != null) {
                dashboard.setBenchmarkResults(results);
            }
            reportExporter = new PerfReportExporter(
                    dashboard, memoryMonitor, detectedHardware, vramMonitor, gpuOptimizer, results);
        }
    }

    /**
     * An ordered list of entries keeps the sections in a fixed order. Each section is added only
     * if its component exists, so the list is empty while disabled.
     */
    public List<Map.Entry<String, Object>> getPerformanceReport() {
        List<Map.Entry<String, Object>> report = new ArrayList<>();

        if (diagnostics != null) {
            report.add(Map.entry("fps", diagnostics.getCurrentFps()));
            report.add(Map.entry("avgFrameTimeMs", diagnostics.getAverageFrameTime()));
        }

        if (memoryMonitor != null) {
            report.add(Map.entry("heapUsedMb", memoryMonitor.getHeapUsedMb()));
            report.add(Map.entry("heapMaxMb", memoryMonitor.getHeapMaxMb()));
            report.add(Map.entry("heapUsagePct", memoryMonitor.getHeapUsagePercent()));
            report.add(Map.entry("gcCount", memoryMonitor.getGcCount()));
            report.add(Map.entry("gcTimeMs", memoryMonitor.getGcTimeMs()));
            report.add(Map.entry("allocRateMbPerSec", memoryMonitor.getAllocationRateMbPerSec()));
        }

        if (vramMonitor != null) {
            report.add(Map.entry("vramUsedMb", vramMonitor.getUsedMb()));
            report.add(Map.entry("vramTotalMb", vramMonitor.getTotalMb()));
            report.add(Map.entry("vramUsagePct", vramMonitor.getUsagePercent()));
        }

        if (frustumCuller != null) {
            report.add(Map.entry("visibleChunks", frustumCuller.getVisibleCount()));
            report.add(Map.entry("testedChunks", frustumCuller.getTestCount()));
        }

        if (entityCuller != null) {
            report.add(Map.entry("visibleEntities", entityCuller.getVisibleCount()));
        }

        if (chunkOptimizer != null) {
            report.add(Map.entry("suggestedRenderDist", chunkOptimizer.getSuggestedRenderDistance()));
        }

        if (particleReducer != null) {
            report.add(Map.entry("particleCount", particleReducer.getCurrentParticleCount()));
            report.add(Map.entry("particleReduction", particleReducer.getReductionLevel()));
        }

        if (frameScheduler != null) {
            report.add(Map.entry("frameRate", frameScheduler.getFrameRate()));
            report.add(Map.entry("frameJitter", frameScheduler.getFrameJitter()));
            report.add(Map.entry("stableFps", frameScheduler.isFramePacingStable()));
        }

        if (cpuOptimizer != null) {
            report.add(Map.entry("threadCount", cpuOptimizer.getThreadCount()));
        }

        if (gpuOptimizer != null) {
            GpuOptimizer.GpuSettings gs = gpuOptimizer.getSettings();
            report.add(Map.entry("gpuAntiAliasing", gs.antialiasing()));
            report.add(Map.entry("gpuTextureQuality", gs.textureQuality()));
        }

        return report;
    }

    /**
     * Same sources as getPerformanceReport, formatted one section per line. trim drops the final
     * newline, and while disabled only the header remains.
     */
    public String getFormattedReport() {
        StringBuilder sb = new StringBuilder();
        sb.append("=== Performance Report ===\n");

        if (diagnostics != null) {
            sb.append(String.format("FPS: %.1f | Frame: %.2fms\n",
                    diagnostics.getCurrentFps(), diagnostics.getAverageFrameTime()));
        }

        if (memoryMonitor != null) {
            sb.append(String.format("Memory: %.0f/%.0fMB (%.1f%%) | GC: %d runs, %dms | Alloc: %.2fMB/s\n",
                    memoryMonitor.getHeapUsedMb(), memoryMonitor.getHeapMaxMb(),
                    memoryMonitor.getHeapUsagePercent(), memoryMonitor.getGcCount(),
                    memoryMonitor.getGcTimeMs(), memoryMonitor.getAllocationRateMbPerSec()));
        }

        if (vramMonitor != null) {
            sb.append(String.format("VRAM: %d/%dMB (%.1f%%)\n",
                    vramMonitor.getUsedMb(), vramMonitor.getTotalMb(), vramMonitor.getUsagePercent()));
        }

        if (frustumCuller != null) {
            sb.append(String.format("Culling: %d/%d chunks visible\n",
                    frustumCuller.getVisibleCount(), frustumCuller.getTestCount()));
        }

        if (chunkOptimizer != null) {
            sb.append(String.format("Render Distance: %d (adaptive)\n",
                    chunkOptimizer.getSuggestedRenderDistance()));
        }

        if (particleReducer != null) {
            sb.append(String.format("Particles: %d (level %d)\n",
                    particleReducer.getCurrentParticleCount(), particleReducer.getReductionLevel()));
        }

        if (frameScheduler != null) {
            sb.append(String.format("FrameScheduler: %d FPS target, jitter=%.4f, stable=%s\n",
                    frameScheduler.getTargetFps(), frameScheduler.getFrameJitter(),
                    frameScheduler.isFramePacingStable()));
        }

        // Hardware is detected on enable and nulled on disable, so this line appears only while
        // enabled.
        if (detectedHardware != null) {
            sb.append(String.format("Hardware: %s, %s, %dMB RAM\n",
                    detectedHardware.cpuName(), detectedHardware.gpuName(),
                    detectedHardware.totalRamMb()));
        }

        return sb.toString().trim();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public long getTickCounter() {
        return tickCounter;
    }

    /**
     * Clears culling, diagnostics, chunk, VRAM and scheduler statistics. The memory and FPS
     * monitors, the metrics database and tickCounter keep their data.
     */
    public void resetStats() {
        if (frustumCuller != null) {
            frustumCuller.resetCounts();
        }
        if (entityCuller != null) {
            entityCuller.resetVisibleCount();
        }
        if (diagnostics != null) {
            diagnostics.resetAll();
        }
        if (chunkOptimizer != null) {
            chunkOptimizer.reset();
        }
        if (vramMonitor != null) {
            vramMonitor.reset();
        }
        if (frameScheduler != null) {
            frameScheduler.reset();
        }
    }

    /**
     * Registers the same three classes on every run. Only CRITICAL and WARN warnings are printed;
     * any other severity is dropped.
     */
    private void detectLeaks() {
        if (leakDetector == null) {
            return;
        }

        leakDetector.track(MemoryMonitor.class, "MemoryMonitor");
        leakDetector.track(FrustumCuller.class, "FrustumCuller");
        leakDetector.track(DiagnosticGraphs.class, "DiagnosticGraphs");

        List<LeakDetector.LeakWarning> warnings = leakDetector.detectLeaks();
        for (LeakDetector.LeakWarning warning : warnings) {
            if (warning.severity == LeakDetector.LeakWarning.Severity.CRITICAL
                    || warning.severity == LeakDetector.LeakWarning.Severity.WARN) {
                System.err.println("[Performance] Leak warning: " + warning);
            }
        }
    }

    /**
     * Each part falls back to N/A when its component is null, so this works in any lifecycle
     * state.
     */
    @Override
    public String toString() {
        return "PerformanceModule["
                + "enabled=" + enabled
                + ", fps=" + (diagnostics != null ? String.format("%.1f", diagnostics.getCurrentFps()) : "N/A")
                + ", heap=" + (memoryMonitor != null ? String.format("%.0fMB", memoryMonitor.getHeapUsedMb()) : "N/A")
                + ", profile=" + getActiveProfileName()
                + ", vram=" + (vramMonitor != null ? String.format("%dMB", vramMonitor.getUsedMb()) : "N/A")
                + "]";
    }
}
