package com.mivetix.modules.performance.dashboard;

import com.mivetix.api.performance.benchmark.BenchmarkSuite;
import com.mivetix.modules.performance.diagnostics.DiagnosticGraphs;
import com.mivetix.modules.performance.hardware.HardwareDetector;
import com.mivetix.modules.performance.memory.MemoryMonitor;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Aggregated performance snapshot dashboard combining diagnostics,
 * memory monitoring, and benchmark results.
 *
 * <p>Maintains a historical record of performance snapshots and
 * supports CSV export for external analysis.</p>
 */
public final class PerformanceDashboard {

    private final DiagnosticGraphs diagnosticGraphs;
    private final MemoryMonitor memoryMonitor;
    private final HardwareDetector hardwareDetector;

    /**
     * CopyOnWriteArrayList lets getHistory, getAllSnapshots and exportCsv iterate a fixed view
     * while the recording thread appends or trims.
     */
    private final List<DashboardSnapshot> snapshots;
    private final ScheduledExecutorService recordingExecutor;
    private final AtomicBoolean recording;
    private final AtomicBoolean recordingScheduled = new AtomicBoolean(false);
    private final List<BenchmarkSuite.BenchmarkResult> latestBenchmarkResults;

    // Externally updated values
    private double lastCpuUsage;
    private double lastGpuUsage;
    private int lastChunkCount;
    private int lastEntityCount;
    private int lastDrawCalls;
    private int lastParticleCount;
    private long lastGcCount;

    /**
     * Creates a new PerformanceDashboard.
     *
     * @param diagnosticGraphs the diagnostic graphs source
     * @param memoryMonitor    the memory monitor source
     * @param hardwareDetector the hardware detector source
     */
    public PerformanceDashboard(DiagnosticGraphs diagnosticGraphs,
                                MemoryMonitor memoryMonitor,
                                HardwareDetector hardwareDetector) {
        this.diagnosticGraphs = diagnosticGraphs;
        this.memoryMonitor = memoryMonitor;
        this.hardwareDetector = hardwareDetector;
        this.snapshots = new CopyOnWriteArrayList<>();
        // A daemon thread, so a recorder that was never shut down does not keep the JVM from
        // exiting.
        this.recordingExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "perf-dashboard");
            t.setDaemon(true);
            return t;
        });
        this.recording = new AtomicBoolean(false);
        this.latestBenchmarkResults = new ArrayList<>();
    }

    /**
     * Returns a current performance snapshot.
     *
     * @return the current DashboardSnapshot
     */
    public DashboardSnapshot getSnapshot() {
        double fps = diagnosticGraphs.getCurrentFps();
        double frameTimeMs = diagnosticGraphs.getAverageFrameTime();
        double memUsed = memoryMonitor.getHeapUsedMb();
        double memTotal = memoryMonitor.getHeapMaxMb();
        long gcCount = memoryMonitor.getGcCount();
        // The cast truncates the average, so a 2.9 ms average tick is recorded as 2.
        long tickTimeMs = (long) diagnosticGraphs.getAverageTickTime();
        List<BenchmarkSuite.BenchmarkResult> benchmarks;
        synchronized (latestBenchmarkResults) {
            benchmarks = new ArrayList<>(latestBenchmarkResults);
        }

        // The benchmark list is copied so later setBenchmarkResults calls do not change snapshots
        // already returned or recorded.
        return new DashboardSnapshot(
                System.currentTimeMillis(),
                fps,
                frameTimeMs,
                lastCpuUsage,
                lastGpuUsage,
                memUsed,
                memTotal,
                lastChunkCount,
                lastEntityCount,
                lastDrawCalls,
                tickTimeMs,
                gcCount,
                lastParticleCount,
                benchmarks
        );
    }

    /**
     * Returns historical snapshots from the last N seconds.
     *
     * @param seconds the number of seconds to include
     * @return list of DashboardSnapshots from the time window
     */
    public List<DashboardSnapshot> getHistory(int seconds) {
        // The long multiplication keeps large second counts from overflowing int. For example, 60
        // gives a cutoff 60000 ms back, and a negative value puts the cutoff in the future and
        // returns an empty list.
        long cutoff = System.currentTimeMillis() - seconds * 1000L;
        List<DashboardSnapshot> result = new ArrayList<>();
        for (DashboardSnapshot s : snapshots) {
            if (s.timestamp >= cutoff) {
                result.add(s);
            }
        }
        return result;
    }

    /**
     * Starts recording periodic snapshots at 1-second intervals.
     */
    public void startRecording() {
        // Only the first false-to-true transition schedules a task; later starts reuse it, and
        // calling this while already recording does nothing.
        if (recording.compareAndSet(false, true) && recordingScheduled.compareAndSet(false, true)) {
            // An initial delay of 0 takes the first snapshot immediately.
            recordingExecutor.scheduleAtFixedRate(() -> {
                // stopRecording leaves the task scheduled, and this check makes each run skip
                // adding.
                if (recording.get()) {
                    snapshots.add(getSnapshot());
                    // Trim excess snapshots (keep last ~1 hour at 1s intervals)
                    if (snapshots.size() > 3600) {
                        // Each run adds exactly one snapshot, so removing one oldest entry caps
                        // the history at 3600, about one hour at one per second.
                        snapshots.remove(0);
                    }
                }
            }, 0, 1, TimeUnit.SECONDS);
        }
    }

    /**
     * Stops recording snapshots.
     */
    public void stopRecording() {
        recording.set(false);
    }

    /**
     * Returns whether recording is active.
     */
    public boolean isRecording() {
        return recording.get();
    }

    /**
     * Exports recorded snapshots to a CSV file.
     *
     * @param file the output CSV file path
     * @throws IOException if writing fails
     */
    public void exportCsv(Path file) throws IOException {
        // Files.newBufferedWriter creates the file or truncates an existing one and writes UTF-8.
        try (BufferedWriter writer = Files.newBufferedWriter(file)) {
            // Column order must match the argument order of the format below. Benchmark results
            // are not exported.
            writer.write("timestamp,fps,frameTimeMs,cpuUsage,gpuUsage,memoryUsedMb,memoryTotalMb,"
                    + "chunkCount,entityCount,drawCalls,tickTimeMs,gcCount,particleCount");
            writer.newLine();

            for (DashboardSnapshot s : snapshots) {
                // Locale.ROOT keeps '.' as decimal separator so the comma-separated columns stay intact
                writer.write(String.format(Locale.ROOT, "%d,%.1f,%.2f,%.1f,%.1f,%.1f,%.1f,%d,%d,%d,%d,%d,%d",
                        s.timestamp, s.fps, s.frameTimeMs, s.cpuUsage, s.gpuUsage,
                        s.memoryUsedMb, s.memoryTotalMb, s.chunkCount, s.entityCount,
                        s.drawCalls, s.tickTimeMs, s.gcCount, s.particleCount));
                writer.newLine();
            }
        }
    }

    /**
     * Sets the current CPU usage percentage.
     *
     * @param usage CPU usage 0-100
     */
    public void updateCpuUsage(double usage) {
        // Clamped to 0-100, so 130 becomes 100 and -5 becomes 0. NaN passes through because
        // Math.min and Math.max return NaN.
        this.lastCpuUsage = Math.max(0, Math.min(100, usage));
    }

    /**
     * Sets the current GPU usage percentage.
     *
     * @param usage GPU usage 0-100
     */
    public void updateGpuUsage(double usage) {
        this.lastGpuUsage = Math.max(0, Math.min(100, usage));
    }

    /**
     * Sets the current chunk count.
     *
     * @param count number of loaded chunks
     */
    public void updateChunkCount(int count) {
        // Negative counts are stored as 0.
        this.lastChunkCount = Math.max(0, count);
    }

    /**
     * Sets the current entity count.
     *
     * @param count number of entities
     */
    public void updateEntityCount(int count) {
        this.lastEntityCount = Math.max(0, count);
    }

    /**
     * Sets the current draw call count.
     *
     * @param count number of draw calls
     */
    public void updateDrawCalls(int count) {
        this.lastDrawCalls = Math.max(0, count);
    }

    /**
     * Sets the current particle count.
     *
     * @param count number of active particles
     */
    public void updateParticleCount(int count) {
        this.lastParticleCount = Math.max(0, count);
    }

    /**
     * Sets the latest benchmark results.
     *
     * @param results benchmark results to embed in snapshots
     */
    public void setBenchmarkResults(List<BenchmarkSuite.BenchmarkResult> results) {
        // With a null list, clear has already run when addAll throws NullPointerException, so the
        // stored results end up empty.
        synchronized (latestBenchmarkResults) {
            latestBenchmarkResults.clear();
            latestBenchmarkResults.addAll(results);
        }
    }

    /**
     * Returns all recorded snapshots.
     *
     * @return list of all recorded DashboardSnapshots
     */
    public List<DashboardSnapshot> getAllSnapshots() {
        // Returns a copy, so callers cannot alter the recorded history.
        return new ArrayList<>(snapshots);
    }

    /**
     * Returns the count of recorded snapshots.
     */
    public int getSnapshotCount() {
        return snapshots.size();
    }

    /**
     * Clears all recorded snapshots.
     */
    public void clearHistory() {
        snapshots.clear();
    }

    /**
     * Shuts down the dashboard recording executor.
     */
    public void shutdown() {
        recording.set(false);
        // shutdown lets a snapshot already in progress finish, and the wait below is capped at 2
        // seconds.
        recordingExecutor.shutdown();
        try {
            recordingExecutor.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt status, then force-stops the executor instead of waiting
            // further.
            Thread.currentThread().interrupt();
            recordingExecutor.shutdownNow();
        }
    }

    // ===== Data Records =====

    /**
     * A point-in-time performance snapshot.
     */
    public record DashboardSnapshot(
            long timestamp,
            double fps,
            double frameTimeMs,
            double cpuUsage,
            double gpuUsage,
            double memoryUsedMb,
            double memoryTotalMb,
            int chunkCount,
            int entityCount,
            int drawCalls,
            long tickTimeMs,
            long gcCount,
            int particleCount,
            List<BenchmarkSuite.BenchmarkResult> benchmarkResults
    ) {
        /**
         * Returns memory usage as percentage.
         */
        public double memoryUsagePercent() {
            return memoryTotalMb > 0 ? memoryUsedMb / memoryTotalMb * 100.0 : 0;
        }

        /**
         * Returns a compact string version.
         */
        public String toShortString() {
            return String.format(
                    "TS=%d FPS=%.1f FT=%.2fms CPU=%.1f%% GPU=%.1f%% Mem=%.1f/%.1fMB Chunk=%d Entity=%d",
                    timestamp, fps, frameTimeMs, cpuUsage, gpuUsage,
                    memoryUsedMb, memoryTotalMb, chunkCount, entityCount
            );
        }
    }
}
