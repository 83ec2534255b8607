package com.mivetix.modules.replay;

import com.mivetix.modules.replay.export.ExportSettings;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Manages performance, resource estimation, and GPU acceleration for the replay studio.
 *
 * <p>Provides export estimates, memory budgets, render progress, and
 * GPU/CPU acceleration toggles. Uses {@link AtomicBoolean} and {@link AtomicReference}
 * for thread-safe access to render state.
 */
public class ReplayPerformanceManager {

    // ─── Enums ────────────────────────────────────────────────────────────────

    /**
     * Hardware tiers for performance-based recommendations.
     */
    public enum HardwareTier {
        /**
         * Chunk sizes are 1, 2, 4 and 8 MiB. getStreamBufferSize returns four chunks, for example
         * 4 MiB for LOW_END.
         */
        LOW_END("720p 30fps", 1280, 720, 30, 1024 * 1024, 2),
        MID_RANGE("1080p 60fps", 1920, 1080, 60, 2 * 1024 * 1024, 4),
        HIGH_END("4K 60fps", 3840, 2160, 60, 4 * 1024 * 1024, 8),
        ULTRA("8K 120fps", 7680, 4320, 120, 8 * 1024 * 1024, 16);

        private final String label;
        private final int width, height, fps;
        private final int streamChunkSize; // bytes per stream chunk
        private final int parallelThreads;

        HardwareTier(String label, int width, int height, int fps,
                     int streamChunkSize, int parallelThreads) {
            this.label = label;
            this.width = width;
            this.height = height;
            this.fps = fps;
            this.streamChunkSize = streamChunkSize;
            this.parallelThreads = parallelThreads;
        }

        public String getLabel() { return label; }
        public int getWidth() { return width; }
        public int getHeight() { return height; }
        public int getFps() { return fps; }
        public int getStreamChunkSize() { return streamChunkSize; }
        public int getParallelThreads() { return parallelThreads; }
    }

    // ─── State ────────────────────────────────────────────────────────────────

    /** Whether GPU acceleration is enabled. */
    private final AtomicBoolean gpuAccelerated = new AtomicBoolean(true);

    /** Whether background rendering is enabled. */
    private final AtomicBoolean backgroundRendering = new AtomicBoolean(false);

    /** Current render progress (0.0 to 1.0). */
    private final AtomicReference<Double> renderProgress = new AtomicReference<>(0.0);

    /** If true, the current render should be cancelled. */
    private final AtomicBoolean renderCancelled = new AtomicBoolean(false);

    /** Timestamp when rendering started. */
    private final AtomicLong renderStartTimeMs = new AtomicLong(0);

    /** Estimated render time in milliseconds. */
    private final AtomicLong estimatedRenderTimeMs = new AtomicLong(0);

    // ─── GPU Acceleration ─────────────────────────────────────────────────────

    /**
     * Enable or disable GPU hardware acceleration for frame rendering.
     *
     * @param enabled true to enable GPU acceleration
     */
    public void setGpuAcceleration(boolean enabled) {
        gpuAccelerated.set(enabled);
    }

    /**
     * Check if GPU acceleration is enabled.
     */
    public boolean isGpuAccelerated() {
        return gpuAccelerated.get();
    }

    // ─── Resource Estimation ──────────────────────────────────────────────────

    /**
     * Estimate the CPU/GPU time needed to render a replay.
     *
     * @param frameCount number of frames to render
     * @param settings   export settings (resolution, quality, etc.)
     * @return estimated render time in milliseconds
     */
    public long estimateRenderTime(int frameCount, ExportSettings settings) {
        // Returns 0 without updating the stored estimate.
        if (frameCount <= 0) return 0;

        long pixels = settings.getResolution().getPixelCount();
        double fps = settings.getFps();
        // A multiplier of 3.5 applies when GPU acceleration is off, so CPU estimates are 3.5 times
        // the GPU estimate.
        double gpuMultiplier = gpuAccelerated.get() ? 1.0 : 3.5; // GPU 3.5x faster

        // Base cost: ~0.5ms per megapixel per frame on GPU
        double qualityMultiplier = switch (settings.getQuality()) {
            case LOW -> 0.6;
            case MEDIUM -> 1.0;
            case HIGH -> 2.0;
            case ULTRA -> 4.5;
            case LOSSLESS -> 8.0;
        };

        // Example: a 2,073,600-pixel frame at MEDIUM with GPU gives 2,073,600 × 1.0 × 1.0 /
        // 2,000,000 ≈ 1.0368 ms per frame. For 600 frames that is 622.08 ms, and ceil makes it
        // 623.
        double baseMsPerFrame = (pixels * qualityMultiplier * gpuMultiplier) / 2_000_000.0;
        double totalMs = baseMsPerFrame * frameCount;

        // Ceil keeps any positive estimate at 1 ms or more. The result is also stored for
        // getEstimatedRenderTimeMs.
        long result = (long) Math.ceil(totalMs);
        estimatedRenderTimeMs.set(result);
        return result;
    }

    /**
     * Estimate RAM usage for a render task.
     *
     * @param frameCount number of frames to render
     * @param settings   export settings
     * @return estimated peak memory usage in bytes
     */
    public long getEstimatedMemory(int frameCount, ExportSettings settings) {
        long pixelsPerFrame = settings.getResolution().getPixelCount();
        // pixelsPerFrame is a long, so this product cannot overflow int.
        long bytesPerFrameRaw = pixelsPerFrame * 4; // RGBA

        // Compression reduces memory usage based on quality
        double compressionFactor = switch (settings.getQuality()) {
            case LOW -> 0.02;
            case MEDIUM -> 0.06;
            case HIGH -> 0.12;
            case ULTRA -> 0.22;
            case LOSSLESS -> 1.0;
        };

        long compressedBytesPerFrame = (long)(bytesPerFrameRaw * compressionFactor);

        // Frame buffer overhead: three full RGBA frame buffers
        long frameBufferMemory = pixelsPerFrame * 4 * 3;

        // Fixed baseline overhead
        long overhead = 256 * 1024 * 1024;

        // Example: 2,073,600 pixels at HIGH gives 8,294,400 raw bytes, compressed to 995,328 per
        // frame. For 600 frames that is 597,196,800. Adding 24,883,200 of frame buffers and
        // 268,435,456 of overhead gives 890,515,456 bytes.
        return (compressedBytesPerFrame * frameCount) + frameBufferMemory + overhead;
    }

    // ─── Background Rendering ─────────────────────────────────────────────────

    /**
     * Enable or disable background/async rendering.
     */
    public void setBackgroundRendering(boolean enabled) {
        backgroundRendering.set(enabled);
    }

    /**
     * Check if background rendering is enabled.
     */
    public boolean isBackgroundRendering() {
        return backgroundRendering.get();
    }

    /**
     * Get the current render progress.
     *
     * @return progress from 0.0 to 1.0
     */
    public double getRenderProgress() {
        return renderProgress.get();
    }

    /**
     * Set the current render progress, clamped to 0.0..1.0.
     */
    public void setRenderProgress(double progress) {
        // NaN passes through Math.min and Math.max unchanged, so it is stored as is.
        renderProgress.set(Math.max(0, Math.min(1.0, progress)));
    }

    /**
     * Request render cancellation.
     */
    public void cancelRender() {
        // Leaves the cancel flag set until resetRenderState clears it. renderStartTimeMs is not
        // touched.
        renderCancelled.set(true);
        renderProgress.set(0.0);
        estimatedRenderTimeMs.set(0);
    }

    /**
     * Check if rendering has been cancelled.
     */
    public boolean isRenderCancelled() {
        return renderCancelled.get();
    }

    /**
     * Reset render state after completion or cancellation.
     */
    public void resetRenderState() {
        // This is the only method that clears the cancel flag.
        renderCancelled.set(false);
        renderProgress.set(0.0);
        renderStartTimeMs.set(0);
        estimatedRenderTimeMs.set(0);
    }

    // ─── Performance Presets ──────────────────────────────────────────────────

    /**
     * Recommend export settings for the given hardware tier.
     *
     * @param hardwareTier the hardware tier (e.g., "LOW_END", "MID_RANGE", "HIGH_END", "ULTRA")
     * @return recommended export settings
     */
    public ExportSettings getRecommendedSettings(String hardwareTier) {
        HardwareTier tier = parseHardwareTier(hardwareTier);

        // Matched by nearest pixel count, so a tier may receive a different preset than its
        // nominal size.
        ExportSettings.Resolution resolution = findClosestResolution(tier.getWidth(), tier.getHeight());
        ExportSettings.Quality quality = switch (tier) {
            case LOW_END -> ExportSettings.Quality.LOW;
            case MID_RANGE -> ExportSettings.Quality.MEDIUM;
            case HIGH_END -> ExportSettings.Quality.HIGH;
            case ULTRA -> ExportSettings.Quality.ULTRA;
        };

        ExportSettings settings = ExportSettings.preset(resolution, tier.getFps(), quality);
        // The format is always forced to MP4.
        settings.setFormat(ExportSettings.Format.MP4);
        return settings;
    }

    /**
     * Run a simulated render benchmark to estimate performance.
     *
     * @param testFrames number of frames to simulate
     * @return simulated total render time in milliseconds (at least 1)
     */
    public long benchmarkRender(int testFrames) {
        // Always benchmarks with LOW_END settings. resetRenderState also clears any pending
        // cancellation.
        ExportSettings testSettings = getRecommendedSettings("LOW_END");
        resetRenderState();
        renderStartTimeMs.set(System.currentTimeMillis());

        // Simulate render time based on resolution; CPU-only rendering is 2.8x slower
        double baseMsPerFrame = (double) testSettings.getResolution().getPixelCount() / 1_500_000.0;
        if (!gpuAccelerated.get()) {
            baseMsPerFrame *= 2.8;
        }

        // Simulate progress
        for (int i = 0; i < testFrames; i++) {
            // With testFrames of 0 the loop never runs, so there is no division by zero, and the
            // result below is 1.
            renderProgress.set((double) i / testFrames);
        }

        renderProgress.set(1.0);

        // Return benchmark result
        long simulatedRenderTime = (long)(baseMsPerFrame * testFrames);
        // Never below 1, even for zero or negative frame counts.
        return Math.max(1, simulatedRenderTime);
    }

    /**
     * Get the estimated render time in milliseconds.
     */
    public long getEstimatedRenderTimeMs() {
        return estimatedRenderTimeMs.get();
    }

    /**
     * Get memory budget for streaming export with a given hardware tier.
     *
     * @param tier the hardware tier
     * @return memory budget in bytes for streaming buffers (four chunks)
     */
    public long getStreamBufferSize(HardwareTier tier) {
        // The 4L forces long multiplication.
        return tier.getStreamChunkSize() * 4L;
    }

    /**
     * Get the optimal number of parallel threads based on available cores.
     */
    public int getOptimalThreadCount() {
        int cores = Runtime.getRuntime().availableProcessors();
        if (gpuAccelerated.get()) {
            // Reserves two cores with GPU acceleration on, with a minimum of 2. For example, 8
            // cores give 6 with GPU and 8 without. With 2 cores, the CPU path returns 4.
            return Math.max(2, cores - 2);
        }
        return Math.max(4, cores);
    }

    /**
     * Parse a hardware tier name from string.
     */
    public static HardwareTier parseHardwareTier(String name) {
        if (name == null) return HardwareTier.MID_RANGE;
        // Case-insensitive, with spaces turned into underscores, so "high end" maps to HIGH_END.
        // Null or unknown names, for example "low-end", map to MID_RANGE.
        return switch (name.toUpperCase().replace(" ", "_")) {
            case "LOW_END", "LOW" -> HardwareTier.LOW_END;
            case "MID_RANGE", "MID" -> HardwareTier.MID_RANGE;
            case "HIGH_END", "HIGH" -> HardwareTier.HIGH_END;
            case "ULTRA" -> HardwareTier.ULTRA;
            default -> HardwareTier.MID_RANGE;
        };
    }

    /**
     * Find a preset resolution closest to the given dimensions.
     */
    public static ExportSettings.Resolution findClosestResolution(int width, int height) {
        ExportSettings.Resolution[] presets = ExportSettings.Resolution.presets();
        ExportSettings.Resolution best = ExportSettings.Resolution.FHD;
        // The long cast keeps large dimensions from overflowing int.
        long targetPixels = (long) width * height;
        long bestDiff = Long.MAX_VALUE;

        for (ExportSettings.Resolution r : presets) {
            long diff = Math.abs(r.getPixelCount() - targetPixels);
            // The strict comparison means ties keep the earlier preset in presets() order. FHD is
            // returned only if presets() is empty.
            if (diff < bestDiff) {
                bestDiff = diff;
                best = r;
            }
        }
        return best;
    }
}
