package com.mivetix.modules.performance.gpu;

import java.util.ArrayList;
import java.util.List;

/**
 * Frame time management system.
 *
 * Manages frame scheduling, target FPS limiting, VSync control,
 * frame pacing, and detection of stable/unstable frame repeats.
 */
public final class FrameScheduler {

    /**
     * intervalFrames is already at least 1 when stored by scheduleFrameTask.
     */
    private record ScheduledFrameTask(Runnable runnable, int intervalFrames) {}

    private final List<ScheduledFrameTask> tasks;
    private int targetFps;
    private boolean vsync;
    private int frameCount;
    private long lastFrameStartNs;
    private boolean lastFrameSkipped;
    private double frameJitter;

    /** Rolling window of frame times for jitter calculation. */
    private final double[] recentFrameTimes;
    private int recentFrameIndex;
    private int recentFrameCount;
    /**
     * The window is the last 30 start-to-start frame times. Slots not yet written are excluded
     * through recentFrameCount.
     */
    private static final int RECENT_SAMPLES = 30;

    public FrameScheduler() {
        this.tasks = new ArrayList<>();
        this.targetFps = 60;
        this.vsync = true;
        this.frameCount = 0;
        // The first beginFrame measures from this point, so the first frame time includes any
        // setup delay.
        this.lastFrameStartNs = System.nanoTime();
        this.lastFrameSkipped = false;
        this.frameJitter = 0.0;
        this.recentFrameTimes = new double[RECENT_SAMPLES];
        this.recentFrameIndex = 0;
        this.recentFrameCount = 0;
    }

    /**
     * Register a task to run at a specific frame interval.
     *
     * @param task          runnable to execute
     * @param intervalFrames run every N frames (1 = every frame)
     */
    public void scheduleFrameTask(final Runnable task, final int intervalFrames) {
        tasks.add(new ScheduledFrameTask(task, Math.max(1, intervalFrames)));
    }

    /**
     * Mark the start of a new frame. Must be called at the beginning
     * of each render loop iteration.
     */
    public void beginFrame() {
        long now = System.nanoTime();
        // This measures start-to-start time, so it includes the sleep done in the previous
        // endFrame.
        double elapsedMs = (now - lastFrameStartNs) / 1_000_000.0;
        lastFrameStartNs = now;

        // Record recent frame time for jitter calculation
        recentFrameTimes[recentFrameIndex] = elapsedMs;
        recentFrameIndex = (recentFrameIndex + 1) % RECENT_SAMPLES;
        if (recentFrameCount < RECENT_SAMPLES) recentFrameCount++;

        // Order matters: the new sample must be in the window before jitter and the skip decision
        // read the average.
        calculateJitter();
        // frameCount is incremented before tasks run, so the first frame is 1. A task with
        // interval 3 first runs on frame 3.
        frameCount++;
        lastFrameSkipped = shouldSkipFrame();
    }

    /**
     * End the current frame:
     * 1. Sleeps if the frame finished ahead of the target frame time
     * 2. Executes scheduled tasks
     */
    public void endFrame() {
        // targetFps is never 0 here, because it starts at 60 and setTargetFps clamps it to
        // 1..1000. Skipped frames neither sleep nor run tasks.
        if (targetFps > 0 && !lastFrameSkipped) {
            // Calculate target frame time
            long targetFrameTimeNs = 1_000_000_000L / targetFps;
            long elapsed = System.nanoTime() - lastFrameStartNs;
            long sleepTime = targetFrameTimeNs - elapsed;

            if (sleepTime > 0) {
                // Sleep for the remaining frame time to limit FPS
                long sleepMs = sleepTime / 1_000_000;
                // Splits the remainder into millis plus 0..999_999 nanos, the range Thread.sleep
                // accepts. Example: 6_666_666 ns becomes 6 ms and 666_666 ns.
                int sleepNs = (int) (sleepTime % 1_000_000);
                try {
                    Thread.sleep(sleepMs, sleepNs);
                } catch (InterruptedException ignored) {
                    // Restores the interrupt flag so callers further up can still see it.
                    Thread.currentThread().interrupt();
                }
            }
        }

        // Execute due tasks
        executeScheduledTasks();
    }

    /**
     * Execute tasks that are due to run this frame.
     */
    public void executeScheduledTasks() {
        // Tasks run in registration order. An exception from one stops the rest for this frame.
        // Calling this method directly as well as endFrame can run a task twice in the same frame.
        for (ScheduledFrameTask task : tasks) {
            int interval = Math.max(1, task.intervalFrames());
            if (frameCount % interval == 0 && !lastFrameSkipped) {
                task.runnable().run();
            }
        }
    }

    /**
     * Get the current actual frame rate based on recent frame times.
     *
     * @return frame rate (FPS)
     */
    public int getFrameRate() {
        double avgTimeMs = getAverageFrameTimeMs();
        if (avgTimeMs <= 0) return 0;
        // Truncates rather than rounds, so 16.9 ms gives 59.
        return (int) (1000.0 / avgTimeMs);
    }

    /**
     * Set the target FPS limit, clamped to 1-1000.
     *
     * @param fps target FPS
     */
    public void setTargetFps(final int fps) {
        this.targetFps = Math.max(1, Math.min(1000, fps));
    }

    /**
     * Enable or disable VSync.
     *
     * @param vsync true to enable
     */
    public void setVsync(final boolean vsync) {
        this.vsync = vsync;
    }

    /**
     * Check if the last frame was skipped (one-frame dropout).
     *
     * @return true if last frame was skipped
     */
    public boolean isFrameSkip() {
        return lastFrameSkipped;
    }

    /**
     * Get the frame jitter (variance in frame times).
     * Lower values = more stable frame pacing.
     *
     * @return jitter as a fraction of average frame time
     */
    public double getFrameJitter() {
        return frameJitter;
    }

    /**
     * Whether frame pacing is stable (low jitter).
     *
     * @return true if frame pacing is stable
     */
    public boolean isFramePacingStable() {
        return frameJitter < 0.05 && recentFrameCount >= 10;
    }

    /**
     * Determine if the current frame should be skipped.
     *
     * @return true to skip this frame
     */
    private boolean shouldSkipFrame() {
        if (!vsync && targetFps <= 0) return false;
        // At least five frame times are needed before frames can be skipped.
        if (recentFrameCount < 5) return false; // need enough data

        double avgTime = getAverageFrameTimeMs();
        if (avgTime <= 0) return false;

        // Skip if average frame time exceeds 150% of target frame time
        double targetFrameTimeMs = 1000.0 / targetFps;
        // Example: a 60 fps target is 16.67 ms, so frames are skipped while the rolling average is
        // above 25 ms.
        return avgTime > targetFrameTimeMs * 1.5;
    }

    /**
     * Get the rolling average frame time in milliseconds.
     *
     * @return average frame time
     */
    private double getAverageFrameTimeMs() {
        if (recentFrameCount == 0) return 0;
        double sum = 0;
        for (int i = 0; i < recentFrameCount; i++) {
            sum += recentFrameTimes[i];
        }
        return sum / recentFrameCount;
    }

    /**
     * Calculate frame time jitter as a coefficient of variation.
     */
    private void calculateJitter() {
        if (recentFrameCount < 2) {
            frameJitter = 0.0;
            return;
        }

        double avg = getAverageFrameTimeMs();
        if (avg <= 0) {
            frameJitter = 0.0;
            return;
        }

        double sumSquaredDiff = 0;
        int count = Math.min(recentFrameCount, RECENT_SAMPLES);
        for (int i = 0; i < count; i++) {
            double diff = recentFrameTimes[i] - avg;
            sumSquaredDiff += diff * diff;
        }

        double variance = sumSquaredDiff / count;
        // Standard deviation divided by the mean. Example: frames alternating 15 and 17 ms give 1
        // / 16 = 0.0625, which is above the 0.05 stable limit.
        frameJitter = Math.sqrt(variance) / avg;
    }

    /**
     * Get the current target FPS.
     *
     * @return target FPS
     */
    public int getTargetFps() {
        return targetFps;
    }

    /**
     * Check if VSync is enabled.
     *
     * @return true if VSync is on
     */
    public boolean isVsync() {
        return vsync;
    }

    /**
     * Get the total frame count.
     *
     * @return number of frames since start
     */
    public int getFrameCount() {
        return frameCount;
    }

    /**
     * Get average frames per second across all recorded samples.
     *
     * @return average FPS
     */
    public double getAverageFps() {
        double avg = getAverageFrameTimeMs();
        return avg > 0 ? 1000.0 / avg : 0.0;
    }

    /**
     * Reset frame statistics and scheduled tasks.
     */
    public void reset() {
        frameCount = 0;
        lastFrameStartNs = System.nanoTime();
        lastFrameSkipped = false;
        frameJitter = 0.0;
        recentFrameIndex = 0;
        recentFrameCount = 0;
        for (int i = 0; i < RECENT_SAMPLES; i++) {
            recentFrameTimes[i] = 0.0;
        }
        // Registered tasks are dropped as well, so they must be scheduled again after a reset.
        tasks.clear();
    }
}
