package com.mivetix.modules.performance.memory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracks instances of registered classes and detects potential memory leaks.
 * <p>
 * A leak warning is triggered when a tracked class's instance count grows
 * monotonically for a sustained number of samples.
 * <p>
 * Usage:
 * <pre>
 *   LeakDetector detector = new LeakDetector();
 *   detector.track(ParticleGroup.class, null);
 *   detector.track(BakedQuad.class, null);
 *   // ... later ...
 *   List&lt;LeakWarning&gt; warnings = detector.detectLeaks();
 * </pre>
 * <p>
 * Note: Tracking is done via instance counting estimation. The leak detector
 * monitors the count and uses a trend-based heuristic. It does NOT use
 * bytecode instrumentation or WeakReference tracking -- for the most accurate
 * leak detection use a dedicated profiler like YourKit or JProfiler.
 */
public final class LeakDetector {

    /**
     * Trend analysis looks at the last 30 samples. Storage keeps up to twice that.
     */
    private static final int HISTORY_LENGTH = 30;
    /**
     * Growth of 10% or more across the window is CRITICAL, and 3% or more is WARN, provided the
     * counts never dropped.
     */
    private static final double CRITICAL_GROWTH_RATE = 10.0;   // percent over the window
    private static final double WARN_GROWTH_RATE = 3.0;
    /**
     * Classes with fewer than 10 samples are skipped by detectLeaks.
     */
    private static final int MIN_SAMPLES_FOR_DETECTION = 10;

    /**
     * Keyed by fully qualified class name. Insertion order fixes the order of getCounts and of
     * warnings before sorting.
     */
    private final Map<String, TrackedClass> trackedClasses = new LinkedHashMap<>();

    /**
     * Register a class for instance count tracking.
     *
     * @param clazz the class to track
     * @param label optional display label (null to use simple name)
     */
    public void track(Class<?> clazz, String label) {
        String key = clazz.getName();
        TrackedClass tc = trackedClasses.get(key);
        // The label only takes effect on first registration. Later track calls ignore it.
        if (tc == null) {
            tc = new TrackedClass(clazz, label);
            trackedClasses.put(key, tc);
        }
        // Auto-record a sample
        int count = estimateInstanceCount(clazz);
        tc.recordSample(count);
    }

    /**
     * Stop tracking a class.
     *
     * @param clazz the class to untrack
     */
    public void untrack(Class<?> clazz) {
        trackedClasses.remove(clazz.getName());
    }

    /**
     * Get the current instance count estimates for all tracked classes.
     * <p>
     * This returns the most recently sampled instance count per class. Call
     * {@link #track} or {@link #recordCount} to update samples.
     *
     * @return map of class name to current instance count
     */
    public Map<String, Integer> getCounts() {
        Map<String, Integer> result = new LinkedHashMap<>();
        for (Map.Entry<String, TrackedClass> entry : trackedClasses.entrySet()) {
            TrackedClass tc = entry.getValue();
            if (!tc.samples.isEmpty()) {
                result.put(entry.getKey(), tc.samples.get(tc.samples.size() - 1));
            }
        }
        return result;
    }

    /**
     * Detect potential memory leaks based on trend analysis.
     * <p>
     * Analyzes the sample history for each tracked class. If the instance
     * count has grown monotonically across the recent sample window, and the
     * growth rate exceeds thresholds, a leak warning is generated.
     *
     * @return list of detected leak warnings, empty if none found
     */
    public List<LeakWarning> detectLeaks() {
        List<LeakWarning> warnings = new ArrayList<>();

        for (Map.Entry<String, TrackedClass> entry : trackedClasses.entrySet()) {
            TrackedClass tc = entry.getValue();

            if (tc.samples.size() < MIN_SAMPLES_FOR_DETECTION) {
                continue;
            }

            LeakWarning.Severity severity = analyzeTrend(tc);
            if (severity != LeakWarning.Severity.INFO) {
                int currentCount = tc.samples.get(tc.samples.size() - 1);
                double growthRate = calculateGrowthRate(tc);

                warnings.add(new LeakWarning(
                        tc.label, currentCount, growthRate, severity));
            }
        }

        // Sort by severity descending, then by growth rate descending
        Collections.sort(warnings, (a, b) -> {
            // Enum order is INFO < WARN < CRITICAL. Comparing b to a puts CRITICAL first.
            int sevCmp = b.severity.compareTo(a.severity);
            if (sevCmp != 0) return sevCmp;
            return Double.compare(b.growthRate, a.growthRate);
        });

        return warnings;
    }

    /**
     * Reset all tracking data.
     */
    public void clear() {
        trackedClasses.clear();
    }

    /**
     * Returns the number of classes currently being tracked.
     */
    public int getTrackedClassCount() {
        return trackedClasses.size();
    }

    /**
     * Analyze the growth trend of a tracked class's instance count.
     *
     * @param tc the tracked class data
     * @return severity level
     */
    private LeakWarning.Severity analyzeTrend(TrackedClass tc) {
        List<Integer> samples = tc.samples;
        int size = samples.size();
        int windowSize = Math.min(HISTORY_LENGTH, size);
        int startIdx = size - windowSize;

        // Check for monotonic increase
        boolean monotonicallyIncreasing = true;
        // Equal neighbouring counts still count as rising. A single drop anywhere in the window
        // yields INFO.
        int prev = samples.get(startIdx);
        for (int i = startIdx + 1; i < size; i++) {
            int curr = samples.get(i);
            if (curr < prev) {
                monotonicallyIncreasing = false;
                break;
            }
            prev = curr;
        }

        if (!monotonicallyIncreasing) {
            return LeakWarning.Severity.INFO;
        }

        double growthRate = calculateGrowthRate(tc);

        if (growthRate >= CRITICAL_GROWTH_RATE) {
            return LeakWarning.Severity.CRITICAL;
        } else if (growthRate >= WARN_GROWTH_RATE) {
            return LeakWarning.Severity.WARN;
        }

        return LeakWarning.Severity.INFO;
    }

    /**
     * Calculate the percentage growth of the instance count across the recent
     * sample window. If the first count is zero, growth is measured from the
     * first non-zero count in the window.
     */
    private double calculateGrowthRate(TrackedClass tc) {
        List<Integer> samples = tc.samples;
        int size = samples.size();
        int windowSize = Math.min(HISTORY_LENGTH, size);
        int startIdx = size - windowSize;

        int first = samples.get(startIdx);
        int last = samples.get(size - 1);

        if (first == 0) {
            // A zero baseline (such as the sample stored by track()) is skipped, and growth is
            // measured from the first non-zero count in the window.
            int i = startIdx;
            while (i < size && samples.get(i) == 0) {
                i++;
            }
            if (i == size) {
                return 0;
            }
            first = samples.get(i);
        }
        // For example, 200 to 230 is 15% (CRITICAL), and 200 to 208 is 4% (WARN).
        return (double) (last - first) / first * 100.0;
    }

    /**
     * Estimate the instance count of a class.
     * <p>
     * Without bytecode instrumentation, accurate instance counting requires
     * JVM-specific tooling. Returns 0 as the default since we rely on external
     * sampling instead.
     *
     * @param clazz the class to count instances of
     * @return estimated instance count (always 0 in this implementation --
     *         actual counts are set via {@link #recordCount})
     */
    private int estimateInstanceCount(Class<?> clazz) {
        // Return 0 as base -- external counters set sample values.
        return 0;
    }

    /**
     * Manually record an instance count for a tracked class.
     * <p>
     * Call this from code that has access to the actual instance count and
     * wants to submit it for leak detection.
     *
     * @param clazz the tracked class
     * @param count the current instance count
     */
    public void recordCount(Class<?> clazz, int count) {
        String key = clazz.getName();
        TrackedClass tc = trackedClasses.get(key);
        if (tc == null) {
            // Unlike track(), this registers an untracked class without adding a leading 0 sample.
            // The label is the simple name.
            tc = new TrackedClass(clazz, clazz.getSimpleName());
            trackedClasses.put(key, tc);
        }
        tc.recordSample(count);
    }

    /**
     * Tracking state for a single class.
     */
    private static final class TrackedClass {
        final Class<?> clazz;
        final String label;
        final List<Integer> samples;

        TrackedClass(Class<?> clazz, String label) {
            this.clazz = clazz;
            this.label = label != null ? label : clazz.getSimpleName();
            this.samples = new ArrayList<>(32);
        }

        void recordSample(int count) {
            samples.add(count);
            // Keep only 2x history for moving window analysis
            while (samples.size() > HISTORY_LENGTH * 2) {
                samples.remove(0);
            }
        }
    }

    /**
     * A detected memory leak warning.
     */
    public static final class LeakWarning {
        /**
         * Holds the display label (the simple name unless one was given), not the map key.
         */
        public final String className;
        public final int currentCount;
        public final double growthRate;  // percentage
        public final Severity severity;

        LeakWarning(String className, int currentCount, double growthRate, Severity severity) {
            this.className = className;
            this.currentCount = currentCount;
            this.growthRate = growthRate;
            this.severity = severity;
        }

        public enum Severity {
            INFO,
            WARN,
            CRITICAL
        }

        @Override
        public String toString() {
            return String.format("[%s] %s: count=%d, growth=%.1f%%",
                    severity.name(), className, currentCount, growthRate);
        }
    }

    @Override
    public String toString() {
        return "LeakDetector[tracked=" + trackedClasses.size() + "]";
    }
}
