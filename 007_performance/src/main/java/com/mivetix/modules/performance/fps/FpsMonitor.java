package com.mivetix.modules.performance.fps;

import java.util.Arrays;

/**
 * High-precision FPS monitoring system.
 *
 * Tracks frame rate, frame times, percentiles (1% lows, 0.1% lows),
 * stutter detection, and calculates smoothness scores.
 * Uses a circular buffer for efficient sample storage.
 */
public final class FpsMonitor {

    /**
     * FPS performance category.
     */
    public enum FpsCategory {
        LOW, PLAYABLE, SMOOTH, HIGH, COMPETITIVE, ULTRA
    }

    /**
     * Capacity in samples, not time: at 60 fps this holds about ten seconds, at 240 fps about two
     * and a half.
     */
    private static final int BUFFER_SIZE = 600; // ~10 seconds at 60fps

    /** Individual frame time sample. */
    public record FpsSample(long timestamp, int fps, double frameTimeMs, boolean stutter) {}

    /** Aggregated FPS statistics. */
    public record FpsStats(
        double avgFps,
        int minFps,
        int maxFps,
        double onePercentLows,
        double pointOnePercentLows,
        int stutterCount,
        double stutterPercent,
        double smoothnessScore
    ) {}

    /**
     * Ring buffer. head is the next slot to write, so the newest sample sits at head - 1. size
     * counts filled slots and stops at BUFFER_SIZE.
     */
    private final FpsSample[] buffer;
    private int head;
    private int size;
    /**
     * frameCount and stutterCount run since construction or the last reset. They are not limited
     * to the buffer, so stutter figures cover more frames than the windowed stats.
     */
    private long frameCount;
    private int stutterCount;
    private long lastFrameTimestampNs;

    public FpsMonitor() {
        this.buffer = new FpsSample[BUFFER_SIZE];
        this.head = 0;
        this.size = 0;
        this.frameCount = 0;
        this.stutterCount = 0;
        this.lastFrameTimestampNs = System.nanoTime();
    }

    /**
     * Record a new frame time sample.
     *
     * @param frameTimeNs frame render time in nanoseconds
     */
    public void recordFrame(long frameTimeNs) {
        double frameTimeMs = frameTimeNs / 1_000_000.0;
        // A zero or negative frame time gives 0 fps rather than dividing by zero. Example:
        // 16_666_667 ns is 16.67 ms, which gives 60 fps after rounding.
        double fps = frameTimeMs > 0 ? 1000.0 / frameTimeMs : 0;

        // Stutter detection: frame time > 50ms
        boolean isStutter = frameTimeMs > 50.0;

        // The timestamp is wall-clock milliseconds, so getElapsedMs can be skewed if the system
        // clock changes.
        final FpsSample sample = new FpsSample(
            System.currentTimeMillis(),
            (int) Math.round(fps),
            frameTimeMs,
            isStutter
        );

        buffer[head] = sample;
        // Once the buffer is full, the oldest sample is overwritten.
        head = (head + 1) % BUFFER_SIZE;
        if (size < BUFFER_SIZE) size++;

        frameCount++;
        if (isStutter) stutterCount++;
    }

    /**
     * Get the current FPS based on the most recent sample.
     *
     * @return current FPS
     */
    public int getCurrentFps() {
        final FpsSample latest = getLatest();
        return latest != null ? latest.fps() : 0;
    }

    /**
     * Get the average FPS over a sliding window.
     *
     * @param windowFrames number of recent frames to average
     * @return average FPS
     */
    public double getAvgFps(final int windowFrames) {
        // A negative window gives a negative count. The loop then does not run, and the result is
        // 0 divided by count.
        int count = Math.min(windowFrames, size);
        if (count == 0) return 0;

        double sum = 0;
        for (int i = 0; i < count; i++) {
            // Walks backwards from the newest sample. Adding BUFFER_SIZE keeps the index
            // non-negative, because i < size <= BUFFER_SIZE.
            int idx = (head - 1 - i + BUFFER_SIZE) % BUFFER_SIZE;
            sum += buffer[idx].fps();
        }
        return sum / count;
    }

    /**
     * Get the minimum FPS over a window.
     *
     * @param windowFrames number of recent frames
     * @return minimum FPS
     */
    public int getMinFps(final int windowFrames) {
        int count = Math.min(windowFrames, size);
        if (count == 0) return 0;

        int min = Integer.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            int idx = (head - 1 - i + BUFFER_SIZE) % BUFFER_SIZE;
            int fps = buffer[idx].fps();
            if (fps < min) min = fps;
        }
        return min == Integer.MAX_VALUE ? 0 : min;
    }

    /**
     * Get the maximum FPS over a window.
     *
     * @param windowFrames number of recent frames
     * @return maximum FPS
     */
    public int getMaxFps(final int windowFrames) {
        int count = Math.min(windowFrames, size);
        if (count == 0) return 0;

        int max = 0;
        for (int i = 0; i < count; i++) {
            int idx = (head - 1 - i + BUFFER_SIZE) % BUFFER_SIZE;
            int fps = buffer[idx].fps();
            if (fps > max) max = fps;
        }
        return max;
    }

    /**
     * Calculate the 1% lows FPS (FPS at the worst 1% frame time).
     *
     * @return 1% lows FPS
     */
    public double getOnePercentLows() {
        return calculatePercentileLow(1.0);
    }

    /**
     * Calculate the 0.1% lows FPS (FPS at the worst 0.1% frame time).
     *
     * @return 0.1% lows FPS
     */
    public double getPointOnePercentLows() {
        return calculatePercentileLow(0.1);
    }

    private double calculatePercentileLow(final double percentile) {
        // With fewer than two samples, the current fps is returned instead of a percentile.
        if (size < 2) return getCurrentFps();

        // Sort a copy of frame times to find the worst percentile
        int sampleCount = Math.min(size, 300); // use last 5 seconds
        final double[] frameTimes = new double[sampleCount];

        for (int i = 0; i < sampleCount; i++) {
            int idx = (head - 1 - i + BUFFER_SIZE) % BUFFER_SIZE;
            frameTimes[i] = buffer[idx].frameTimeMs();
        }

        // Sorts ascending, so the longest (worst) frame times end up at the high end.
        Arrays.sort(frameTimes);

        // Calculate index for the worst percentile (rounded up, min 0)
        int index = (int) Math.ceil(sampleCount * (percentile / 100.0)) - 1;
        if (index < 0) index = 0;

        // Convert worst frame time back to FPS
        double worstFrameTime = frameTimes[sampleCount - 1 - index];
        // This is computed from the raw frame time, not the rounded per-sample fps, so it can
        // differ slightly from the values getMinFps uses.
        return worstFrameTime > 0 ? 1000.0 / worstFrameTime : 0;
    }

    /**
     * Get the number of stutter events.
     *
     * @return total stutter count
     */
    public int getStutterCount() {
        return stutterCount;
    }

    /**
     * Get the most recent FPS values as an array (for charting/history).
     *
     * @param maxSamples maximum number of samples to return
     * @return array of FPS values (most recent last)
     */
    public double[] getFpsHistory(final int maxSamples) {
        // maxSamples must not be negative, since it becomes the array length.
        int count = Math.min(maxSamples, size);
        double[] result = new double[count];

        for (int i = 0; i < count; i++) {
            // Starts count slots behind head, so results run oldest to newest. Example: head 5 and
            // count 3 read slots 2, 3 and 4.
            int idx = (head - count + i + BUFFER_SIZE) % BUFFER_SIZE;
            result[i] = buffer[idx].fps();
        }

        return result;
    }

    /**
     * Get aggregated FPS statistics over the buffer.
     *
     * @return FpsStats summary
     */
    public FpsStats getFpsStats() {
        double avgFps = getAvgFps(Math.min(size, 300));
        int minFps = getMinFps(Math.min(size, 300));
        int maxFps = getMaxFps(Math.min(size, 300));
        double onePct = getOnePercentLows();
        double pointOnePct = getPointOnePercentLows();
        // This percentage is over every frame since the last reset, while the other figures here
        // cover at most 300 recent samples.
        double stutterPct = frameCount > 0
            ? (stutterCount * 100.0 / frameCount)
            : 0;

        // Smoothness score: 0-100, based on consistency

        double score = calculateSmoothnessScore(avgFps, onePct, pointOnePct, stutterPct);

        return new FpsStats(avgFps, minFps, maxFps, onePct, pointOnePct,
                stutterCount, stutterPct, score);
    }

    /**
     * Calculate a smoothness score from 0 to 100.
     * Takes into account average FPS, 1% lows, 0.1% lows, and stutter percentage.
     */
    private double calculateSmoothnessScore(final double avgFps, final double onePct,
                                            final double pointOnePct, final double stutterPct) {
        // Stability factor: how close lows are to average
        double stabilityScore = avgFps > 0
            ? Math.max(0, 1.0 - ((avgFps - onePct) / avgFps)) * 50.0
            : 0;

        // Consistency factor: how close 0.1% lows are to average
        double consistencyScore = avgFps > 0
            ? Math.max(0, 1.0 - ((avgFps - pointOnePct) / avgFps)) * 30.0
            : 0;

        // FPS threshold bonus
        double fpsBonus = 0;
        if (avgFps >= 60) fpsBonus += 10;
        if (avgFps >= 144) fpsBonus += 10;

        // Stutter penalty
        double stutterPenalty = Math.min(20.0, stutterPct * 2.0);

        // The parts add up to at most 50 + 30 + 20 = 100. Example: avg 100, 1% low 80, 0.1% low 60
        // and 1% stutter give 40 + 18 + 10 - 2 = 66.
        double score = stabilityScore + consistencyScore + fpsBonus - stutterPenalty;
        return Math.max(0, Math.min(100, score));
    }

    /**
     * Reset all FPS statistics and clear the buffer.
     */
    public void resetStats() {
        // Clear buffer
        for (int i = 0; i < BUFFER_SIZE; i++) {
            buffer[i] = null;
        }
        // lastFrameTimestampNs is not touched here.
        head = 0;
        size = 0;
        frameCount = 0;
        stutterCount = 0;
    }

    /**
     * Check if FPS is stable (1% lows within 15% of average).
     *
     * @return true if FPS has been stable recently
     */
    public boolean isFpsStable() {
        if (size < 30) return false;

        // The average covers 30 frames, but the 1% low covers up to 300. Example: avg 100 with a
        // 1% low of 86 gives 0.14, which counts as stable.
        double avg = getAvgFps(30);
        double onePct = getOnePercentLows();

        // Stable if 1% lows are within 15% of the average
        if (avg <= 0) return false;
        double variance = (avg - onePct) / avg;
        return variance < 0.15;
    }

    /**
     * Get the FPS category for the current FPS.
     *
     * @return FpsCategory enum
     */
    public FpsCategory getFpsCategory() {
        int fps = getCurrentFps();
        if (fps >= 240) return FpsCategory.ULTRA;
        if (fps >= 144) return FpsCategory.COMPETITIVE;
        if (fps >= 100) return FpsCategory.HIGH;
        if (fps >= 60)  return FpsCategory.SMOOTH;
        if (fps >= 30)  return FpsCategory.PLAYABLE;
        return FpsCategory.LOW;
    }

    /**
     * Get total frame count since start.
     *
     * @return total frames rendered
     */
    public long getFrameCount() {
        return frameCount;
    }

    /**
     * Get number of samples in the buffer.
     *
     * @return buffer size
     */
    public int getBufferSize() {
        return size;
    }

    /**
     * Get approximate time window of data in milliseconds.
     *
     * @return time span in ms
     */
    public long getElapsedMs() {
        final FpsSample latest = getLatest();
        if (latest == null) return 0;

        // When the buffer is full, this lands on head itself, the slot overwritten next.
        final FpsSample oldest = buffer[(head - size + BUFFER_SIZE) % BUFFER_SIZE];
        if (oldest == null) return 0;

        return latest.timestamp() - oldest.timestamp();
    }

    // ── Internal ────────────────────────────────────────────────────────

    private FpsSample getLatest() {
        if (size == 0) return null;
        int idx = (head - 1 + BUFFER_SIZE) % BUFFER_SIZE;
        return buffer[idx];
    }
}
