/*
 * Collects runtime performance data and turns it into reports. The class owns one instance of each
 * monitor, optimizer and store. Call initialize first, then tick once per frame, and shutdown at
 * the end, which writes a session summary. Each tick measures the time since the previous tick and
 * feeds it, along with heap samples and a CPU estimate, into the FPS monitor, diagnostics graphs
 * and metrics database. The dashboard, recommendation, bottleneck and health methods read those
 * shared monitors back, and exportReport joins all of them into one text file.
 */
package com.mivetix.modules.performance;

import com.mivetix.api.performance.profile.PerformanceProfile;
import com.mivetix.modules.performance.benchmark.BenchmarkSuiteImpl;
import com.mivetix.modules.performance.cpu.CpuOptimizer;
import com.mivetix.modules.performance.diagnostics.DiagnosticGraphs;
import com.mivetix.modules.performance.fps.FpsMonitor;
import com.mivetix.modules.performance.gpu.FrameScheduler;
import com.mivetix.modules.performance.gpu.GpuOptimizer;
import com.mivetix.modules.performance.hardware.HardwareDetector;
import com.mivetix.modules.performance.memory.MemoryMonitor;
import com.mivetix.modules.performance.metrics.MetricsDatabase;
import com.mivetix.modules.performance.network.NetworkMonitor;
import com.mivetix.modules.performance.profile.ProfileManagerImpl;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PerformanceManager {

    private final DiagnosticGraphs diagnostics = new DiagnosticGraphs(600);
    private final MemoryMonitor memoryMonitor = new MemoryMonitor();
    private final GpuOptimizer gpuOptimizer = new GpuOptimizer();
    private final CpuOptimizer cpuOptimizer = new CpuOptimizer();
    private final FrameScheduler frameScheduler = new FrameScheduler();
    private final NetworkMonitor networkMonitor = new NetworkMonitor();
    private final FpsMonitor fpsMonitor = new FpsMonitor();
    private final MetricsDatabase metricsDatabase = new MetricsDatabase();
    private final HardwareDetector hardwareDetector = new HardwareDetector();
    private final ProfileManagerImpl profileManager = new ProfileManagerImpl();
    private final BenchmarkSuiteImpl benchmarkSuite = new BenchmarkSuiteImpl();

    /**
     * Starts at construction time, so the first interval check only passes once a full
     * reportIntervalMs has elapsed after the manager is created.
     */
    private long lastExportMs = System.currentTimeMillis();
    /**
     * Defaults to one minute; setReportIntervalMs can change it but never below five seconds.
     */
    private long reportIntervalMs = 60_000L;
    /** When the previous tick ran; the time between ticks is the frame time. */
    private long lastTickNs = System.nanoTime();

    /**
     * Runs hardware detection and opens a metrics session; call it before the first tick so the
     * frames that tick records fall inside a session.
     */
    public void initialize() {
        hardwareDetector.detect();
        metricsDatabase.startSession();
    }

    /**
     * Closes the metrics session first and then stores the summary, so the summary is read from
     * the session that just ended.
     */
    public void shutdown() {
        metricsDatabase.endSession();
        saveSessionMetrics();
    }

    /**
     * Copies the session aggregates into an insertion-ordered map under the key "sessionSummary";
     * totalFrames is cast to double because every map value must be a Double.
     */
    private void saveSessionMetrics() {
        MetricsDatabase.SessionMetrics sessionMetrics = metricsDatabase.getSessionMetrics();
        Map<String, Double> values = new LinkedHashMap<>();
        values.put("avgFps", sessionMetrics.avgFps());
        values.put("maxFps", sessionMetrics.maxFps());
        values.put("avgFrameTimeMs", sessionMetrics.avgFrameTimeMs());
        values.put("avgMemoryMb", sessionMetrics.avgMemoryMb());
        values.put("avgCpuPercent", sessionMetrics.avgCpuPercent());
        values.put("totalFrames", (double) sessionMetrics.totalFrames());
        metricsDatabase.recordMetric("sessionSummary", values);
    }

    /**
     * The frame time is the gap between this call and the previous one, so the first tick measures
     * from construction rather than from a real frame.
     */
    public void tick() {
        long now = System.nanoTime();
        long frameTimeNs = now - lastTickNs;
        lastTickNs = now;
        // Recording the frame before reading getCurrentFps, and sampling memory before reading
        // heap use, makes the values stored below reflect this frame.
        fpsMonitor.recordFrame(frameTimeNs);
        memoryMonitor.recordSample();

        int currentFps = fpsMonitor.getCurrentFps();
        double frameTimeMs = frameTimeNs / 1_000_000.0;
        diagnostics.recordFrame(frameTimeMs);
        diagnostics.recordMemory(memoryMonitor.getHeapUsedMb());

        // This runs after diagnostics.recordFrame, so the average frame time it uses already
        // includes the current frame.
        double cpuPct = estimateCpuUsage();
        diagnostics.recordCpu(cpuPct);

        metricsDatabase.recordFrame(currentFps, frameTimeMs);
        metricsDatabase.recordMetric("memory", Map.of("heapUsedMb", memoryMonitor.getHeapUsedMb(),
                "heapMaxMb", memoryMonitor.getHeapMaxMb(),
                "heapUsagePct", memoryMonitor.getHeapUsagePercent()));

        if (shouldExportReport()) {
            scheduleReportExport();
        }
    }

    /**
     * Scales the ratio of average frame time to target frame time by 100 divided by the core
     * count, capped at 100. For example, a 20 ms average at a 60 FPS target (16.67 ms) gives a
     * ratio of 1.2; with 8 cores that is 1.2 × 12.5 = 15%. The Math.max guards keep the divisions
     * finite when the target FPS is zero.
     */
    private double estimateCpuUsage() {
        int cores = Runtime.getRuntime().availableProcessors();
        double frameTimeMs = diagnostics.getAverageFrameTime();
        double targetFrameTimeMs = 1000.0 / Math.max(1.0, frameScheduler.getTargetFps());
        double ratio = frameTimeMs / Math.max(0.01, targetFrameTimeMs);
        return Math.min(100.0, ratio * (100.0 / cores));
    }

    /**
     * Returns true once at least reportIntervalMs has passed since lastExportMs was last set.
     */
    private boolean shouldExportReport() {
        return System.currentTimeMillis() - lastExportMs >= reportIntervalMs;
    }

    /**
     * Resets lastExportMs, so shouldExportReport stays false until another full interval passes.
     */
    private void scheduleReportExport() {
        lastExportMs = System.currentTimeMillis();
    }

    /**
     * Raises values below 5000 to 5000; for example, a request for 1000 ms stores 5000.
     */
    public void setReportIntervalMs(long intervalMs) {
        this.reportIntervalMs = Math.max(5000L, intervalMs);
    }

    /**
     * Frame time is derived from the average FPS, for example 50 FPS gives 1000 / 50 = 20 ms. When
     * the average is zero it reports 0 instead of dividing by zero.
     */
    public DashboardSnapshot getDashboardSnapshot() {
        FpsMonitor.FpsStats fpsStats = fpsMonitor.getFpsStats();
        MemoryMonitor.MemorySnapshot memSnapshot = memoryMonitor.takeSnapshot();
        NetworkMonitor.NetworkHealth netHealth = networkMonitor.getNetworkHealth();

        return new DashboardSnapshot(
                (int) fpsStats.avgFps(),
                fpsStats.avgFps() > 0 ? 1000.0 / fpsStats.avgFps() : 0,
                diagnostics.getAverageCpuPct(),
                diagnostics.getAverageGpuTime(),
                memSnapshot.heapUsedMb,
                memSnapshot.heapMaxMb,
                networkMonitor.getCurrentPing(),
                0,
                0,
                0,
                diagnostics.getAverageTickTime(),
                netHealth.name(),
                fpsMonitor.isFpsStable(),
                System.currentTimeMillis()
        );
    }

    /**
     * Marks the profile as active by name first, because the recommendation messages later read
     * the render distance from profileManager.getActive(). It then pushes the target FPS and vsync
     * into the scheduler, which also changes the target used by estimateCpuUsage.
     */
    public void applyProfile(PerformanceProfile profile) {
        profileManager.setActive(profile.name());
        frameScheduler.setTargetFps(profile.targetFps());
        frameScheduler.setVsync(profile.vsync());
        gpuOptimizer.optimizeForProfile(profile);
        cpuOptimizer.optimizeForProfile(profile);
    }

    /**
     * Each check runs independently, so several messages can be returned together. The "running
     * well" line is added only when no threshold was crossed, so the list is never empty.
     */
    public List<String> getRecommendations() {
        List<String> recommendations = new ArrayList<>();

        FpsMonitor.FpsStats fpsStats = fpsMonitor.getFpsStats();
        MemoryMonitor.MemorySnapshot memSnapshot = memoryMonitor.takeSnapshot();
        NetworkMonitor.NetworkHealth netHealth = networkMonitor.getNetworkHealth();

        if (fpsStats.avgFps() < 30) {
            recommendations.add("FPS critically low (" + String.format("%.1f", fpsStats.avgFps()) +
                    "). Consider reducing render distance by 2 chunks. Current: " +
                    profileManager.getActive().renderDistance());
        }

        if (memSnapshot.usagePercent > 85) {
            recommendations.add("Memory usage high (" + String.format("%.1f", memSnapshot.usagePercent) +
                    "%). Consider reducing texture quality or increasing Java heap size.");
        }

        // Packet loss is treated as a fraction and multiplied by 100 for display, for example
        // 0.035 becomes "3.5%".
        if (netHealth == NetworkMonitor.NetworkHealth.POOR || netHealth == NetworkMonitor.NetworkHealth.CRITICAL) {
            recommendations.add("Network connection is " + netHealth.name().toLowerCase() +
                    ". Ping: " + networkMonitor.getCurrentPing() + "ms, Packet Loss: " +
                    String.format("%.1f", networkMonitor.getPacketLoss() * 100) + "%");
        }

        if (fpsStats.stutterPercent() > 5.0) {
            recommendations.add("High frame stutter detected (" + String.format("%.1f", fpsStats.stutterPercent()) +
                    "%). Try enabling V-Sync or reducing background CPU load.");
        }

        // Flags spikes only when the average is high but the 0.1% lows are poor, for example an
        // average of 90 FPS with 0.1% lows of 15 FPS.
        if (fpsStats.pointOnePercentLows() < 20 && fpsStats.avgFps() > 60) {
            recommendations.add("Significant frametime spikes detected. 0.1% lows: " +
                    String.format("%.1f", fpsStats.pointOnePercentLows()) + " FPS. Check chunk loading settings and GC tuning.");
        }

        if (diagnostics.getAverageChunkLoads() > 10) {
            recommendations.add("Average chunk load time: " +
                    String.format("%.2f", diagnostics.getAverageChunkLoads()) +
                    "ms. Consider lowering render distance from " + profileManager.getActive().renderDistance() + " chunks.");
        }

        if (memoryMonitor.getAllocationRateMbPerSec() > 50) {
            recommendations.add("High allocation rate (" +
                    String.format("%.1f", memoryMonitor.getAllocationRateMbPerSec()) +
                    " MB/s). GC pressure may cause stutters. Consider object pooling.");
        }

        double cpuPct = diagnostics.getAverageCpuPct();
        if (cpuPct > 90) {
            recommendations.add("CPU bottleneck detected (" + String.format("%.1f", cpuPct) +
                    "%). Reduce entity count, particles, or chunk loading threads.");
        }

        if (recommendations.isEmpty()) {
            recommendations.add("System is running well. Current profile: " + profileManager.getActiveProfileName());
        }

        return recommendations;
    }

    /**
     * Ranks four scores from highest to lowest. The top one becomes the primary bottleneck only if
     * it is above 70. The entries in second and third place become secondary bottlenecks if they
     * are above 50, and the fourth is left out of both the bottlenecks and the evidence. For
     * example, CPU 40, GPU 75, MEMORY 60 and NETWORK 20 give primary GPU, secondary MEMORY, and
     * evidence lines for GPU, MEMORY and CPU.
     */
    public BottleneckReport getBottleneckAnalysis() {
        FpsMonitor.FpsStats fpsStats = fpsMonitor.getFpsStats();
        MemoryMonitor.MemorySnapshot memSnapshot = memoryMonitor.takeSnapshot();
        double cpuPct = diagnostics.getAverageCpuPct();

        List<Map.Entry<String, Double>> scores = new ArrayList<>();
        scores.add(Map.entry("CPU", cpuPct));
        scores.add(Map.entry("GPU", diagnostics.getAverageGpuTime()));
        double memScore = memSnapshot.usagePercent;
        scores.add(Map.entry("MEMORY", memScore));
        // Ping becomes a fixed score: above 200 ms gives 90, above 100 ms gives 60, and anything
        // else gives 20, for example 150 ms scores 60.
        double netScore = networkMonitor.getCurrentPing() > 200 ? 90.0 :
                networkMonitor.getCurrentPing() > 100 ? 60.0 : 20.0;
        scores.add(Map.entry("NETWORK", netScore));

        // List.sort is stable, so equal scores keep the order CPU, GPU, MEMORY, NETWORK.
        scores.sort((a, b) -> Double.compare(b.getValue(), a.getValue()));

        BottleneckType primary = BottleneckType.NONE;
        List<BottleneckType> secondary = new ArrayList<>();
        List<String> evidence = new ArrayList<>();

        if (!scores.isEmpty()) {
            Map.Entry<String, Double> top = scores.get(0);
            if (top.getValue() > 70) {
                // valueOf works because every score key is spelled exactly like a BottleneckType
                // constant; renaming a key without renaming the constant would throw
                // IllegalArgumentException.
                primary = BottleneckType.valueOf(top.getKey());
            }
            evidence.add(top.getKey() + " utilization: " +
                    String.format("%.1f", top.getValue()) + "%");

            for (int i = 1; i < Math.min(3, scores.size()); i++) {
                Map.Entry<String, Double> entry = scores.get(i);
                if (entry.getValue() > 50) {
                    secondary.add(BottleneckType.valueOf(entry.getKey()));
                }
                evidence.add(entry.getKey() + " utilization: " +
                        String.format("%.1f", entry.getValue()) + "%");
            }
        }

        if (fpsStats.stutterPercent() > 5.0) {
            evidence.add("Frame stutter: " + String.format("%.1f", fpsStats.stutterPercent()) + "%");
        }
        if (networkMonitor.getPacketLoss() > 0.02f) {
            evidence.add("Packet loss: " + String.format("%.1f", networkMonitor.getPacketLoss() * 100) + "%");
        }

        // The report embeds the full recommendation list, which re-reads every monitor a second
        // time.
        List<String> recommendations = getRecommendations();

        return new BottleneckReport(primary, secondary, evidence, recommendations);
    }

    /**
     * Starts at 100 and subtracts a penalty for each condition that holds. The largest possible
     * total is 30+25+20+30+15+10 = 130, which is why the score is clamped to 0–100. For example,
     * 45 FPS (−10), 80% memory (−8) and POOR network (−15) give 67, which is FAIR.
     */
    public SystemHealth getSystemHealth() {
        FpsMonitor.FpsStats fpsStats = fpsMonitor.getFpsStats();
        MemoryMonitor.MemorySnapshot memSnapshot = memoryMonitor.takeSnapshot();
        NetworkMonitor.NetworkHealth netHealth = networkMonitor.getNetworkHealth();
        double cpuPct = diagnostics.getAverageCpuPct();

        double score = 100.0;
        List<String> issues = new ArrayList<>();
        List<String> warnings = new ArrayList<>();

        if (fpsStats.avgFps() < 30) {
            score -= 30;
            issues.add("FPS critically low: " + String.format("%.1f", fpsStats.avgFps()));
        } else if (fpsStats.avgFps() < 60) {
            score -= 10;
            warnings.add("FPS below target: " + String.format("%.1f", fpsStats.avgFps()));
        }

        if (memSnapshot.usagePercent > 90) {
            score -= 25;
            issues.add("Memory usage critical: " + String.format("%.1f", memSnapshot.usagePercent) + "%");
        } else if (memSnapshot.usagePercent > 75) {
            score -= 8;
            warnings.add("Memory usage elevated: " + String.format("%.1f", memSnapshot.usagePercent) + "%");
        }

        if (cpuPct > 95) {
            score -= 20;
            issues.add("CPU bottleneck: " + String.format("%.1f", cpuPct) + "%");
        } else if (cpuPct > 80) {
            score -= 8;
            warnings.add("CPU load high: " + String.format("%.1f", cpuPct) + "%");
        }

        // Any other health value, including the best rating, costs nothing.
        switch (netHealth) {
            case CRITICAL -> {
                score -= 30;
                issues.add("Network critical: " + networkMonitor.getCurrentPing() + "ms ping");
            }
            case POOR -> {
                score -= 15;
                warnings.add("Network poor: " + networkMonitor.getCurrentPing() + "ms ping");
            }
            case FAIR -> {
                score -= 5;
                warnings.add("Network fair: " + networkMonitor.getCurrentPing() + "ms ping");
            }
            default -> {
            }
        }

        if (fpsStats.stutterPercent() > 10) {
            score -= 15;
            issues.add("Severe frame stutter: " + String.format("%.1f", fpsStats.stutterPercent()) + "%");
        }

        if (memoryMonitor.getGcTimeMs() > 500) {
            score -= 10;
            warnings.add("GC overhead: " + memoryMonitor.getGcTimeMs() + "ms");
        }

        score = Math.max(0, Math.min(100, score));

        HealthStatus status;
        // The status bands use strict greater-than, so a score of exactly 85 is GOOD and exactly
        // 30 is CRITICAL.
        if (score > 85) status = HealthStatus.EXCELLENT;
        else if (score > 70) status = HealthStatus.GOOD;
        else if (score > 50) status = HealthStatus.FAIR;
        else if (score > 30) status = HealthStatus.POOR;
        else status = HealthStatus.CRITICAL;

        return new SystemHealth(score, status, issues, warnings);
    }

    /**
     * Creates the directory if needed and writes a new timestamped text file. Colons in the ISO
     * instant are replaced with hyphens so the name is valid on file systems that reject colons.
     * The filename timestamp and the "Generated" line come from two separate Instant.now calls, so
     * they can differ slightly.
     */
    public void exportReport(Path dir) throws IOException {
        Files.createDirectories(dir);
        Path reportFile = dir.resolve("performance-report-" +
                Instant.now().toString().replace(":", "-") + ".txt");

        StringBuilder sb = new StringBuilder();
        sb.append("=== MiveTix Performance Report ===\n");
        sb.append("Generated: ").append(Instant.now()).append("\n\n");

        // Each section calls its own builder, so each part reads the monitors at a slightly
        // different moment rather than from one shared snapshot.
        DashboardSnapshot snapshot = getDashboardSnapshot();
        sb.append("--- Dashboard Snapshot ---\n");
        sb.append(String.format("FPS: %d | Frame Time: %.2fms\n", snapshot.fps(), snapshot.frameTime()));
        sb.append(String.format("CPU: %.1f%% | GPU: %.1f%%\n", snapshot.cpuPct(), snapshot.gpuPct()));
        sb.append(String.format("Memory: %.0f/%.0f MB\n", snapshot.memoryUsedMb(), snapshot.memoryTotalMb()));
        sb.append(String.format("Network: %dms ping | Health: %s\n", snapshot.ping(), snapshot.networkHealth()));
        sb.append("\n");

        BottleneckReport bottleneck = getBottleneckAnalysis();
        sb.append("--- Bottleneck Analysis ---\n");
        sb.append("Primary: ").append(bottleneck.primaryBottleneck()).append("\n");
        sb.append("Evidence:\n");
        for (String e : bottleneck.evidence()) sb.append("  - ").append(e).append("\n");
        sb.append("\n");

        sb.append("--- Recommendations ---\n");
        // Recommendations are computed again here even though getBottleneckAnalysis already built
        // the same list, so the two can differ if the monitors change in between.
        for (String r : getRecommendations()) sb.append("  - ").append(r).append("\n");
        sb.append("\n");

        SystemHealth health = getSystemHealth();
        sb.append("--- System Health ---\n");
        sb.append(String.format("Score: %.1f | Status: %s\n", health.score(), health.status()));
        if (!health.issues().isEmpty()) {
            sb.append("Issues:\n");
            for (String issue : health.issues()) sb.append("  - ").append(issue).append("\n");
        }
        if (!health.warnings().isEmpty()) {
            sb.append("Warnings:\n");
            for (String w : health.warnings()) sb.append("  - ").append(w).append("\n");
        }
        sb.append("\n");

        sb.append("--- Metrics Summary ---\n");
        sb.append(metricsDatabase.getSummary());
        sb.append("\n");

        // Files.writeString encodes as UTF-8 and replaces the contents if a file with the same
        // name already exists.
        Files.writeString(reportFile, sb.toString());
    }

    /**
     * These return the live instances this manager reads from, so anything a caller records into
     * them, such as network samples, shows up in later reports.
     */
    public DiagnosticGraphs getDiagnostics() { return diagnostics; }
    public MemoryMonitor getMemoryMonitor() { return memoryMonitor; }
    public GpuOptimizer getGpuOptimizer() { return gpuOptimizer; }
    public CpuOptimizer getCpuOptimizer() { return cpuOptimizer; }
    public FrameScheduler getFrameScheduler() { return frameScheduler; }
    public NetworkMonitor getNetworkMonitor() { return networkMonitor; }
    public FpsMonitor getFpsMonitor() { return fpsMonitor; }
    public MetricsDatabase getMetricsDatabase() { return metricsDatabase; }
    public HardwareDetector getHardwareDetector() { return hardwareDetector; }
    public ProfileManagerImpl getProfileManager() { return profileManager; }
    public BenchmarkSuiteImpl getBenchmarkSuite() { return benchmarkSuite; }

    /**
     * A point-in-time view for display; the timestamp is the wall-clock milliseconds at the moment
     * the snapshot was built.
     */
    public record DashboardSnapshot(
            int fps,
            double frameTime,
            double cpuPct,
            double gpuPct,
            double memoryUsedMb,
            double memoryTotalMb,
            int ping,
            int chunks,
            int entities,
            int drawCalls,
            double tickTime,
            String networkHealth,
            boolean fpsStability,
            long timestamp
    ) {}

    /**
     * primaryBottleneck is NONE when no score exceeds 70, and the evidence lists the top three
     * ranked scores followed by any stutter or packet-loss notes.
     */
    public record BottleneckReport(
            BottleneckType primaryBottleneck,
            List<BottleneckType> secondaryBottlenecks,
            List<String> evidence,
            List<String> recommendations
    ) {}

    /**
     * Issues collect the conditions with large penalties, warnings collect the smaller ones, and
     * score is always within 0–100.
     */
    public record SystemHealth(
            double score,
            HealthStatus status,
            List<String> issues,
            List<String> warnings
    ) {}

    /**
     * The first four names must match the keys used in getBottleneckAnalysis, because they are
     * looked up with valueOf.
     */
    public enum BottleneckType {
        CPU, GPU, MEMORY, NETWORK, NONE
    }

    /**
     * Declared from best to worst, matching the score bands in getSystemHealth from above 85 down
     * to 30 or less.
     */
    public enum HealthStatus {
        EXCELLENT, GOOD, FAIR, POOR, CRITICAL
    }
}
